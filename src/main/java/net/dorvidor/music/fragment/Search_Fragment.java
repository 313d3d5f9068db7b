/*
 * Shows a searchable list of tracks fetched as JSON from a web service, mixes ad rows into it, and
 * opens PlayerActivity for the chosen track, sometimes after an interstitial ad. onCreate wires
 * the views and starts a first JSONAsyncTask load whose URL carries the device language, the
 * current hour and the value from getLoveTyle; pressing Enter in the search box runs
 * setInputSearch, which starts a keyword search instead. Each task parses rows off the main
 * thread, and its onPostExecute swaps them into a new AdapterSearch and installs the item click
 * handler. Clicks set type to 1, 2 or 3 and then either show a loaded interstitial, whose
 * dismissal callback opens the player for that type, or open the player directly. onResume reads
 * MediaPlayerAdapter state to show or hide the now-playing bar.
 */
package net.dorvidor.music.fragment;

import static net.dorvidor.mediaplayer.MediaPlayerAdapter.getDataTitle;
import static net.dorvidor.mediaplayer.MediaPlayerAdapter.mMediaPlayer;
import static net.dorvidor.mediaplayer.MediaPlayerAdapter.setClassName;
import static net.dorvidor.mediaplayer.MediaPlayerAdapter.setDataTitle;
import static net.dorvidor.mediaplayer.MediaPlayerAdapter.setPagePlay;
import static net.dorvidor.mediaplayer.MediaPlayerAdapter.setPlayType;
import static net.dorvidor.music.Constants.caocap;
import static net.dorvidor.music.Constants.coban;
import static net.dorvidor.music.Constants.vip;
import static net.dorvidor.music.MyApplication.countAd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.music.AdapterSearch;
import net.dorvidor.music.Contants;
import net.dorvidor.music.PlayerActivity;
import net.dorvidor.music.R;
import net.dorvidor.music.UnicodeString;
import net.dorvidor.music.model.ViewAds;
import net.dorvidor.music.model.ViewBody;
import net.dorvidor.music.utils.CheckNetworkConnection;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search_Fragment extends Activity {

    /**
     * Name of the private preferences file; getLoveTyle reads integer counters stored in it under
     * the keys "1", "2", "3", "4", "7" and "8".
     */
    public static final String PRE_TYPE = "TypePre";
    public static RelativeLayout linPlaying;
    public static ImageView btnPlaying;
    public static TextView txtPlaying, txtPlaying2;
    public static Animation animation;
    /**
     * URL-encoded keyword of the last search request; onCreate resets it to an empty string.
     */
    public static String keyString;
    /**
     * Replaced by the task's own row list after each successful load, and cleared and set to null
     * in onDestroy.
     */
    public ArrayList<Object> mListSearch;
    private AdView adView;
    private RelativeLayout adContainerView;
    public View ftView;
    public View ftViewEnd;
    public boolean isLoading = false;
    AdapterSearch adapterSearch;
    private ListView mListView;
    private JSONAsyncTask task;
    private AutoCompleteTextView inputSearch;
    Button btnClear;
    /**
     * Click gate: a click sets it false and a Handler sets it back to true 1000 ms later, so a
     * second tap within that second is ignored.
     */
    private Boolean nextPrev = true;
    Boolean isKeySearch = false;
    ProgressBar progress;
    String lang = "en";
    TextView txtNodata, txtError;
    /**
     * Details of the selected track; these defaults stay in place until a list item is clicked,
     * and the ad dismissal callback reads them when type is 1.
     */
    String idE = "0";
    String views = "0";
    String title = "Relaxing music for sleeping";
    String intro = "Relaxing music, Sleeping music";
    String icon = "http://www.audio-catalog.example/data/upload/playlist/thumb/sleeping-piano-flower.jpg";
    String playTime = "0";
    String liked = "0";
    String genre = "Relaxing music";
    SharedPreferences TypeSave;
    /**
     * Records whether showing the interstitial paused the player, so dismissal resumes playback
     * only in that case.
     */
    boolean checkPlaying = false;
    /**
     * Chooses what the ad dismissal callback launches: 1 opens the player with the clicked track's
     * details, 2 sends "AGAIN", 3 sends "OFFAGAIN", and 0 opens nothing.
     */
    int type = 0;
    /**
     * Non-null only between a successful load and the dismissal or failed show of that ad.
     */
    private InterstitialAd interstitialAd;
    /**
     * Lets the global layout listener load the banner once, on the first pass, when the container
     * already has a width.
     */
    private boolean initialLayoutComplete = false;

    /**
     * Splits a count of seconds into hours, minutes and seconds; 3725 gives 1 h, 2 min, 5 s and
     * returns "01:02:05", while 125 has no hours and returns "02:05".
     */
    private String getDurationString(int seconds) {

        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        if (hours > 0)
            return twoDigitString(hours) + ":" + twoDigitString(minutes) + ":"
                    + twoDigitString(seconds);
        else
            return twoDigitString(minutes) + ":" + twoDigitString(seconds);
    }

    /**
     * Pads values 0 to 9 with a leading zero, so 7 gives "07" and 0 gives "00"; larger values pass
     * through as they are, so 42 gives "42" and 100 hours give "100".
     */
    private String twoDigitString(int number) {

        if (number == 0)
            return "00";
        else if (number / 10 == 0)
            return "0" + number;
        else
            return String.valueOf(number);
    }

    /**
     * Only requests an interstitial and attaches its callbacks; the ad is shown by the click
     * handlers, which call show whenever this field is non-null.
     */
    public void loadAd() {
        AdRequest adRequestInt = new AdRequest.Builder().build();

        InterstitialAd.load(this, getResources().getString(R.string.ad_unit_id_show), adRequestInt, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd1) {
                interstitialAd = interstitialAd1;

                // The callbacks below run on the activity; they pause playback while the ad is up
                // and launch the player once it closes.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        interstitialAd = null;
                        // Resumes only when onAdShowedFullScreenContent paused the player, so
                        // playback the user had stopped stays stopped.
                        if (mMediaPlayer != null) {
                            if (checkPlaying) {
                                mMediaPlayer.start();
                                checkPlaying = false;
                            }
                        }
                        // Rebuilds the same intent as the direct path in the item click handler,
                        // using the fields that handler stored before showing the ad.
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
                            setPlayType("PLAYON");
                            setPagePlay("LISTTOP");
                            setDataTitle(title);
                            startActivityForResult(intent, 100);
                        }
                        if (type == 2) {
                            Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                            intent.putExtra("Check", "AGAIN");
                            startActivityForResult(intent, 100);
                        }
                        // Reopens the player for a local file, matching the type 3 branch of the
                        // now-playing bar click.
                        if (type == 3) {
                            Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                            intent.putExtra("Check", "OFFAGAIN");
                            startActivityForResult(intent, 100);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        interstitialAd = null;
                        // A failed show is handled like a dismissal, so the user still reaches the
                        // player for the pending type.
                        onAdDismissedFullScreenContent();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        if (mMediaPlayer != null) {
                            // Remembers whether the ad interrupted playback, so dismissal knows
                            // whether to restart it.
                            if (mMediaPlayer.isPlaying()) {
                                mMediaPlayer.pause();
                                checkPlaying = true;
                            } else
                                checkPlaying = false;
                        }
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Leaves the field null; the next startShowAd call, from onCreate or
                // onActivityResult, tries again.
                interstitialAd = null;
            }
        });
    }

    /**
     * Starts a load only when no ad is held; it never shows an ad itself.
     */
    private void startShowAd() {
        if (interstitialAd == null) {
            loadAd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_list);
        // Only warns with a toast; the first request below is still sent without a connection.
        checkInternet();

        // Registers this screen's name with MediaPlayerAdapter; onResume and onActivityResult
        // repeat this after returning from other screens.
        setClassName("Search_Fragment");

        // Language code of the default locale, such as "en", added to every request URL.
        lang = Locale.getDefault().getLanguage();
        TypeSave = getSharedPreferences(PRE_TYPE, Context.MODE_PRIVATE);
        linPlaying = findViewById(R.id.rlPlaying);
        btnPlaying = findViewById(R.id.btnPlaying);
        txtPlaying = findViewById(R.id.txtPlaying);
        txtPlaying2 = findViewById(R.id.txtPlaying2);
        txtPlaying.setSelected(true);
        txtPlaying2.setSelected(true);
        isKeySearch = false;
        nextPrev = true;
        txtNodata = findViewById(R.id.txtNodata);
        progress = findViewById(R.id.progressbar_loading);
        mListView = findViewById(android.R.id.list);
        mListSearch = new ArrayList<>();

        // Ads are set up only when vip, coban and caocap are all 0; the interstitial is preloaded
        // only when countAd is even, so a countAd of 4 loads one and 5 does not.
        if (vip == 0 && coban == 0 && caocap == 0) {
            if ((countAd % 2) == 0) {
                startShowAd();
            }
            adContainerView =  findViewById(R.id.homeAds);
            adView = new AdView(this);
            adContainerView.addView(adView);
            // The banner waits for a layout pass so getAdSize can read the container's real width
            // instead of 0.
            adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (!initialLayoutComplete) {
                    initialLayoutComplete = true;
                    loadBanner();
                }
            });
        }

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Calendar cal = Calendar.getInstance();
        // Hour of day from 0 to 23, taken once here; the retry listener below reuses this value
        // even if the hour has changed since.
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Footer views are inflated once and then added and removed as loads finish; the code
        // removes ftViewEnd before every add so the list holds at most one copy.
        ftView = li.inflate(R.layout.footer_view, null, false);
        ftViewEnd = li.inflate(R.layout.footer_view_error, null, false);

        txtError = findViewById(R.id.textError);

        System.out.println("langs: " + lang);
        // Retry repeats the initial load URL, not the last keyword search.
        txtError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task = new JSONAsyncTask();
                task.execute("http://www.audio-catalog.example/jsondatav2/search/?key=android&ac=load&lang=" + lang + "&time=" + hours + "&played=" + getLoveTyle());
            }
        });


        task = new JSONAsyncTask();
        task.execute("http://www.audio-catalog.example/jsondatav2/search/?key=android&ac=load&lang=" + lang + "&time=" + hours + "&played=" + getLoveTyle());

        //Search filter
        keyString = "";
        inputSearch = findViewById(R.id.inputSearch);
        btnClear = findViewById(R.id.btnClear);
        btnClear.setVisibility(View.GONE);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputSearch.setText("");
            }
        });
        inputSearch.setSelected(false);
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Searches only on the key-down half of Enter, so one press sends one request;
                // returning false leaves the key to its default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    setInputSearch();
                }
                return false;
            }
        });
        inputSearch.setOnFocusChangeListener(new AutoCompleteTextView.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus wipes any existing text, so each new search starts from an empty
                // box.
                if (hasFocus) {
                    if (inputSearch.getText().length() > 0) {
                        inputSearch.setText("");
                    }
                }
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the box holds text.
                if (s.toString().length() > 0) {
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    btnClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    } //OnCreate

    /**
     * Called once from the layout listener; adView must already be inside adContainerView so
     * getAdSize can measure it.
     */
    private void loadBanner() {
        adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Converts the container width from pixels to dp for an anchored adaptive banner; 1080 px at
     * density 2.625 gives 411 dp. Any exception falls back to an inline full-width adaptive size.
     */
    private AdSize getAdSize() {
        try {
            // Determine the screen width (less decorations) to use for the ad width.
            int screenWidth ;
            // WindowMetrics is available from API 30; older devices read DisplayMetrics from the
            // default display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = this.getWindowManager().getCurrentWindowMetrics();
                Rect bounds = windowMetrics.getBounds();
                screenWidth = bounds.width();
            } else {
                DisplayMetrics display = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(display);
                screenWidth = display.widthPixels;
            }

            float adWidthPixels = adContainerView.getWidth();

            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0)
                adWidthPixels = screenWidth;

            float density = getResources().getDisplayMetrics().density;
            int adWidth = (int) (adWidthPixels / density);

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } catch (Exception e) {
            return AdSize.getInlineAdaptiveBannerAdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
        }
    }

    /**
     * Builds a search URL from the box text: after the UnicodeString steps, spaces become '+' and
     * URLEncoder then encodes those as "%2B", so if the UnicodeString steps leave "piano rain"
     * unchanged, the keyword sent is "piano%2Brain".
     */
    public void setInputSearch() {
        try {
            // Closes the suggestion list and the soft keyboard before the request so the results
            // list is not covered.
            inputSearch.dismissDropDown();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            String str = inputSearch.getText().toString();
            UnicodeString unicode = new UnicodeString();
            str = unicode.ConvertString(str.toString());
            str = unicode.trim(str);
            str = unicode.trimC(str);
            str = str.replace(" ", "+");
            // Empties the current rows and notifies the adapter so old results disappear while the
            // new request runs.
            if (mListSearch != null && mListSearch.size() > 0) {
                mListSearch.clear();
            }
            isKeySearch = true;

            if (adapterSearch != null) {
                adapterSearch.notifyDataSetChanged();
            }
            task = new JSONAsyncTask();
            String result = URLEncoder.encode(str, "UTF-8");
            Log.d("Tag", "result = " + result);
            keyString = result;
            task.execute("http://www.audio-catalog.example/jsondatav2/search/?key=android&ac=search&keyword=" + keyString + "&lang=" + lang);
        } catch (Exception e) {
            txtError.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            mListView.removeFooterView(ftViewEnd);
        }
    }

    public void onPause() {
        super.onPause();
        // adView exists only when ads were enabled in onCreate, so the null check covers the
        // ad-free case.
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Refreshes the now-playing bar on every return to this screen; the bar shows only when the
     * shared player exists and is playing.
     */
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        MediaPlayerAdapter.setClassName("Search_Fragment");
        boolean check = false;
        if (mMediaPlayer != null) {
            check = mMediaPlayer.isPlaying();
        }

        if (check) {
            // Removing first keeps the footer from being added twice across repeated resumes.
            mListView.removeFooterView(ftViewEnd);
            mListView.addFooterView(ftViewEnd);

            linPlaying.setVisibility(View.VISIBLE);

            txtPlaying.setText(getDataTitle());
            txtPlaying2.setText(txtPlaying.getText().toString());

            btnPlaying.setImageResource(R.mipmap.discplay);
            animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.disc2);
            btnPlaying.startAnimation(animation);
            // "ON" means the icon link is a URL loaded with Picasso; otherwise it is a file path,
            // and a file of 200 bytes or less, including a missing one whose length is 0, falls
            // back to the default disc image.
            if (MediaPlayerAdapter.getDataOnOff().equals("ON")) {
                try {
                    Picasso.get()
                            .load(MediaPlayerAdapter.getIconLink())
                            .placeholder(R.mipmap.discplay)
                            .error(R.mipmap.discplay)
                            .into(btnPlaying);
                } catch (Exception e) {
                }
            } else {
                File file = new File(MediaPlayerAdapter.getIconLink());
                if (file.length() > 200) {
                    Bitmap bitmap = BitmapFactory.decodeFile(MediaPlayerAdapter.getIconLink());
                    btnPlaying.setImageBitmap(bitmap);
                } else
                    btnPlaying.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.discplay));
            }
        } else {
            mListView.removeFooterView(ftViewEnd);
            linPlaying.setVisibility(View.GONE);
            btnPlaying.setImageResource(R.mipmap.discplay);
            btnPlaying.clearAnimation();
        }

        // Reassigned on each resume; it picks the player mode from whether the current data link
        // is a local file larger than 100 bytes.
        linPlaying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String data = MediaPlayerAdapter.getDataLink();
                File file = new File(data);
                // A real local file leads to type 3 and "OFFAGAIN", anything else to type 2 and
                // "AGAIN".
                if (file.exists() && file.length() > 100) {
                    if (nextPrev) {
                        nextPrev = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nextPrev = true;
                            }
                        }, 1000);

                        // Each launch counts toward countAd, and its parity decides whether
                        // onActivityResult preloads the next interstitial.
                        countAd++;

                        type = 3;
                        if (interstitialAd != null) {
                            interstitialAd.show(Search_Fragment.this);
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
                            @Override
                            public void run() {
                                nextPrev = true;
                            }
                        }, 1000);

                        countAd++;
                        type = 2;
                        if (interstitialAd != null) {
                            interstitialAd.show(Search_Fragment.this);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                            intent.putExtra("Check", "AGAIN");
                            startActivityForResult(intent, 100);
                        }
                    }
                }
            }
        });
    }

    /**
     * On returning from the player with request code 100, re-registers this screen and preloads an
     * ad when ads are enabled and countAd is even; for example, a count of 1 before a click
     * becomes 2 and triggers a preload on return.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            setClassName("Search_Fragment");

            if (vip == 0 && coban == 0 && caocap == 0 && (countAd % 2) == 0) {
                startShowAd();
            }
        }
    }

    private void checkInternet() {
        if (!CheckNetworkConnection.isConnectionAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the key with the largest stored count among 1, 2, 3, 4, 7 and 8. Strict comparisons
     * keep the earlier key on ties, and all-zero counts return 1; with 1=3, 2=5 and 7=5 the result
     * is 2, because 5 is not less than 5.
     */
    private int getLoveTyle() {
        int value1 = TypeSave.getInt("1", 0);
        int value2 = TypeSave.getInt("2", 0);
        int value3 = TypeSave.getInt("3", 0);
        int value4 = TypeSave.getInt("4", 0);
        int value7 = TypeSave.getInt("7", 0);
        int value8 = TypeSave.getInt("8", 0);
        int result = 1;

        if (value1 < value2) {
            value1 = value2;
            result = 2;
        }

        if (value1 < value3) {
            value1 = value3;
            result = 3;
        }

        if (value1 < value4) {
            value1 = value4;
            result = 4;
        }

        if (value1 < value7) {
            value1 = value7;
            result = 7;
        }

        if (value1 < value8) {
            value1 = value8;
            result = 8;
        }

        System.out.println("onReceiveValue24: " + result);
        return result;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Cancelling the pending task makes AsyncTask skip onPostExecute, which would otherwise
        // touch this activity's views after destruction.
        if (task != null) {
            task.cancel(true);
        }

        // The list is set to null here, so a later code path that reads it must check for null
        // first.
        if (mListSearch != null) {
            mListSearch.clear();
            mListSearch = null;
        }

        super.onDestroy();
    }

    /**
     * Returns the item count when items were parsed, 0 for a "nodata" body or an empty items
     * array, and -1 for a non-200 status or an IO, parse or JSON failure.
     */
    class JSONAsyncTask extends AsyncTask<String, Void, Integer> {
        // This task's own rows, handed to the list on the main thread in onPostExecute.
        private ArrayList<Object> rows;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the request: it clears old messages and the footer
            // and shows the progress bar.
            txtError.setVisibility(View.GONE);
            mListView.removeFooterView(ftViewEnd);
            txtNodata.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... params) {

            try {
                System.out.println("HttpGet: " + params[0]);
                HttpGet httpGet = new HttpGet(params[0]);

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpGet);
                JSONArray jsonArray;
                // Only a 200 response body is parsed; any other status falls through to return -1.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String server_response = EntityUtils.toString(response.getEntity());
                    httpClient.getConnectionManager().shutdown();

                    // The server signals an empty result with this literal body instead of JSON.
                    if (server_response.equals("nodata")) {
                        return 0;
                    }
                    JSONObject json = new JSONObject(server_response);
                    jsonArray = json.getJSONArray("items");

                    int pos;

                    // Picks 0 or 1 from the clock's parity, which shifts where the periodic ad
                    // rows fall.
                    int d = System.currentTimeMillis() % 2 == 0 ? 1 : 0;
                    rows = new ArrayList<Object>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject explrObj;

                        explrObj = jsonArray.getJSONObject(i);
                        ViewBody viewDatas = new ViewBody();
                        // With d = 0 the ad rows go before items 2, 9, 17 and 25; with d = 1 they
                        // go before items 2, 8, 16 and 24, so after the first ad, one appears
                        // every 8 items.
                        pos = (i + d) % 8;
                        // Insert an ad row before the third item and then periodically
                        if (i == 2 || (i > 5 && pos == 1)) {
                            rows.add(new ViewAds());
                        }

                        viewDatas.tvModelTag = explrObj.getString("id");
                        viewDatas.tvModelTitle = explrObj.getString("name");
                        // The time field is a number of seconds, formatted as mm:ss or hh:mm:ss.
                        viewDatas.tvModelTime = getDurationString(explrObj.getInt("time"));
                        // Icons are stored as names relative to Contants.pathThumb; trim removes
                        // stray whitespace before joining.
                        viewDatas.imgModelIcon = Contants.pathThumb + explrObj.getString("icon").trim();
                        viewDatas.tvModelVisit = explrObj.getString("views").trim();
                        viewDatas.tvModeGenre = explrObj.getString("genre");
                        viewDatas.tvModeIntro = explrObj.getString("intro");
                        viewDatas.tvModelLike = explrObj.getString("liked");
                        rows.add(viewDatas);
                    }

                    // Counts JSON items only, not the added ad rows, so an empty items array still
                    // lands in the no-data branch.
                    return jsonArray.length();
                }
                // Reached only for a non-200 status; the 200 path shut the connection down before
                // parsing.
                httpClient.getConnectionManager().shutdown();
            } catch (ParseException | IOException | JSONException e1) {
                e1.printStackTrace();
            }
            return -1;
        }

        /**
         * Runs on the main thread and branches on the code from doInBackground.
         */
        protected void onPostExecute(Integer result) {
            if (result > 0) {
                progress.setVisibility(View.GONE);
                txtError.setVisibility(View.GONE);
                txtNodata.setVisibility(View.GONE);
                // Each success builds a new adapter over this task's rows rather than updating the
                // old one.
                mListSearch = rows;
                adapterSearch = new AdapterSearch(getApplicationContext(), 0, mListSearch);
                mListView.setAdapter(adapterSearch);
                if (mListSearch != null && mListSearch.size() > 0) {
                    mListView.removeFooterView(ftViewEnd);
                    mListView.addFooterView(ftViewEnd);
                }
                mListView.setSelector(android.R.color.transparent);
                mListView.setDivider(null);
                isLoading = false;
                // The handler reads the clicked row's text and tag values, such as the id from
                // tvName's tag and the liked count from tvPlayTime's tag, and stores them in the
                // activity fields so the ad dismissal callback can reuse them.
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        try {
                            if (nextPrev) {
                                nextPrev = false;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextPrev = true;
                                    }
                                }, 1000);

                                TextView tvViews = view.findViewById(R.id.tvViews);
                                TextView tvName = view.findViewById(R.id.tvName);
                                TextView tvPlayTime = view.findViewById(R.id.tvPlayTime);
                                TextView tvGenre = view.findViewById(R.id.tvGenre);
                                ImageView imgIcon = view.findViewById(R.id.imgIcon);

                                idE = tvName.getTag().toString();
                                title = tvName.getText().toString();
                                intro = tvGenre.getTag().toString();
                                icon = imgIcon.getTag().toString();
                                playTime = tvPlayTime.getText().toString();
                                views = tvViews.getText().toString();
                                liked = tvPlayTime.getTag().toString();
                                genre = tvGenre.getText().toString();

                                // Counts this launch so onActivityResult can use the parity to
                                // decide on the next preload.
                                countAd++;

                                type = 1;
                                if (interstitialAd != null) {
                                    interstitialAd.show(Search_Fragment.this);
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
                                    setPlayType("PLAYON");
                                    setPagePlay("LISTTOP");
                                    setDataTitle(title);
                                    startActivityForResult(intent, 100);
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


            } else if (result == -1) {
                System.out.println("AdapterSearch: 4");
                txtError.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                mListView.removeFooterView(ftViewEnd);

                mListView.addFooterView(ftViewEnd);
                if (task != null) {
                    task.cancel(true);
                }

            } else {
                System.out.println("AdapterSearch: 6");
                txtNodata.setVisibility(View.VISIBLE);

                txtError.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                mListView.removeFooterView(ftViewEnd);

                mListView.addFooterView(ftViewEnd);
                mListView.removeFooterView(ftView);

                if (task != null) {
                    task.cancel(true);
                }

            }
        }
    }
}
