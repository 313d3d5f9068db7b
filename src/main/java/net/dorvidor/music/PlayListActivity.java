/*
 * Shows a two-column grid of tracks fetched from a remote JSON endpoint for the category id held
 * in MediaPlayerAdapter, and hands the tapped track back to the calling activity. onCreate shows
 * the loading overlay, may attach a banner ad that loads on the first layout pass, builds the
 * request URL from the category id and device language, and submits an ImageLoadMore to a
 * single-thread executor. That runnable fills arrayList off the main thread, then posts to the
 * main looper to bind a PageAdapter and hide the overlay. onItemClick packs the chosen Item into
 * an Intent, sets result code 100 and finishes.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.music.adapter.PageAdapter;
import net.dorvidor.music.model.Item;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayListActivity extends Activity implements PageAdapter.ItemListener {

    ExecutorService executorService;
    PageAdapter.ItemListener itemListener;
    private RecyclerView recyclerView;
    private ArrayList<Item> arrayList;
    RelativeLayout loadingData;
    private AdView adView;
    private RelativeLayout adContainerView;
    private boolean initialLayoutComplete = false;
    /**
     * Splits a count of seconds into fields and omits the hour field when it is zero. For example,
     * 3725 gives hours 1, minutes 2 and secs 5, so the result is "01:02:05", while 125 gives
     * "02:05".
     */
    private String getDurationString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0)
            return twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(secs);
        else
            return twoDigitString(minutes) + ":" + twoDigitString(secs);
    }
    /**
     * Pads values 0 to 9 with a leading zero, so 7 gives "07". Values of 10 or more come back
     * unchanged, so 100 hours prints as "100".
     */
    private String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_catagory);
        // setNavigationBarColor exists only from API 21. Any failure is swallowed so that the
        // screen still opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
            } catch (Exception e) {}
        }
        loadingData = findViewById(R.id.loadingData);
        loadingData.setVisibility(View.VISIBLE);
        TextView txt_Name = findViewById(R.id.txtCatagory);
        // The category id comes from shared player state and becomes the catid query parameter.
        String CatId = String.valueOf(MediaPlayerAdapter.getDataId());
        txt_Name.setText(getResources().getString(R.string.txt_play_other));
        txt_Name.setSelected(true);
        try {
            // The banner is attached only when both Constants flags are zero. Otherwise adView
            // stays null, and the pause, resume and destroy handlers skip it.
            if(Constants.coban==0&&Constants.caocap==0){
                adContainerView = findViewById(R.id.homeAds);
                adView = new AdView(this);
                adContainerView.addView(adView);
                adContainerView
                        .getViewTreeObserver()
                        .addOnGlobalLayoutListener(
                                () -> {
                                    // The global layout listener fires on every layout pass. The
                                    // flag makes loadBanner run once, after the container has a
                                    // measured width that getAdSize can read.
                                    if (!initialLayoutComplete) {
                                        initialLayoutComplete = true;
                                        loadBanner();
                                    }
                                });
            }
        } catch (Exception ignored) {
        }
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // The listener is kept in a field because the background runnable passes it to the
        // PageAdapter it builds.
        itemListener = this;
        arrayList = new ArrayList<Item>();
        // This is the device's ISO language code, for example "en", which is sent as the lang
        // parameter.
        String current = Locale.getDefault().getLanguage();
        String api = "https://www.data-server.example/jsondata/loadother/?key=android&ac=load&catid="+CatId+"&lang="+current;
        // A pool with one thread runs the single fetch. ImageLoadMore shuts the pool down when it
        // ends.
        executorService = Executors.newFixedThreadPool(1);
        executorService.execute(new ImageLoadMore(api));
    }
    private void loadBanner() {
        adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    /**
     * Takes the window width in pixels, or the container's width once it is laid out, and converts
     * it to dp. For example, a 1080 px container at density 2.625 gives 411 dp. Any exception
     * falls back to a full-width inline adaptive size.
     */
    private AdSize getAdSize() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            int adWidthPixels;
            // WindowMetrics is available from API 30. Older devices read the width from the
            // default display's metrics.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                Rect bounds = windowMetrics.getBounds();
                adWidthPixels = bounds.width();
            } else {
                this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                adWidthPixels = displayMetrics.widthPixels;
            }
            float density = getResources().getDisplayMetrics().density;
            if (adContainerView.getWidth() != 0) {
                adWidthPixels = adContainerView.getWidth();
            }
            int adWidth = (int) (adWidthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } catch (Exception e) {
            return AdSize.getInlineAdaptiveBannerAdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
    @Override
    public void onDestroy() {
        // The ad view is destroyed before the activity itself is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    // Load More
    class ImageLoadMore implements Runnable{
        public String url;
        public ImageLoadMore(String url) {
            this.url = url;
        }
        /**
         * This is a blocking HTTP fetch and parse on the executor thread. The UI step below runs
         * whether or not the fetch succeeded.
         */
        public void run() {
            try {
                HttpGet httpRequest = new HttpGet(url);
                HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
                // A non-200 status adds no items, so the grid binds to an empty list.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject jsonObj = new JSONObject(strResult);
                    JSONArray jsonArray = jsonObj.getJSONArray("items");
                    int lengthJsonArr = jsonArray.length();
                    // Each entry needs id, name, icon, an integer time, genre, intro, views and
                    // liked. A missing key throws JSONException, which ends the loop but keeps the
                    // items already added.
                    for(int i=0; i < lengthJsonArr; i++) {
                        //Extract eachJsonObject from jsonArray
                        JSONObject jsonChildObject = jsonArray.getJSONObject(i);
                        arrayList.add(new Item(jsonChildObject.getString("id").trim(),
                                                jsonChildObject.getString("name").trim(),
                                                Contants.pathThumb + jsonChildObject.getString("icon").trim(),
                                                getDurationString(jsonChildObject.getInt("time")),
                                                jsonChildObject.getString("genre").trim(),
                                                jsonChildObject.getString("intro").trim(),
                                                jsonChildObject.getString("views").trim(),
                                                jsonChildObject.getString("liked").trim()));
                    }
                }
            } catch (ParseException | IOException | JSONException e) {
                e.printStackTrace();
            }
            // View changes must happen on the main thread. The list is handed to the adapter only
            // after the loop has finished adding to it.
            new Handler(Looper.getMainLooper()).post(() -> {
                PageAdapter pageAdapter = new PageAdapter(getApplicationContext(), arrayList, itemListener);
                recyclerView.setAdapter(pageAdapter);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2, GridLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(gridLayoutManager);
                loadingData.setVisibility(View.GONE);
            });
            // Shutting the pool down lets its thread end after this task. The posted block still
            // runs because it is queued on the main looper.
            executorService.shutdown();
        }
    }
    @Override
    public void onItemClick(Item item) {
        try {
            Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
            intent.putExtra("Id", item.getId());
            intent.putExtra("Title", item.name);
            intent.putExtra("Icon", item.getIcon());
            intent.putExtra("Check", "ONLIST");
            intent.putExtra("Type", "URL");
            intent.putExtra("Intro", item.intro);
            intent.putExtra("Icon", item.icon);
            intent.putExtra("PlayTime", item.time);
            intent.putExtra("Views", item.views);
            intent.putExtra("Liked", item.liked);
            intent.putExtra("Genre", item.genre);
            // Shared player state is set before finishing so that the player screen sees the play
            // mode, page and title.
            MediaPlayerAdapter.setPlayType("PLAYON");
            MediaPlayerAdapter.setPagePlay("LISTTOP");
            MediaPlayerAdapter.setDataTitle(item.name);
            // Result code 100 marks an online pick; PlayListOFFActivity returns 101 for an offline
            // one.
            setResult(100, intent);
            finish();
        } catch (Exception ignored) {}
    }
}
