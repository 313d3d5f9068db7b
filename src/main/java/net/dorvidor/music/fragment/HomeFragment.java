package net.dorvidor.music.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.music.BillingInappActivity;
import net.dorvidor.music.BillingInappVIPActivity;
import net.dorvidor.music.Constants;
import net.dorvidor.music.Contants;
import net.dorvidor.music.MyApplication;
import net.dorvidor.music.PlayerActivity;
import net.dorvidor.music.R;
import net.dorvidor.music.model.ViewAds;

/**
 * Implements PurchasesUpdatedListener so the fragment can be passed to
 * BillingClient.Builder.setListener in onResume; purchase state is actually read through
 * queryPurchasesAsync there.
 */
public class HomeFragment extends Fragment implements
        PurchasesUpdatedListener {

    public static final String ARG_ITEM_ID = "home_fragment";
    public ArrayList<Object> mList;
    RelativeLayout imageContainer;
    View vHome;
    FragmentActivity activity;
    WebView webView;
    LinearLayout boxLoad;
    /**
     * Holds a loaded interstitial until it is shown. It is reset to null on dismissal, on a failed
     * show and on a failed load, so non-null means an ad is ready and startShowAd requests another
     * only when it is null.
     */
    private InterstitialAd interstitialAd;
    private BillingClient billingClient;
    ViewAds cellAds;
    RelativeLayout layoutAds, nonvalue;
    private boolean initialLayoutComplete;
    private RelativeLayout adContainerView;
    private AdView adView;
    /**
     * Debounce flag for the now-playing strip: a click clears it and a Handler sets it back after
     * 1000 ms, so repeated taps within that second do nothing.
     */
    private Boolean nextPrev = true;
    int curPage = 0;
    int counter = 1;
    String lang = "en";
    public static RelativeLayout linPlaying;
    public static ImageView btnPlaying;
    public static TextView txtPlaying;
    public static Animation animation;
    /**
     * Hour (0 to 23) the page was last built for; onResume compares it with the current hour to
     * decide whether to reload.
     */
    int hourOfDay = 0;
    int type = 0;
    SharedPreferences TypeSave;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    public final String PRE_TYPE = "TypePre";
    /**
     * activityResult555 receives results from the two billing screens and activityResult111 from
     * PlayerActivity; both are registered in onCreateView.
     */
    ActivityResultLauncher<Intent> activityResult555, activityResult111;
    String idP = "1", views = "0", like = "0", times = "0", intro = "Relaxing music, Sleeping music";
    String genre = "Relaxing music";
    String name = "Relaxing music for sleeping";
    String icon = "http://www.tunes-site.example/data/upload/playlist/thumb/sleeping-piano-flower.jpg";
    /**
     * Set only when the interstitial paused running playback, so dismissal restarts playback that
     * the ad interrupted and leaves stopped playback alone.
     */
    boolean checkPlaying = false;
    LinearLayout reloading;

    /**
     * Requests an interstitial for the unit in R.string.ad_unit_id_show. On success it stores the
     * ad and attaches callbacks that pause playback while the ad shows and, on dismissal or a
     * failed show, resume playback and carry out the launch chosen by type. Loading and showing
     * are separate: the ad is shown later, where interstitialAd is checked for non-null.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(
                activity,
                getResources().getString(R.string.ad_unit_id_show),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Cleared first so the next startShowAd call loads a fresh
                                        // ad, since one interstitial object is shown once.
                                        interstitialAd = null;
                                        if (MediaPlayerAdapter.mMediaPlayer != null && checkPlaying) {
                                            MediaPlayerAdapter.mMediaPlayer.start();
                                            checkPlaying = false;
                                        }
                                        if (type == 1) {
                                            Intent mainIntent = new Intent(getActivity(), PlayerActivity.class);
                                            mainIntent.putExtra("Id", idP);
                                            mainIntent.putExtra("Title", name);
                                            mainIntent.putExtra("Intro", intro);
                                            mainIntent.putExtra("Icon", icon);
                                            // times is a count of seconds as text, so "3725"
                                            // arrives in the player as "1:02:05".
                                            mainIntent.putExtra("PlayTime", getDurationTime(Long.parseLong(times)));
                                            mainIntent.putExtra("Views", views);
                                            mainIntent.putExtra("Liked", like);
                                            mainIntent.putExtra("Genre", genre);
                                            mainIntent.putExtra("Check", "ONLIST");
                                            mainIntent.putExtra("Type", "URL");
                                            MediaPlayerAdapter.setPlayType("PLAYON");
                                            MediaPlayerAdapter.setPagePlay("LISTTOP");
                                            activityResult111.launch(mainIntent);
                                        }
                                        if (type == 2) {
                                            Intent mainIntent = new Intent(getActivity(), PlayerActivity.class);
                                            mainIntent.putExtra("Check", "AGAIN");
                                            activityResult111.launch(mainIntent);
                                        }
                                        if (type == 3) {
                                            Intent mainIntent = new Intent(getActivity(), PlayerActivity.class);
                                            mainIntent.putExtra("Check", "OFFAGAIN");
                                            activityResult111.launch(mainIntent);
                                        }
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        interstitialAd = null;
                                        // Reuses the dismissal path so a failed show still resumes
                                        // playback and opens the player the user asked for.
                                        onAdDismissedFullScreenContent();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        if (MediaPlayerAdapter.mMediaPlayer != null) {
                                            // Only playback that is running now is paused and
                                            // marked; an idle player leaves checkPlaying false so
                                            // dismissal does not start it.
                                            if (MediaPlayerAdapter.mMediaPlayer.isPlaying()) {
                                                MediaPlayerAdapter.mMediaPlayer.pause();
                                                checkPlaying = true;
                                            } else {
                                                checkPlaying = false;
                                            }
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Left null so the next startShowAd call tries the load again.
                        interstitialAd = null;
                    }
                });
    }

    private void startShowAd() {
        if (interstitialAd == null) {
            loadAd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once here; the callbacks and preference helpers below all use this field, so they
        // rely on onCreate having run first.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vHome = inflater.inflate(R.layout.home, container, false);
        // Locale.getDefault gets locale of current system
        lang = Locale.getDefault().getLanguage();
        Calendar mCalendar = Calendar.getInstance();
        // Read at view creation; the same value is copied into the field for onResume to compare
        // against.
        int hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
        type = 0;
        this.hourOfDay = hourOfDay;
        System.out.println("onReceiveValue24 LANG: " + lang);
        cellAds = new ViewAds();
        // Counters and the debounce flag start fresh each time the view is built.
        counter = 1;
        nextPrev = true;
        curPage = 0;
        TypeSave = activity.getSharedPreferences(PRE_TYPE, Context.MODE_PRIVATE);
        layoutAds = vHome.findViewById(R.id.homeAds);
        nonvalue = vHome.findViewById(R.id.nonvalue);
        // The reload button stays hidden until onReceivedError shows it.
        nonvalue.setVisibility(View.GONE);
        // Code 555 from a billing screen reloads the page with freshly read purchase flags, so the
        // vp parameter reflects a purchase just made. Code 111 preloads an interstitial under the
        // same rules as the player launcher.
        activityResult555 = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // There are no request codes
                    if (result.getResultCode() == 555) {
                        System.out.println("onReceiveValueOK: 555");
                        Calendar mCalendar2 = Calendar.getInstance();
                        int currentHour = mCalendar2.get(Calendar.HOUR_OF_DAY);
                        boxLoad.setVisibility(View.VISIBLE);
                        boxLoad.setAlpha(1.0f);
                        // vp is 1 when any of four sources is set: the VIP preference,
                        // Constants.caocap equal to 1, the "pn_cc" preference or the "INAPP"
                        // preference. For example, no VIP preference but "INAPP" stored true still
                        // gives vp=1; all four unset gives vp=0.
                        boolean checkVip = getPurchaseVip();
                        int vip = checkVip ? 1 : 0;
                        if (Constants.caocap == 1 || getPurchaseCC() || getPurchaseValueFromPref()) {
                            vip = 1;
                        }
                        // Uses the hour read just now rather than the hourOfDay field, so the page
                        // matches the time of return.
                        webView.loadUrl("https://www.tunes-site.example/app-android-v2/?lang=" + lang + "&time=" + currentHour + "&played=" + getLoveTyle() + "&v=2.3.6&va=" + Build.VERSION.SDK_INT + "&vp=" + vip + "&rv=" + getPurchaseReview());
                    } else if (result.getResultCode() == 111) {
                        System.out.println("onReceiveValueOK: 111");
                        if (!getPurchaseVip() ) {
                            if (Constants.coban == 0 && Constants.caocap == 0) {
                                // Preloads only on even MyApplication.countAd values, and only
                                // when VIP is not stored and both Constants flags are 0; for
                                // example a count of 2 loads an ad and 3 does not.
                                if ((MyApplication.countAd) % 2 == 0) {
                                    startShowAd();
                                }
                            }
                        }
                    }
                }
        );

        // PlayerActivity returning 111 preloads the next interstitial, so an ad may be ready for
        // the following launch.
        activityResult111 = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // There are no request codes
                    if (result.getResultCode() == 111) {
                        System.out.println("onReceiveValueOK: 111");
                        if (!getPurchaseVip() ) {
                            if (Constants.coban == 0 && Constants.caocap == 0) {
                                if ((MyApplication.countAd) % 2 == 0) {
                                    startShowAd();
                                }
                            }
                        }
                    }
                }
        );
        boolean openedBefore = false;
        sharedPreferences = activity.getSharedPreferences(Contants.PREF_NAME, Context.MODE_PRIVATE);
        openedBefore = sharedPreferences.getBoolean("FIST_OPEN", false);
        // The first launch only records "FIST_OPEN"; later launches may preload an interstitial at
        // once under the count and flag rules.
        if (openedBefore == true) {
            if (Constants.coban == 0 && Constants.caocap == 0) {
                if ((MyApplication.countAd) % 2 == 0) {
                    startShowAd();
                }
            }
        } else {
            editor = sharedPreferences.edit();
            editor.putBoolean("FIST_OPEN", true);
            // apply writes in the background; the value is already visible to reads of this
            // preference object.
            editor.apply();
        }
        linPlaying = vHome.findViewById(R.id.rlPlaying);
        boxLoad = vHome.findViewById(R.id.boxLoad);
        try {
            // Hours 5 through 18 give a white loading cover and the rest dark grey; for example 18
            // is white and 19 is dark.
            if (hourOfDay >= 5 && hourOfDay <= 18) {
                boxLoad.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                boxLoad.setBackgroundColor(Color.parseColor("#333333"));
            }
        } catch (Exception ex) {
        }
        btnPlaying = vHome.findViewById(R.id.btnPlaying);
        txtPlaying = vHome.findViewById(R.id.txtPlaying);
        // The selected state is what lets a marquee-ellipsized TextView scroll, if the layout sets
        // that ellipsize mode.
        txtPlaying.setSelected(true);
        reloading = vHome.findViewById(R.id.reloading);
        // Retry after a load error: hides the reload button, puts the loading cover back and
        // rebuilds the page URL with the current purchase flags.
        reloading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nonvalue.setVisibility(View.GONE);
                boxLoad.setVisibility(View.VISIBLE);
                boxLoad.setAlpha(1.0f);
                boolean checkVip = getPurchaseVip();
                int vip = checkVip ? 1 : 0;
                if (Constants.caocap == 1 || getPurchaseCC() || getPurchaseValueFromPref()) {
                    vip = 1;
                }
                webView.loadUrl("https://www.tunes-site.example/app-android-v2/?lang=" + lang + "&time=" + hourOfDay + "&played=" + getLoveTyle() + "&v=2.3.6&va=" + Build.VERSION.SDK_INT + "&vp=" + vip + "&rv=" + getPurchaseReview());
            }
        });
        // Hidden until onResume finds playback running.
        linPlaying.setVisibility(View.GONE);
        MediaPlayerAdapter.setClassName("HomeFragment");
        imageContainer = vHome.findViewById(R.id.image);
        mList = new ArrayList<>();
        webView = vHome.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // Initial page load; the vp value follows the same four-source rule used on every reload.
        boolean checkVip = getPurchaseVip();
        int vip = checkVip ? 1 : 0;
        if (Constants.caocap == 1 || getPurchaseCC() || getPurchaseValueFromPref()) {
            vip = 1;
        }
        webView.loadUrl("https://www.tunes-site.example/app-android-v2/?lang=" + lang + "&time=" + hourOfDay + "&played=" + getLoveTyle() + "&v=2.3.6&va=" + Build.VERSION.SDK_INT + "&vp=" + vip + "&rv=" + getPurchaseReview());
        // Fades the loading cover once progress reaches 50, before onPageFinished; whichever fires
        // runs a 1250 ms fade ending in GONE.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress >= 50) {
                    boxLoad.animate()
                            .alpha(0.0f)
                            .setDuration(1250)
                            .withEndAction(() -> boxLoad.setVisibility(View.GONE));
                }

            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                boxLoad.animate()
                        .alpha(0.0f)
                        .setDuration(1250)
                        .withEndAction(() -> boxLoad.setVisibility(View.GONE));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                nonvalue.setVisibility(View.VISIBLE);
                try {
                    String htmls = "<html><body style='padding:10px;-webkit-user-select: none;-ms-user-select: none;user-select: none;'><center><br/><br/><h2 style='color: red;'>\u26a0\ufe0f " + activity.getString(R.string.no_internet_connection) + "</h2><h3 style='font-size:20px;'><a href='musicoff://' style='color: green;text-decoration: none;'>\u25b6\ufe0f " + activity.getString(R.string.menu_left_saved) + "\ufe0f \u266a</a></h3><center></body></html>";
                    webView.loadData(htmls, "text/html; charset=utf-8", "UTF-8");
                } catch (Exception ex) {
                    webView.loadUrl("file:///android_asset/no_internet.html");
                }
            }

            // Returning true for every URL means the WebView never navigates on its own. Links to
            // the site are loaded explicitly behind the loading cover, custom schemes are
            // dispatched below, and any other URL goes to an ACTION_VIEW intent.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is consumed with no action.
                if (url != null) {
                    if (url.startsWith("https://www.tunes-site.example")) {
                        boxLoad.setVisibility(View.VISIBLE);
                        boxLoad.setAlpha(1.0f);
                        webView.loadUrl(url);
                    } else if (url.startsWith("productvip://")) {
                        Intent mainIntent = new Intent(activity, BillingInappVIPActivity.class);
                        activityResult555.launch(mainIntent);
                    } else if (url.startsWith("product://")) {
                        Intent mainIntent = new Intent(activity, BillingInappActivity.class);
                        activityResult555.launch(mainIntent);
                    } else if (url.startsWith("musicoff://")) {
                        Intent mainIntent = new Intent(activity, OffFragment.class);
                        startActivity(mainIntent);
                    } else if (url.startsWith("backpage://")) {
                        boxLoad.setVisibility(View.VISIBLE);
                        boxLoad.setAlpha(1.0f);
                        Calendar mCalendar = Calendar.getInstance();
                        int hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
                        boolean checkVip = getPurchaseVip();
                        int vip = checkVip ? 1 : 0;
                        if (Constants.caocap == 1 || getPurchaseCC() || getPurchaseValueFromPref()) {
                            vip = 1;
                        }
                        webView.loadUrl("https://www.tunes-site.example/app-android-v2/?lang=" + lang + "&time=" + hourOfDay + "&played=" + getLoveTyle() + "&v=2.3.6&va=" + Build.VERSION.SDK_INT + "&vp=" + vip + "&rv=" + getPurchaseReview());
                    } else if (url.startsWith("music://")) {
                        //if click then go to detail screen
                        String[] splitContext = url.split(":::");
                        // With fewer than 9 parts nothing changes. With exactly 9 the song fields
                        // are filled but reading index 9 throws, which the catch below turns into
                        // a toast, so the player is not opened.
                        if (splitContext.length < 9) {
                            Toast.makeText(activity, getResources().getString(R.string.txt_off_none_music), Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                idP = splitContext[1];
                                views = splitContext[6];
                                like = splitContext[7];
                                times = splitContext[5];
                                // Only the text fields are percent-decoded; id, views, likes and
                                // seconds are used as sent.
                                name = Uri.decode(splitContext[2]);
                                intro = Uri.decode(splitContext[3]);
                                genre = Uri.decode(splitContext[8]);
                                icon = Uri.decode(splitContext[4]);
                            } catch (Exception ex) {
                                Toast.makeText(activity, getResources().getString(R.string.txt_off_none_music), Toast.LENGTH_SHORT).show();
                            }
                            try {
                                final String idMusic = splitContext[9];
                                if (idMusic != null) {
                                    // Adds one to the count stored under the tenth field.
                                    // getLoveTyle reads only keys 1 to 4, 7 and 8, so other keys
                                    // never change the played parameter.
                                    int xem = TypeSave.getInt(idMusic, 0);
                                    SharedPreferences.Editor editor = TypeSave.edit();
                                    editor.putInt(idMusic, xem + 1);
                                    editor.apply();
                                }
                                // Set before the ad is shown so its dismissal callback opens this
                                // song.
                                type = 1;
                                MediaPlayerAdapter.setDataTitle(name);
                                // Counted before showing, so the parity check on the player's 111
                                // result sees the new value.
                                MyApplication.countAd++;
                                // An interstitial that is ready is shown and the launch waits for
                                // dismissal; otherwise the player opens directly with the same
                                // extras the dismissal path builds.
                                if (interstitialAd != null) {
                                    interstitialAd.show(activity);
                                } else {
                                    Intent mainIntent = new Intent(getActivity(), PlayerActivity.class);
                                    mainIntent.putExtra("Id", idP);
                                    mainIntent.putExtra("Title", name);
                                    mainIntent.putExtra("Intro", intro);
                                    mainIntent.putExtra("Icon", icon);
                                    // A non-numeric seconds field throws here and is caught below
                                    // as a toast.
                                    mainIntent.putExtra("PlayTime", getDurationTime(Long.parseLong(times)));
                                    mainIntent.putExtra("Views", views);
                                    mainIntent.putExtra("Liked", like);
                                    mainIntent.putExtra("Genre", genre);
                                    mainIntent.putExtra("Check", "ONLIST");
                                    mainIntent.putExtra("Type", "URL");
                                    MediaPlayerAdapter.setPlayType("PLAYON");
                                    MediaPlayerAdapter.setPagePlay("LISTTOP");
                                    activityResult111.launch(mainIntent);
                                }
                            } catch (Exception ex) {
                                Toast.makeText(activity, getResources().getString(R.string.txt_off_none_music), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (url.startsWith("review://")) {
                        // Stored before leaving the app, so every later page URL sends rv=true.
                        setPurchaseReview(true);
                        try {
                            // The market: scheme needs a store app; without one
                            // ActivityNotFoundException is thrown and the web store page is opened
                            // instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.dorvidor.music")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.dorvidor.music")));
                        }
                    } else if (url.startsWith("rate://")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.dorvidor.music")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.dorvidor.music")));
                        }
                    } else if (url.startsWith("share://")) {
                        try {
                            String textSend = getResources().getString(R.string.menu_left_title) + "\n" + getResources().getString(R.string.menu_intro_share) + "\n\u25b6\ufe0f Website: https://www.tunes-site.example" + "\n\u25b6\ufe0f iOS(iPhone, iPad): https://apps.apple.com/app/idYOUR_APP_STORE_ID" + "\n\u25b6\ufe0f Android: https://play.google.com/store/apps/details?id=net.dorvidor.music";
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, textSend);
                            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.menu_intro_share)));
                        } catch (Exception ex) {
                        }
                    } else {
                        // Any other scheme is offered to the system; if nothing handles it the
                        // exception is swallowed and the tap does nothing.
                        try {
                            Intent mainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(mainIntent);
                        } catch (Exception ex) {
                        }
                    }
                }
                return true;
            }
        });
        try {
            // A banner is created only when VIP is not stored and both Constants flags are 0.
            if (!getPurchaseVip() ) {
                if (Constants.coban == 0 && Constants.caocap == 0) {
                    adContainerView = layoutAds;
                    // A view made again after the back stack takes a new banner
                    initialLayoutComplete = false;
                    adView = new AdView(activity);
                    adContainerView.addView(adView);
                    ViewTreeObserver viewTreeObserver = adContainerView.getViewTreeObserver();

                    // Waits for the first layout pass so getAdSize can read the container's
                    // measured width; the flag keeps later layout passes from loading a second
                    // banner.
                    viewTreeObserver.addOnGlobalLayoutListener(
                            () -> {
                                if (!initialLayoutComplete) {
                                    initialLayoutComplete = true;
                                    loadBanner();
                                }
                            });
                }
            }
        } catch (Exception ex2) {
        }
        return vHome;
    }

    /**
     * Must run after the AdView has been added to adContainerView, since getAdSize reads that
     * container.
     */
    private void loadBanner() {
        adView.setAdUnitId(vHome.getContext().getResources().getString(R.string.ad_unit_id));
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Computes an anchored adaptive banner size from the container width in dp, using the window
     * width when the container has not been measured (width 0). For example 1080 px at density
     * 2.75 gives 392 dp. Any exception falls back to a full-width inline adaptive size.
     */
    private AdSize getAdSize() {
        try {
            int adWidth;
            // API 30 and later read the window bounds from WindowMetrics; older versions read the
            // default display's metrics.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                WindowManager wm = activity.getWindowManager();
                WindowMetrics metrics = wm.getCurrentWindowMetrics();
                adWidth = metrics.getBounds().width();
            } else {
                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                adWidth = metrics.widthPixels;
            }

            float widthPixels = adContainerView.getWidth();
            if (widthPixels == 0) {
                widthPixels = adWidth;
            }

            int adWidthDense = (int) (widthPixels / getResources().getDisplayMetrics().density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidthDense);
        } catch (Exception ex) {
        }
        return AdSize.getInlineAdaptiveBannerAdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
    }

    /**
     * Returns the key among "1", "2", "3", "4", "7" and "8" with the highest count in TypeSave,
     * scanning in that order with a strict less-than, so ties keep the earlier key and all-zero
     * counts give 1. For example counts 3, 5, 5, 0, 2, 0 give 2.
     */
    private int getLoveTyle() {
        int soA = TypeSave.getInt("1", 0);
        int soB = TypeSave.getInt("2", 0);
        int soC = TypeSave.getInt("3", 0);
        int soD = TypeSave.getInt("4", 0);
        int soH = TypeSave.getInt("7", 0);
        int soI = TypeSave.getInt("8", 0);
        int index = 1;
        if (soA < soB) {
            index = 2;
            soA = soB;
        }
        if (soA < soC) {
            index = 3;
            soA = soC;
        }
        if (soA < soD) {
            index = 4;
            soA = soD;
        }
        if (soA < soH) {
            index = 7;
            soA = soH;
        }
        if (soA < soI) {
            index = 8;
            soA = soI;
        }
        System.out.println("onReceiveValue24: " + index);
        return index;
    }

    /**
     * Formats a count of seconds. Negative input gives "0:00", 307 gives "05:07" and 3725 gives
     * "1:02:05". Hours wrap at 24, so 90000 gives "1:00:00".
     */
    public String getDurationTime(long time) {
        if (time < 0) {
            return "0:00";
        }

        long seconds = time % 60;
        long minutes = (time / 60) % 60;
        long hours = (time / 3600) % 24;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        Calendar mCalendar2 = Calendar.getInstance();
        int currentHour = mCalendar2.get(Calendar.HOUR_OF_DAY);
        // Reloads the page only when the hour has moved since the last build, since the time
        // parameter is the hour alone.
        if (this.hourOfDay != currentHour) {
            this.hourOfDay = currentHour;
            boxLoad.setVisibility(View.VISIBLE);
            boxLoad.setAlpha(1.0f);
            boolean checkVip = getPurchaseVip();
            int vip = checkVip ? 1 : 0;
            if (Constants.caocap == 1 || getPurchaseCC() || getPurchaseValueFromPref()) {
                vip = 1;
            }
            webView.loadUrl("https://www.tunes-site.example/app-android-v2/?lang=" + lang + "&time=" + currentHour + "&played=" + getLoveTyle() + "&v=2.3.6&va=" + Build.VERSION.SDK_INT + "&vp=" + vip + "&rv=" + getPurchaseReview());
        }
        try {
            boolean check = false;
            // The strip is shown only while the shared player reports playing; a null player
            // counts as not playing.
            if (MediaPlayerAdapter.mMediaPlayer != null) {
                check = MediaPlayerAdapter.mMediaPlayer.isPlaying();
            }
            if (check) {
                linPlaying.setVisibility(View.VISIBLE);
                txtPlaying.setText(MediaPlayerAdapter.getDataTitle());
                btnPlaying.setImageResource(R.mipmap.discplay);
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.disc2);
                btnPlaying.startAnimation(animation);
                // "ON" means the icon link is a URL, loaded with Picasso and falling back to the
                // disc image. Otherwise it is a file path, decoded only when the file is larger
                // than 200 bytes, and the default disc image is used for smaller or missing files.
                if (MediaPlayerAdapter.getDataOnOff().equals("ON")) {
                    try {
                        Picasso.get().load(MediaPlayerAdapter.getIconLink()).placeholder(R.mipmap.discplay).error(R.mipmap.discplay).into(btnPlaying);
                    } catch (Exception ex2) {
                    }
                } else {
                    if (new File(MediaPlayerAdapter.getIconLink()).length() > 200) {
                        Bitmap bitmap = BitmapFactory.decodeFile(MediaPlayerAdapter.getIconLink());
                        btnPlaying.setImageBitmap(bitmap);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.discplay);
                        btnPlaying.setImageBitmap(bitmap);
                    }
                }
            } else {
                linPlaying.setVisibility(View.GONE);
                btnPlaying.setImageResource(R.mipmap.discplay);
                btnPlaying.clearAnimation();
            }
            linPlaying.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String dataLink = MediaPlayerAdapter.getDataLink();
                    final File f = new File(dataLink);
                    if (f.exists() && f.length() > 100) {
                        //Play Offline
                        if (nextPrev) {
                            nextPrev = false;
                            // The Handler is bound to the calling thread's looper, here the main
                            // thread of the click, so the flag is restored on that thread after
                            // 1000 ms.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    nextPrev = true;
                                }
                            }, 1000);
                            type = 3;
                            if (interstitialAd != null) {
                                interstitialAd.show(activity);
                            } else {
                                Intent mainIntent = new Intent(getActivity(), PlayerActivity.class);
                                mainIntent.putExtra("Check", "OFFAGAIN");
                                activityResult111.launch(mainIntent);
                            }
                            // Counted after showing or launching, which still happens before the
                            // player's result checks parity.
                            MyApplication.countAd++;
                        }
                    } else {
                        //Play Online
                        if (nextPrev) {
                            nextPrev = false;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    nextPrev = true;
                                }
                            }, 1000);
                            type = 2;
                            if (interstitialAd != null) {
                                interstitialAd.show(activity);
                            } else {
                                Intent mainIntent = new Intent(getActivity(), PlayerActivity.class);
                                mainIntent.putExtra("Check", "AGAIN");
                                activityResult111.launch(mainIntent);
                            }
                            MyApplication.countAd++;
                        }
                    }
                }
            });
        } catch (Exception ex) {
        }
        // A new client is built on each resume, and its in-app purchases are queried once the
        // connection reports OK.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                            (billingResult1, productPurchasesList) -> {
                                System.out.println("PRODUCTS: " +  productPurchasesList.size());
                                List<Purchase> purchasedList = new ArrayList<>();
                                for (Purchase purchase : productPurchasesList) {
                                    // Only PURCHASED entries count; pending purchases leave all
                                    // flags untouched.
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        purchasedList.add(purchase);
                                    }
                                }
                                if (purchasedList.size() > 0) {
                                    // Two or more purchases set both Constants flags and the
                                    // "INAPP" preference at once, with no check of which products
                                    // they are.
                                    if (purchasedList.size() >= 2) {
                                        Constants.coban = 1;
                                        Constants.caocap = 1;
                                        savePurchaseValueToPref(true);
                                        // Posted to the main looper so the view change runs on the
                                        // UI thread whichever thread delivers the billing
                                        // callback.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                layoutAds.setVisibility(View.GONE);
                                            }
                                        });
                                    } else {
                                        // A single purchase is identified by searching the list's
                                        // string form for a product id; "pn_vip" is tested before
                                        // "pn_caocap", and anything else is treated as the
                                        // remaining product.
                                        if (purchasedList.toString().contains("pn_vip")) {
                                            Constants.vip = 1;
                                            savePurchaseVip(true);
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    layoutAds.setVisibility(View.GONE);
                                                }
                                            });
                                        } else if (purchasedList.toString().contains("pn_caocap")) {
                                            savePurchaseCC(true);
                                            Constants.caocap = 1;
                                            savePurchaseValueToPref(true);
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    layoutAds.setVisibility(View.GONE);
                                                }
                                            });
                                        } else {
                                            Constants.coban = 1;
                                            savePurchaseValueToPref(true);

                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    layoutAds.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                System.out.println("PRODUCTS: 09");
            }

        });

        // Visibility here follows the stored "INAPP" flag at once; the asynchronous query above
        // may hide the banner later in this resume.
        if (getPurchaseValueFromPref()) {
            layoutAds.setVisibility(View.GONE);
        } else {
            layoutAds.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All purchase and review flags below live in the "MyPref" preference file.
     */
    private SharedPreferences getPreferenceObject() {
        return activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getPreferenceEditObject() {
        return activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
    }

    private boolean getPurchaseValueFromPref() {
        return getPreferenceObject().getBoolean("INAPP", false);
    }

    private void savePurchaseValueToPref(boolean value) {
        // commit writes to disk before returning, unlike the apply used for "FIST_OPEN".
        getPreferenceEditObject().putBoolean("INAPP", value).commit();
    }

    private boolean getPurchaseVip() {
        return getPreferenceObject().getBoolean("INAPPVIP", false);
    }

    private void savePurchaseVip(boolean value) {
        getPreferenceEditObject().putBoolean("INAPPVIP", value).commit();
    }

    private boolean getPurchaseCC() {
        return getPreferenceObject().getBoolean("pn_cc", false);
    }

    private void savePurchaseCC(boolean value) {
        getPreferenceEditObject().putBoolean("pn_cc", value).commit();
    }

    private boolean getPurchaseReview() {
        return getPreferenceObject().getBoolean("REVIEW", false);
    }

    private void setPurchaseReview(boolean value) {
        getPreferenceEditObject().putBoolean("REVIEW", value).commit();
    }

    /**
     * Pauses the banner for the time the fragment is not in the foreground; onResume resumes it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * The banner is destroyed with the fragment; adView stays null when no banner was created.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        System.gc();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    /**
     * Purchase state reaches this fragment through queryPurchasesAsync in onResume and through the
     * billing screens' 555 result.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }
}
