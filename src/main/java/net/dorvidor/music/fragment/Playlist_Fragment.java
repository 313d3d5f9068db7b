/*
 * An Activity (despite the fragment-style name) that fetches a playlist as JSON on a single
 * background thread, shows it in a two-column grid, and opens PlayerActivity when an item or the
 * "now playing" bar is tapped. Each tap bumps MyApplication.countAd, records a launch type, and
 * either shows a preloaded interstitial or starts the player at once. When the ad closes or fails
 * to show, its dismissal callback uses that type and the stored item fields to launch the same
 * player intent. The fields idE through genre, type and checkPlaying are the state shared between
 * the tap handlers and the ad callbacks.
 */
package net.dorvidor.music.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.music.Constants;
import net.dorvidor.music.Contants;
import net.dorvidor.music.MyApplication;
import net.dorvidor.music.PlayerActivity;
import net.dorvidor.music.R;
import net.dorvidor.music.adapter.PageAdapter;
import net.dorvidor.music.model.Item;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NonConstantResourceId")
public class Playlist_Fragment extends Activity implements PageAdapter.ItemListener {

    /**
     * Static so the rotation started in onResume can be reached from outside this instance; it is
     * reloaded on each resume while the player is running.
     */
    public static Animation animation;

    /**
     * Non-null only between onAdLoaded and the ad being dismissed or failing; onItemClick and the
     * playing-bar listener test it to choose between showing the ad and launching the player
     * directly.
     */
    private InterstitialAd interstitialAd;
    /**
     * Created in onCreate before the loader is submitted, filled on the worker thread, then handed
     * to PageAdapter on the main thread.
     */
    private ArrayList<Item> arrayList;
    private RecyclerView recyclerView;
    PageAdapter.ItemListener itemListener;
    RelativeLayout loadingData;
    ExecutorService executorService;

    /**
     * Hold the last clicked item. The defaults are only used if the dismissal callback runs with
     * type 1 before any click has replaced them.
     */
    String idE = "0";
    String views = "0";
    String title = "Relaxing music for sleeping";
    String intro = "Relaxing music, Sleeping music";
    String icon = "http://www.music-host.example/data/upload/playlist/thumb/sleeping-piano-flower.jpg";
    String playTime = "0";
    String liked = "0";
    String genre = "Relaxing music";

    SharedPreferences sharedPreferences;
    /**
     * True only when the interstitial itself paused a running player, so dismissal resumes
     * playback only if the ad stopped it.
     */
    boolean checkPlaying = false;
    /**
     * Chooses the launch after the ad closes: 1 means a list item, 2 means "AGAIN", 3 means
     * "OFFAGAIN". 0 launches nothing.
     */
    int type = 0;

    /**
     * Tap guard for the playing bar: cleared on a tap and set again 1000 ms later, so repeat taps
     * in that window are ignored.
     */
    private Boolean nextPrev = true;

    @SuppressLint("StaticFieldLeak")
    public static RelativeLayout linPlaying;
    @SuppressLint("StaticFieldLeak")
    public static TextView txtPlaying;
    @SuppressLint("StaticFieldLeak")
    public static TextView txtPlaying2;

    @SuppressLint("StaticFieldLeak")
    public static ImageView btnPlaying;

    private AdView adView;
    private RelativeLayout adContainerView;
    /**
     * Lets loadBanner run only once, although the global layout listener fires on every layout
     * pass. By then the container has a width for getAdSize to read.
     */
    private boolean initialLayoutComplete = false;

    /**
     * Splits seconds into h:mm:ss, dropping the hour part when it is zero. For example 3725 gives
     * hours 1, minutes 125/60 = 2 and seconds 5, so "01:02:05", while 125 gives "02:05".
     */
    private String getDurationString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds);
        } else {
            return twoDigitString(minutes) + ":" + twoDigitString(seconds);
        }
    }

    /**
     * Pads 1 to 9 with a leading zero and maps 0 to "00". Values of 10 and above are returned
     * unchanged, so 100 minutes never occurs here because minutes stay below 60.
     */
    private String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        } else if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    /**
     * Runs once on executorService. It appends parsed items to arrayList, then installs the
     * adapter on the UI thread.
     */
    class ImageLoadMore implements Runnable {
        public String url = null;

        public ImageLoadMore(@NonNull String url) {
            this.url = url;
        }

        public void run() {
            try {
                HttpGet httpGet = new HttpGet(url);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpGet);
                // On a non-200 status nothing is parsed, but the adapter is still installed with
                // the empty list and the spinner is hidden.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        // Every entry needs the keys id, name, icon, time, genre, intro, views and
                        // liked. A missing key throws JSONException and ends the loop, keeping the
                        // items already added. The icon is prefixed with Contants.pathThumb, and
                        // time (seconds) becomes a display string.
                        Item item = new Item(jsonObject1.getString("id").trim(), jsonObject1.getString("name").trim(), Contants.pathThumb + jsonObject1.getString("icon").trim(),
                                getDurationString(jsonObject1.getInt("time")), jsonObject1.getString("genre").trim(),
                                jsonObject1.getString("intro").trim(),
                                jsonObject1.getString("views").trim(), jsonObject1.getString("liked").trim());
                        arrayList.add(item);
                    }
                }
                httpClient.getConnectionManager().shutdown();
            } catch (ParseException | IOException | JSONException e) {
                e.printStackTrace();
            }
            // View work must run on the main looper. This post happens after a successful load and
            // also after a caught exception, so loadingData is hidden either way.
            new Handler(Looper.getMainLooper()).post(() -> {
                PageAdapter adapter = new PageAdapter(getApplicationContext(), arrayList, itemListener);
                recyclerView.setAdapter(adapter);
                // Two columns, scrolling vertically.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2, RecyclerView.VERTICAL, false);
                recyclerView.setLayoutManager(gridLayoutManager);
                loadingData.setVisibility(View.GONE);
            });

            // The pool takes no new tasks after this, so any reload would need a new executor.
            executorService.shutdown();
        }
    }

    /**
     * Loading is asynchronous: nothing is shown here. The ad is shown later by a tap handler, and
     * the callbacks attached in onAdLoaded handle pausing, resuming and the follow-up launch.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getResources().getString(R.string.ad_unit_id_show), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd1) {
                interstitialAd = interstitialAd1;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // An interstitial can be shown only once, so the reference is dropped and
                        // the next startShowAd call loads a fresh one.
                        interstitialAd = null;
                        if (MediaPlayerAdapter.mMediaPlayer != null) {
                            if (checkPlaying) {
                                MediaPlayerAdapter.mMediaPlayer.start();
                                checkPlaying = false;
                            }
                        }

                        // Rebuilds exactly the extras of the direct path in onItemClick, using the
                        // fields captured before the ad was shown.
                        if (type == 1) {
                            Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                            intent.putExtra("Id", idE);
                            intent.putExtra("Title", title);
                            intent.putExtra("Intro", intro);
                            intent.putExtra("Icon", icon);
                            intent.putExtra("PlayTime", playTime);
                            intent.putExtra("Views", views);
                            intent.putExtra("Liked", liked);
                            intent.putExtra("Genre", genre);
                            intent.putExtra("Check", "ONLIST");
                            intent.putExtra("Type", "URL");
                            MediaPlayerAdapter.setPlayType("PLAYON");
                            MediaPlayerAdapter.setPagePlay("LISTTOP");
                            MediaPlayerAdapter.setDataTitle(title);
                            startActivityForResult(intent, 100);
                        }
                        if (type == 2) {

                            Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                            intent.putExtra("Check", "AGAIN");
                            startActivityForResult(intent, 100);

                        }
                        if (type == 3) {

                            Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                            intent.putExtra("Check", "OFFAGAIN");
                            startActivityForResult(intent, 100);

                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        interstitialAd = null;
                        onAdDismissedFullScreenContent();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {

                        // Runs as the ad covers the screen. It remembers whether music was playing
                        // so dismissal can restore it.
                        if (MediaPlayerAdapter.mMediaPlayer != null) {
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
                // With no ad, the tap handlers launch PlayerActivity directly.
                interstitialAd = null;
            }
        });
    }

    /**
     * Only preloads. It does nothing when an ad is already cached, and the ad is shown on the next
     * tap.
     */
    private void startShowAd() {
        if (interstitialAd == null) {
            loadAd();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_catagory);

        // Sets the navigation bar colour. Any failure is ignored and the default bar colour is
        // kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                this.getWindow().setNavigationBarColor(this.getResources().getColor(R.color.black));
            } catch (Exception e) {
                //ignore exception
            }
        }

        loadingData = findViewById(R.id.loadingData);
        loadingData.setVisibility(View.VISIBLE);

        TextView txtCatagory = findViewById(R.id.txtCatagory);
        sharedPreferences = getSharedPreferences(Contants.PREF_NAME, MODE_PRIVATE);
        // May be null when nothing was saved. String concatenation then puts the text "null" into
        // the request URL.
        String idcate = sharedPreferences.getString("played", null);

        txtCatagory.setText(getResources().getString(R.string.txt_play_like_title));
        txtCatagory.setSelected(true);

        try {
            // Ads are set up only when all three static flags are 0. The interstitial is preloaded
            // only on even counts: countAd 0 loads, after one tap the count is 1 and loading is
            // skipped, after a second tap the count is 2 and it loads again.
            if (Constants.vip == 0 && Constants.coban == 0 && Constants.caocap == 0) {
                if (MyApplication.countAd % 2 == 0) {
                    startShowAd();
                }

                //Banner ads
                adContainerView = findViewById(R.id.homeAds);
                adView = new AdView(this);
                adContainerView.addView(adView);
                // The container width is known only after layout, so banner loading waits for the
                // first global layout.
                adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {

                    if (!initialLayoutComplete) {
                        initialLayoutComplete = true;
                        loadBanner();
                    }
                });
            }
        } catch (Exception e) {
            //ignore
        }

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // Must be set before the loader runs, because the adapter built in the posted block
        // receives this listener.
        itemListener = this;
        arrayList = new ArrayList<>();

        String lang = Locale.getDefault().getLanguage();
        // One thread, so the single loader task runs off the UI thread.
        executorService = Executors.newFixedThreadPool(1);
        // The request carries the saved category id and the device's language code.
        String urlList = "http://www.music-host.example/jsondata/loadplayed/?key=android&ac=load&catid=" + idcate + "&lang=" + lang;
        executorService.execute(new ImageLoadMore(urlList));

        //playing
        linPlaying = findViewById(R.id.rlPlaying);
        btnPlaying = findViewById(R.id.btnPlaying);
        txtPlaying = findViewById(R.id.txtPlaying);
        txtPlaying2 = findViewById(R.id.txtPlaying2);

        txtPlaying.setSelected(true);
        txtPlaying2.setSelected(true);
        // Stays hidden until onResume finds the player running.
        linPlaying.setVisibility(View.GONE);

    }

    private void loadBanner() {
        adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    /**
     * Uses the window width in pixels (window bounds on API 30+, display metrics otherwise),
     * prefers the container's measured width when non-zero, and converts to dp. For example 1080
     * px at density 2.75 gives 392 dp. Any exception falls back to a full-width inline adaptive
     * size.
     */
    @NonNull
    private AdSize getAdSize() {

        try {
            int adWidthPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = this.getWindowManager().getCurrentWindowMetrics();
                Rect bounds = windowMetrics.getBounds();
                adWidthPixels = bounds.width();

            } else {
                DisplayMetrics outMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                adWidthPixels = outMetrics.widthPixels;
            }

            float density = getResources().getDisplayMetrics().density;

            float adWidth = adWidthPixels;
            float adViewWidth = adContainerView.getWidth();
            if (adViewWidth != 0) {
                adWidth = adViewWidth;
            }

            int adWidthF = (int) (adWidth / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthF);

        } catch (Exception e) {
            //ignore
        }

        return AdSize.getInlineAdaptiveBannerAdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
    }


    /**
     * After returning from PlayerActivity (request 100), preloads the next interstitial under the
     * same parity rule as onCreate. Here the VIP check reads preferences rather than
     * Constants.vip.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 100) {

                if (!getPurchaseVip() && Constants.coban == 0 && Constants.caocap == 0) {
                    if (MyApplication.countAd % 2 == 0) {
                        startShowAd();
                    }
                }
            }
        } catch (Exception e) {
            Log.i("err", "NOT FOOUND");
        }

    }

    /**
     * "MyPref" is a different store from the Contants.PREF_NAME file read in onCreate.
     */
    private SharedPreferences getPreferenceObject() {
        return getSharedPreferences("MyPref", 0);
    }

    private boolean getPurchaseVip() {
        return getPreferenceObject().getBoolean("INAPPVIP", false);
    }


    /**
     * Copies the item into fields first, because when an ad is shown the launch happens later in
     * the dismissal callback. countAd rises on every click, whether or not an ad is shown.
     */
    @Override
    public void onItemClick(Item item) {

        try {
            idE = item.getId();
            title = item.name;
            intro = item.intro;
            icon = item.icon;
            playTime = item.time;
            views = item.views;
            liked = item.liked;
            genre = item.genre;

            //ADS
            MyApplication.countAd++;
            type = 1;
            if (interstitialAd != null) {
                interstitialAd.show(this);
            } else {
                Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                intent.putExtra("Id", idE);
                intent.putExtra("Title", title);
                intent.putExtra("Intro", intro);
                intent.putExtra("Icon", icon);
                intent.putExtra("PlayTime", playTime);
                intent.putExtra("Views", views);
                intent.putExtra("Liked", liked);
                intent.putExtra("Genre", genre);
                intent.putExtra("Check", "ONLIST");
                intent.putExtra("Type", "URL");
                MediaPlayerAdapter.setPlayType("PLAYON");
                MediaPlayerAdapter.setPagePlay("LISTTOP");
                MediaPlayerAdapter.setDataTitle(title);
                startActivityForResult(intent, 100);
            }
        } catch (Exception e) {
            // ignore
        }

    }

    /**
     * adView is null when ads were disabled in onCreate, hence the checks here and in onDestroy
     * and onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * The banner is destroyed before the superclass call.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();

    }

    @Override
    public void onResume() {

        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        try {

            // Records this screen's name in MediaPlayerAdapter on every resume.
            MediaPlayerAdapter.setClassName("Playlist_Fragment");
            boolean checkplay = false;
            if (MediaPlayerAdapter.mMediaPlayer != null) {
                checkplay = MediaPlayerAdapter.mMediaPlayer.isPlaying();
            }

            // Refreshes the bar from the shared player each time the screen returns, because
            // playback may have changed in PlayerActivity.
            if (checkplay) {

                linPlaying.setVisibility(View.VISIBLE);
                txtPlaying.setText(MediaPlayerAdapter.getDataTitle());
                txtPlaying2.setText(txtPlaying.getText().toString());
                btnPlaying.setImageResource(R.mipmap.discplay);

                animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.disc2);
                btnPlaying.startAnimation(animation);

                String checkonoff = MediaPlayerAdapter.getDataOnOff();

                // "ON" means the icon link is loaded by Picasso from a URL. Any other value treats
                // the link as a local file path.
                if (checkonoff.equals("ON")) {

                    try {
                        String url = MediaPlayerAdapter.getIconLink();
                        Picasso.get().load(url).placeholder(R.mipmap.discplay).error(R.mipmap.discplay).into(btnPlaying);
                    } catch (Exception e) {
                        //ignore
                    }

                } else {

                    File imgFile = new File(MediaPlayerAdapter.getIconLink());
                    // A missing file has length 0, so missing or tiny files (200 bytes or less)
                    // show the default disc image instead of being decoded.
                    if (imgFile.length() > 200) {
                        Bitmap bmp = BitmapFactory.decodeFile(MediaPlayerAdapter.getIconLink());
                        btnPlaying.setImageBitmap(bmp);
                    } else {
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.discplay);
                        btnPlaying.setImageBitmap(bmp);
                    }
                }

            } else {
                linPlaying.setVisibility(View.GONE);
                btnPlaying.setImageResource(R.mipmap.discplay);
                btnPlaying.clearAnimation();
            }

            // Re-attached on every resume, replacing the previous listener.
            linPlaying.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String checkFile = MediaPlayerAdapter.getDataLink();
                    File file = new File(checkFile);
                    // A missing data file, or one of 100 bytes or less, leads to type 2 ("AGAIN").
                    // A larger local file leads to type 3 ("OFFAGAIN").
                    if (!file.exists() || file.length() <= 100) {
                        if (nextPrev) {
                            nextPrev = false;
                            // Handler() binds to the calling thread's looper, here the main thread
                            // running the click.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextPrev = true;
                                }
                            }, 1000);

                            // Counts toward the even/odd ad rule exactly as an item click does.
                            MyApplication.countAd++;
                            type = 2;
                            if (interstitialAd != null) {
                                interstitialAd.show(Playlist_Fragment.this);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                                intent.putExtra("Check", "AGAIN");
                                startActivityForResult(intent, 100);
                            }
                        }


                    } else {
                        if (nextPrev) {
                            nextPrev = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextPrev = true;
                                }
                            }, 1000);

                            MyApplication.countAd++;
                            type = 3;
                            if (interstitialAd != null) {
                                interstitialAd.show(Playlist_Fragment.this);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                                intent.putExtra("Check", "OFFAGAIN");
                                startActivityForResult(intent, 100);
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            //ignore
        }

    }

}
