/*
 * A themed, title-less dialog that loads a web page into a WebView. The page address is built from
 * the device language and the id from MediaPlayerAdapter.getDataId(). A progress bar is hidden
 * once loading passes 80 percent. isCancel() and getWebView() look their views up in the layout
 * set in onCreate, so they are meant for use after the dialog is created.
 */
package net.dorvidor.playlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Locale;

import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.music.R;

public class CreateLabelClass extends Dialog {
	private ImageView btnClose;
	private WebView webView;
	public Activity ctx;
	public Dialog d;
	ProgressBar progress;
	public CreateLabelClass(Activity activity) {
		super(activity,R.style.Theme_Dialog);

		this.ctx = activity;
	}
	@SuppressLint({ "SetJavaScriptEnabled", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_label);
		
		String languageToLoad = Locale.getDefault().getLanguage(); 
		// Only the language code changes here: a code containing "vi" is sent as "vn", and any
		// other code such as "en" passes through unchanged.
		if(languageToLoad.contains("vi")) languageToLoad = "vn";

		webView = findViewById(R.id.webView);
		progress = findViewById(R.id.progress);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://www.labels.example/share/?lang="+languageToLoad+"&id="+MediaPlayerAdapter.getDataId());
		// onProgressChanged fires repeatedly during a load, with newProgress from 0 to 100. The
		// first value above 80, say 85, hides the bar, and nothing here shows it again on later
		// loads.
		webView.setWebChromeClient(new WebChromeClient(){
			 @Override
			 public void onProgressChanged(WebView view, int newProgress) {
				 System.out.println("progress: "+progress);
			   // hide the loading bar once the page is mostly loaded
			   if (newProgress > 80)
			   {
				   progress.setVisibility(View.GONE);
			    }
			  }

		});

	}
	/**
	 * Looks the close button up on each call and hands it back so the caller can attach its own
	 * click handling.
	 */
	public View isCancel(){
		btnClose = findViewById(R.id.btnClose);
		return btnClose;
	}
	public WebView getWebView(){
		// Reassigns the field from the layout, so the result matches the view configured in
		// onCreate.
		webView = findViewById(R.id.webView);
		return webView;
	}

}
