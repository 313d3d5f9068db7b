/*
 * Shows the user's played items as a two-column grid fetched from a server as JSON, along with a
 * now-playing bar, a banner ad and interstitial ads. onCreate reads the category id stored under
 * "played", then starts one ImageLoadMore task on a single-thread executor. That task parses items
 * into arrayList and posts back to the main thread to install the PageAdapter and hide the loading
 * view. A tap on a grid item or on the now-playing bar sets `type` and either shows a loaded
 * interstitial or opens PlayerActivity directly; when the ad closes or fails to show, its callback
 * reads `type` and opens the same screen. Returning from PlayerActivity with request code 100 may
 * preload the next interstitial. Playback state is shared with the player through static
 * MediaPlayerAdapter members.
 */
package net.dorvidor.music.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PageAdapter.ItemListener so that the grid adapter built in ImageLoadMore reports taps
 * to onItemClick on this activity.
 */
public class Played_Fragment extends Activity implements PageAdapter.ItemListener {
    private ArrayList<Item> arrayList;
    PageAdapter.ItemListener itemListener;
    ExecutorService executorService;
    private RecyclerView recyclerView;
    RelativeLayout loadingData;
    /**
     * Debounce flag for the now-playing bar: a tap clears it and a Runnable restores it 1000 ms
     * later, so a second tap within that second does nothing.
     */
    private Boolean nextPrev = true;
    /**
     * Defaults for the selected item. onItemClick overwrites all eight before setting type 1,
     * which is the only path that reads them in the ad-dismiss callback.
     */
    String idE = "0", views = "0", title = "Relaxing music for sleeping", intro = "Relaxing music, Sleeping music", icon = "http://www.app-host.example/data/upload/playlist/thumb/sleeping-piano-flower.jpg", playTime = "0", liked = "0", genre = "Relaxing music";
    /**
     * These views are static and onCreate reassigns them, so they always point at the views of the
     * most recently created instance.
     */
    public static RelativeLayout linPlaying;
    public static ImageView btnPlaying;
    public static TextView txtPlaying, txtPlaying2;
    public static Animation animation;
    SharedPreferences sharedPreferences;
    /**
     * Set true only when the interstitial itself paused playback, so dismissing the ad resumes
     * only audio the ad interrupted.
     */
    boolean checkPlaying = false;
    /**
     * Destination to open once an interstitial closes: 1 opens the tapped item, 2 reopens the
     * player with "AGAIN", 3 with "OFFAGAIN", and 0 does nothing.
     */
    int type = 0;
    /**
     * Non-null from a successful load until the ad is dismissed or fails to show. A tap shows it
     * only when it is non-null, and startShowAd loads only when it is null.
     */
    private InterstitialAd interstitialAd;
    private AdView adView;
    private RelativeLayout adContainerView;
    /**
     * The global layout listener fires on every layout pass, so this flag limits loadBanner to the
     * first pass.
     */
    private boolean initialLayoutComplete = false;


    /**
     * Splits a second count into parts, e.g. 3725 gives hours 1, minutes (3725 % 3600 = 125) / 60
     * = 2 and seconds 5, so "01:02:05". Input below 3600 drops the hour part: 125 gives "02:05".
     */
    private String getDurationString(int seconds) {
        int hours = seconds / 3600, minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds);
        } else {
            return twoDigitString(minutes) + ":" + twoDigitString(seconds);
        }
    }

    /**
     * Pads to two digits: 0 gives "00", 7 gives "07" because 7 / 10 == 0, and 42 stays "42".
     * Values of 100 or more are returned unchanged.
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

    /**
     * Loading is asynchronous and does not show the ad; the loaded ad is only stored, and it
     * appears on the next tap that finds interstitialAd non-null.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getResources().getString(R.string.ad_unit_id_show), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The parameter shadows the field, so the outer-instance qualifier is
                        // needed to store it.
                        Played_Fragment.this.interstitialAd = interstitialAd;
                        Played_Fragment.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Played_Fragment.this.interstitialAd = null;
                                // Resumes only when the player exists and checkPlaying shows that
                                // onAdShowedFullScreenContent paused it; the flag is reset so a
                                // later dismissal does not restart playback.
                                if (MediaPlayerAdapter.mMediaPlayer != null) {
                                    if (checkPlaying) {
                                        MediaPlayerAdapter.mMediaPlayer.start();
                                        checkPlaying = false;
                                    }
                                }
                                // Builds the same extras and MediaPlayerAdapter settings as the
                                // no-ad branch of onItemClick, so both paths open the player
                                // identically.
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

                            // A failure to show is routed through the dismiss handler so the tap
                            // still reaches PlayerActivity and any paused audio resumes.
                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when fullscreen content failed to show.
                                Played_Fragment.this.interstitialAd = null;
                                onAdDismissedFullScreenContent();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                if (MediaPlayerAdapter.mMediaPlayer != null) {
                                    // Playback is paused for the ad's duration, and checkPlaying
                                    // records whether that happened.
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

                    // Nothing retries here. Another load starts only from onCreate or
                    // onActivityResult when their conditions hold.
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        interstitialAd = null;


                    }
                }
        );


    }

    private void startShowAd() {
        if (interstitialAd == null) {
            loadAd();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_catagory);
        // Navigation bar color can only be set from API 21; any failure is ignored and the default
        // color is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                this.getWindow().setNavigationBarColor(getResources().getColor(R.color.black));

            } catch (Exception e) {
            }
        }
        loadingData = findViewById(R.id.loadingData);
        loadingData.setVisibility(View.VISIBLE);
        TextView txtCatagory = findViewById(R.id.txtCatagory);
        sharedPreferences = getSharedPreferences(Contants.PREF_NAME, MODE_PRIVATE);
        // If "played" was never stored this is null, and string concatenation puts the text "null"
        // into the request URL.
        String catId = sharedPreferences.getString("played", null);
        txtCatagory.setText(getResources().getString(R.string.menu_left_played));
        txtCatagory.setSelected(true);
        try {
            // Ads run only when all three Constants flags are zero. The interstitial is preloaded
            // here only when countAd is even, e.g. 0 or 2, but not 1.
            if (Constants.vip == 0 && Constants.coban == 0 && Constants.caocap == 0) {
                if (MyApplication.countAd % 2 == 0) {
                    startShowAd();
                }
                adContainerView = findViewById(R.id.homeAds);
                adView = new AdView(this);
                adContainerView.addView(adView);
                // The banner waits for layout so that getAdSize can read the container's real
                // width rather than 0.
                adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        () -> {
                            if (!initialLayoutComplete) {
                                initialLayoutComplete = true;
                                loadBanner();
                            }
                        });
            }
        } catch (Exception e) {

        }
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           onBackPressed();
                                       }
                                   }
        );
        recyclerView = findViewById(R.id.recyclerView);
        itemListener = this;
        arrayList = new ArrayList<>();
        String lang = Locale.getDefault().getLanguage();
        // A one-thread pool runs the single fetch off the main thread; ImageLoadMore shuts it down
        // when it finishes.
        executorService = Executors.newFixedThreadPool(1);
        // The request carries the stored category id and the device's language code, such as "en".
        executorService.execute(new Played_Fragment.ImageLoadMore("http://www.app-host.example/jsondata/loadplayed/?key=android&ac=load&catid=" + catId + "&lang=" + lang));
        linPlaying = findViewById(R.id.rlPlaying);
        btnPlaying = findViewById(R.id.btnPlaying);
        txtPlaying = findViewById(R.id.txtPlaying);
        txtPlaying2 = findViewById(R.id.txtPlaying2);
        txtPlaying.setSelected(true);
        txtPlaying2.setSelected(true);
        // The bar starts hidden; onResume shows it only if the player is currently playing.
        linPlaying.setVisibility(View.GONE);

    }

    /**
     * Runs once, from the first layout pass, and only when the ad flags in onCreate allowed the
     * AdView to be created.
     */
    private void loadBanner() {
        adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
        AdSize adSize = getAdSize();


        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


    }

    /**
     * Converts the container width from pixels to dp, e.g. 1080 px at density 2.75 gives 392. A
     * width of 0 falls back to the screen width, and any exception falls back to a full-width
     * inline adaptive size.
     */
    private AdSize getAdSize() {
        try {
            // Determine the screen width (less decorations) to use for the ad width.

            float adWidthPixels, density, screenWidthPixels;
            // API 30 and later read the current window bounds; older versions use the display
            // metrics, which that API replaces.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                screenWidthPixels = getWindowManager().getCurrentWindowMetrics().getBounds().width();
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                screenWidthPixels = displayMetrics.widthPixels;
            }
            adWidthPixels = adContainerView.getWidth();
            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0) {
                adWidthPixels = screenWidthPixels;

            }

            density = getResources().getDisplayMetrics().density;
            int adWidth = (int) (adWidthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } catch (Exception e) {
            return AdSize.getInlineAdaptiveBannerAdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            super.onActivityResult(requestCode, resultCode, data);
            // Only returns from PlayerActivity (request 100) trigger preloading. This check uses
            // the "INAPPVIP" preference and two of the Constants flags, and it applies the same
            // even countAd rule as onCreate.
            if ((requestCode == 100)) {
                if (!getPurchaseVip()) {
                    if (Constants.coban == 0 && Constants.caocap == 0) {
                        if (MyApplication.countAd % 2 == 0) {
                            startShowAd();
                        }

                    }
                }

            }
        } catch (Exception e) {
            // Any exception in result handling is logged and swallowed, so returning to this
            // screen never crashes here.
            Log.i("err", "NOT FOOUND");
        }

    }

    /**
     * Copies the tapped item into fields, because the ad-dismiss callback runs later and needs
     * them to build the PlayerActivity intent for type 1.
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

            // Every tap advances the counter whose parity decides, in onActivityResult, whether
            // the next interstitial is preloaded.
            MyApplication.countAd++;

            type = 1;
            // With an ad ready, navigation is deferred to onAdDismissedFullScreenContent;
            // otherwise the player opens at once.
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

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // adView is null when the ad flags blocked ads in onCreate, hence the checks here and in
        // onDestroy and onResume.
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Called before the activity is destroyed.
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
        // Resume the AdView.
        if (adView != null) {
            adView.resume();
        }

        try {
            // Registers this screen's name with the player before the bar is refreshed.
            MediaPlayerAdapter.setClassName("Played_Fragment");
            boolean status = false;
            // With no player, status stays false and the bar is hidden.
            if (MediaPlayerAdapter.mMediaPlayer != null) status = MediaPlayerAdapter.mMediaPlayer.isPlaying();
            if (status) {
                linPlaying.setVisibility(View.VISIBLE);
                txtPlaying.setText(MediaPlayerAdapter.getDataTitle());
                txtPlaying2.setText(txtPlaying.getText().toString());
                btnPlaying.setImageResource(R.mipmap.discplay);
                animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.disc2);
                btnPlaying.startAnimation(animation);
                // "ON" means the icon link is a URL loaded through Picasso with the disc image as
                // placeholder and error image; any other value treats it as a local file path.
                if (MediaPlayerAdapter.getDataOnOff().equals("ON")) {
                    try {
                        Picasso.get().load(MediaPlayerAdapter.getIconLink())
                                .placeholder(R.mipmap.discplay)
                                .error(R.mipmap.discplay)
                                .into(btnPlaying);
                    } catch (Exception e) {
                    }
                } else {
                    // A missing file has length 0, so it falls back to the disc image along with
                    // any file of 200 bytes or less.
                    if ((new File(MediaPlayerAdapter.getIconLink())).length() > 200) {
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

            // The listener is reinstalled on every resume. It reads the current data link at tap
            // time to choose the destination.
            linPlaying.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(MediaPlayerAdapter.getDataLink());
                    // An existing local file over 100 bytes sets type 3 and "OFFAGAIN"; anything
                    // else sets type 2 and "AGAIN".
                    if (file.exists() && file.length() > 100) {
                        if (nextPrev) {
                            nextPrev = false;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    nextPrev = true;
                                }

                            }, 1000);
                            // Counts this tap the same way onItemClick does before either showing
                            // the ad or opening the player.
                            MyApplication.countAd++;

                            type = 3;
                            if (interstitialAd != null) {
                                interstitialAd.show(Played_Fragment.this);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                                intent.putExtra("Check", "OFFAGAIN");
                                startActivityForResult(intent, 100);

                            }
                        }
                    } else {
                        if (nextPrev) {
                            nextPrev = false;
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    nextPrev = true;
                                }

                            }, 1000);
                            // Same counting and ad-or-direct choice as the branch above, with type
                            // 2 so the dismiss callback sends "AGAIN".
                            MyApplication.countAd++;
                            type = 2;
                            if (interstitialAd != null) {
                                interstitialAd.show(Played_Fragment.this);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                                intent.putExtra("Check", "AGAIN");
                                startActivityForResult(intent, 100);

                            }
                        }
                    }
                }
            });

        } catch (Exception e) {

        }
    }

    private SharedPreferences getPreferenceObject() {
        return getSharedPreferences("MyPref", MODE_PRIVATE);
    }

    /**
     * The VIP purchase flag is read from the "MyPref" file, not Contants.PREF_NAME, and defaults
     * to false when absent.
     */
    private boolean getPurchaseVip() {
        return getPreferenceObject().getBoolean("INAPPVIP", false);
    }

    /**
     * Runnable that runs on the executor thread. It fills arrayList, then always posts the grid
     * setup to the main thread whether or not the fetch succeeded.
     */
    class ImageLoadMore implements Runnable {
        public String url;

        public ImageLoadMore(String url) {
            this.url = url;
        }

        public void run() {
            try {
                HttpGet httpRequest = new HttpGet(url);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpRequest);

                // Any status other than 200 leaves arrayList empty, and the grid is still
                // installed with no items.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    String strResult = EntityUtils.toString(response.getEntity());
                    JSONObject result = new JSONObject(strResult);
                    // Each entry needs the keys id, name, icon, time (an integer), genre, intro,
                    // views and liked. A missing key throws JSONException and ends the loop, and
                    // items added before it are kept.
                    JSONArray jArray = result.getJSONArray("items");
                    for (int i = 0; i < jArray.length(); ++i) {
                        JSONObject jObject = jArray.getJSONObject(i);
                        arrayList.add(
                                new Item(
                                        jObject.getString("id").trim(),
                                        jObject.getString("name").trim(),
                                        (Contants.pathThumb + jObject.getString("icon").trim()),
                                        getDurationString(jObject.getInt("time")), // Time of duration
                                        jObject.getString("genre").trim(),
                                        jObject.getString("intro").trim(), // Intro
                                        jObject.getString("views").trim(),
                                        jObject.getString("liked").trim()
                                )
                        );
                    }
                }
                // Releases the client's connections once the response body has been read.
                httpClient.getConnectionManager().shutdown();
            } catch (ParseException | IOException | JSONException e) {
                e.printStackTrace();
            }
            // Views may only be touched on the main thread, so the adapter, the layout manager and
            // hiding the loading view are posted to the main looper. This runs after errors too,
            // so the spinner always disappears.
            new Handler(Looper.getMainLooper()).post(
                    () -> {
                        PageAdapter pageAdapter = new PageAdapter(getApplicationContext(), arrayList, itemListener);
                        recyclerView.setAdapter(pageAdapter);
                        // Two spans in vertical orientation give the two-column grid.
                        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2, RecyclerView.VERTICAL, false);
                        recyclerView.setLayoutManager(mLayoutManager);
                        loadingData.setVisibility(View.GONE);
                    }
            );

            // The pool exists only for this one task, so it is shut down as soon as the task has
            // posted its result.
            executorService.shutdown();
        }
    }
}
