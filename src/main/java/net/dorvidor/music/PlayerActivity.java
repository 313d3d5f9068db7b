/*
 * Runs the full-screen player: onCreate reads the "Check" extra and picks one of four start modes
 * (AGAIN, OFFAGAIN, OFF, ONLIST), and onActivityResult repeats the OFF and ONLIST setups when a
 * playlist screen returns. Online lists are fetched by the MusicPlayer worker, which stores the
 * track list, file path and metadata in MediaPlayerAdapter and Contants statics. It then opens a
 * MediaBrowserConnection to MusicServicePlay, whose onChildrenLoaded queues the items and starts
 * playback. Offline lists come from the Playlist table through playSongOff. Download and ring
 * actions pass permission, folder and free-space checks, then showInterstitial routes on the
 * isBack and isRing flags either after an interstitial ad or right away. Most views sit in public
 * static fields shared with static helpers such as ViewON, ViewOFF and mUpdateTimeTask, and they
 * only hold views once onCreate has assigned them.
 */
package net.dorvidor.music;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorvidor.mediaplayer.MediaBrowserHelper;
import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.mediaplayer.MusicLibrary;
import net.dorvidor.mediaplayer.MusicServicePlay;
import net.dorvidor.music.mediacutter.AlowDialogClass;
import net.dorvidor.music.mediacutter.RingCatNhac;
import net.dorvidor.music.model.CatId;
import net.dorvidor.music.model.Image;
import net.dorvidor.music.model.Utility;
import net.dorvidor.playlist.CreateLabelClass;
import net.dorvidor.playlist.SqLiteQuerys;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The activity is itself the change listener of songProgressBar, so the three SeekBar callbacks
 * near the end of the class handle user seeking on the track bar. The sleep-timer dialog uses its
 * own anonymous listener.
 */
public class PlayerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so one sleep timer is shared by every instance of this screen. Saving a new time
     * always cancels the previous timer before a new one starts, so timers never stack.
     */
    private static CountDownTimer TimerCount;
    private String TAG = "PlayerActivity";
    /**
     * Static view references assigned in onCreate and used by the static ViewON and ViewOFF as
     * well as by callbacks on other threads. Before onCreate runs they are null, which is why
     * those static helpers catch exceptions.
     */
    public static ImageView imageView, imgBg, btnPlay, btnPrevious, btnNext, btnShuffle, btnTaiVe, btnRepeat;
    /**
     * Static copies of the current genre and intro text, filled from the intent or from a playlist
     * result; playSongList pushes them into MediaPlayerAdapter.
     */
    static String genres, intro;
    TextView txtViews, txtLikes, txtIntro, views2, likes2, genre;
    public static TextView songTitleLabel;
    public static TextView songCurrentDurationLabel;
    public static TextView songTotalDurationLabel;
    public static SeekBar songProgressBar;
    public static ProgressBar progress_bar;
    public static LinearLayout relViews;
    public static ImageView love2;
    /**
     * Repeat and shuffle are kept mutually exclusive by the two toggle handlers: switching one on
     * always switches the other off and resets its icon.
     */
    public static boolean isRepeat = false;
    public static boolean isShuffle = false;
    /**
     * Minutes for the sleep timer, read from the "valueMinute" preference each time the timer
     * dialog opens; the dialog's seek bar limits it to 0 to 360.
     */
    private static int phut;
    /**
     * isDownload blocks a second download tap while one is pending. It becomes true only when a
     * download passes every check and is sent to showInterstitial, and every onActivityResult call
     * sets it back to false.
     */
    public static Boolean playAgain = false, isDownload = false;
    /**
     * Cleared on a next or previous tap and set back to true by the same 2000 ms handler that
     * re-enables those buttons.
     */
    Boolean isLoadPlay = false;
    /**
     * Link of the current track, copied from MediaPlayerAdapter.getDataLink just before the ring
     * flow so the routing code can pass it as the "Url" extra.
     */
    private String file_url = "";
    private boolean isBack = true;// true when leaving this screen back to the caller
    /**
     * Consulted only when isBack is false: true sends the routing to RingCatNhac, false sends it
     * to TaiAudio.
     */
    boolean isRing = false;
    public String playtime, linkMp3, title = "Relaxing Music";
    public static String titleName;
    private SqLiteQuerys dataHelper = null;
    /**
     * Four candidate folders: the "10" paths hang off the external storage root, the "11" paths
     * off the public Music directory. Every caller picks the "11" form on API 30 and up and the
     * "10" form below.
     */
    String dirAndroid10 = Environment.getExternalStorageDirectory().getAbsolutePath() + Contants.musicFolder;
    String dirAndroid11 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + Contants.musicFolder;
    String dirNhacChuong10 = Environment.getExternalStorageDirectory().getAbsolutePath() + Contants.ringFolder;
    String dirNhacChuong11 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + Contants.ringFolder;
    private static ImageView btnShare;
    private Button closeBtn;
    private Button closeLuu;
    public LinearLayout linPlaylist;
    /**
     * Raw "Views" and "Liked" strings from the starting intent or from a playlist result, shown as
     * given and copied into MediaPlayerAdapter.
     */
    String view, likes;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    public static String mediaId;
    /**
     * 0 means a like may still be sent for the current track. LikeView sets it to 1 only after a
     * 200 reply, and a new online playlist result resets it to 0.
     */
    int likeCount = 0;
    /**
     * Written only by MediaBrowserListener.onPlaybackStateChanged; the play button, the ring flow
     * and showInterstitial read it to decide whether to pause or resume.
     */
    public boolean mIsPlaying;
    /**
     * Replaced whenever a new track list is loaded; most load paths call onStop on the old helper
     * first, and onDestroy stops the last one.
     */
    private MediaBrowserHelper mMediaBrowserHelper;

    /**
     * Returns true while a network is connected or still connecting; with no active network
     * getActiveNetworkInfo gives null and the method returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Assigned only on the ad-supported path in onCreate; getAdSize reads its laid-out width.
     */
    private RelativeLayout adContainerView;
    /**
     * Holds a loaded interstitial or null. It goes back to null after the ad is dismissed, fails
     * to show or fails to load, so showInterstitial never shows the same ad twice.
     */
    private InterstitialAd interstitialAd;

    /**
     * Starts an asynchronous interstitial load and does not show anything. On success it keeps the
     * ad and attaches full-screen callbacks that pause playback while the ad is up and resume it
     * afterwards. The ad is shown later by showInterstitial when a download or ring action is
     * chosen.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getResources().getString(R.string.ad_unit_id_show), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i(TAG, "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                if (mMediaBrowserHelper != null) {
                                    if (isplay) {
                                        mMediaBrowserHelper.getTransportControls().play();
                                    }
                                }
                                // Called when fullscreen content is dismissed.
                                Log.d("TAG", "The ad was shown dismissed.");
                                // Cleared so that the next showInterstitial call takes the direct
                                // path instead of trying to show an ad that is already spent.
                                interstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                                // isBack true returns result code 111 to the caller and closes the
                                // screen; onCreate and onBackPressed set it to true, and the
                                // download and ring actions set it to false before showing the ad.
                                if (isBack) {
                                    Intent intent = new Intent();
                                    setResult(111, intent);
                                    finish();
                                } else {
                                    // The ring route opens RingCatNhac with request code 1220, and
                                    // onActivityResult resumes playback when that code comes back;
                                    // the other route opens TaiAudio with code 109 and the current
                                    // title, intro, genre and play time.
                                    if (isRing) {
                                        Intent intent = new Intent(getApplicationContext(), RingCatNhac.class);
                                        intent.putExtra("Title", songTitleLabel.getText().toString());
                                        intent.putExtra("Url", file_url);
                                        startActivityForResult(intent, 1220);
                                    } else {
                                        Intent intent = new Intent(getApplicationContext(), TaiAudio.class);
                                        intent.putExtra("Title",  songTitleLabel.getText().toString());
                                        intent.putExtra("Intro", txtIntro.getText());
                                        intent.putExtra("Genre", genre.getText());
                                        intent.putExtra("PlayTime", playtime);
                                        startActivityForResult(intent, 109);
                                    }
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                interstitialAd = null;
                                Log.d("TAG", "The ad failed to show.");
                                // With no ad left, this takes the routing that a dismissed ad takes.
                                showInterstitial();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d("TAG", "The ad was shown ok.");
                                if (mMediaBrowserHelper != null) {
                                    if (isplay) {
                                        mMediaBrowserHelper.getTransportControls().pause();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(TAG, "Noload: " + loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });
    }
    /**
     * Starts a load only when no ad is held; onCreate calls it on even MyApplication.countAd
     * values on the ad-supported path.
     */
    private void startShowAd() {
        if (interstitialAd == null) {
            loadAd();
        }
    }

    /**
     * Snapshot of whether music was playing when the ad was shown, read by the ad callbacks to
     * pause on show and resume on dismiss.
     */
    boolean isplay = false;
    /**
     * Callers set isBack, isRing and isDownload before calling this. Both outcomes end on the same
     * screen: with an ad the dismiss callback routes, without one the else branch routes at once.
     */
    private void showInterstitial() {
        // Show the ad if it's ready, otherwise continue right away.
        if (interstitialAd != null) {
            // The ad callbacks read isplay to decide whether to pause playback when the ad shows
            // and resume it when the ad is dismissed. It is set only when a browser helper exists
            // and mIsPlaying is true. It is cleared first, so each show starts from false.
            isplay = false;
            if (mMediaBrowserHelper != null) {
                if (mIsPlaying) {
                    isplay = true;
                }
            }
            interstitialAd.show(this);

        } else {
            // Same three-way routing as onAdDismissedFullScreenContent: finish with result 111,
            // open RingCatNhac with code 1220, or open TaiAudio with code 109.
            if (isBack) {
                Intent intent = new Intent();
                setResult(111, intent);
                finish();
            } else {
                if (isRing) {
                    Intent intent = new Intent(getApplicationContext(), RingCatNhac.class);
                    intent.putExtra("Title", songTitleLabel.getText().toString());
                    intent.putExtra("Url", file_url);
                    startActivityForResult(intent, 1220);
                } else {
                    Intent intent = new Intent(getApplicationContext(), TaiAudio.class);
                    intent.putExtra("Title",  songTitleLabel.getText().toString());
                    intent.putExtra("Intro", txtIntro.getText());
                    intent.putExtra("Genre", genre.getText());
                    intent.putExtra("PlayTime", playtime);
                    startActivityForResult(intent, 109);
                }
            }
        }
    }


    /**
     * Created only on the ad-supported path in onCreate and null otherwise, so onPause, onResume
     * and onDestroy all check it before use.
     */
    private AdView adView;
    /**
     * The global layout listener fires on every layout pass; this flag limits loadBanner to the
     * first pass, when the container first has a real width.
     */
    private boolean initialLayoutComplete = false;
    /**
     * Has to run after layout because getAdSize reads the container width, and the ad size is set
     * on the view before the request is sent.
     */
    private void loadBanner() {
        adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Converts the available width from pixels to density-independent units for an anchored
     * adaptive banner. For example, a 1080 px container on a 2.75 density screen gives (int)(1080
     * / 2.75) = 392. Any exception falls back to a full-width inline adaptive size with automatic
     * height.
     */
    private AdSize getAdSize() {
        try {
            // Determine the screen width (less decorations) to use for the ad width.
            int width;
            // API 30 and up read the current window bounds; older versions read the default
            // display metrics, since WindowMetrics does not exist there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics win = getWindowManager().getCurrentWindowMetrics();
                Rect bounds = win.getBounds();
                width = bounds.width();
            } else {
                DisplayMetrics outMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                width = outMetrics.widthPixels;
            }


            float widthPixels = width;
            // If the ad hasn't been laid out, default to the full screen width.
            if (adContainerView.getWidth() != 0) {
                widthPixels = this.adContainerView.getWidth();
            }
            // Determine the adaptive ad size
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    this, (int) (widthPixels / getResources().getDisplayMetrics().density));
        } catch (Exception e) {
            return AdSize.getInlineAdaptiveBannerAdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
        }
    }

    /**
     * Short toast through the application context, used for the brief status messages on this
     * screen.
     */
    void Showtoast(String output) {
        Toast.makeText(getApplicationContext(),output, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_music);

        // The navigation bar color API exists from API 21 on, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
        }
        System.out.println("CHEKS 11: 9999");
        isBack = true;
        isRing = false;
        // Only when Constants.vip, Constants.coban and Constants.caocap are all 0 are the
        // interstitial preload and the banner view set up; otherwise adView and adContainerView
        // stay null.
        if(Constants.vip == 0 && Constants.coban == 0 && Constants.caocap == 0) {
            System.out.println("CHEKS 11: "+MyApplication.countAd);
            // The interstitial is preloaded only on even counts: a countAd of 4 starts a load, 5
            // does not. Nothing here changes countAd.
            if(MyApplication.countAd % 2 == 0) {
                startShowAd();
            }
            adContainerView = findViewById(R.id.playerOn);
            adView = new AdView(this);
            adContainerView.addView(adView);

            // Defers loadBanner until the container has been laid out, because getAdSize needs its
            // measured width.
            adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    () -> {
                        if (!initialLayoutComplete) {
                            initialLayoutComplete = true;

                            // Load an ad into the AdMob banner view.
                            loadBanner();
                        }
                    });
        }


        // Cleared before any ad can be shown so the ad callbacks never act on a stale playback
        // snapshot.
        isplay = false;
        views2 = findViewById(R.id.views);
        likes2 = findViewById(R.id.liked);
        love2 = findViewById(R.id.love);
        songTitleLabel = findViewById(R.id.songTitle);
        songTitleLabel.setSelected(true);
        isLoadPlay = false;

        progress_bar = findViewById(R.id.progressbar_loading);
        // Hidden at start; next, previous and seeking show it, and onProgressChanged hides it
        // again after two progress updates that do not come from touch.
        progress_bar.setVisibility(View.GONE);

        // One shared listener serves the five transport buttons and dispatches on the view id; its
        // nextPrev flag debounces next and previous.
        ClickListener mclick = new ClickListener();
        findViewById(R.id.btnPrevious).setOnClickListener(mclick);
        findViewById(R.id.btnPlay).setOnClickListener(mclick);
        findViewById(R.id.btnNext).setOnClickListener(mclick);
        findViewById(R.id.btnForward).setOnClickListener(mclick);
        findViewById(R.id.btnBackward).setOnClickListener(mclick);


        linPlaylist = findViewById(R.id.linShare);
        // Sends plain text built from two string resources and three fixed link lines through the
        // system chooser; nothing track-specific goes into the message.
        linPlaylist.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String shareSub = getResources().getString(R.string.menu_left_title)+"\n"+getResources().getString(R.string.menu_intro_share)+"\n"+"\u25b6\ufe0f Website: https://www.calm-audio.example"+"\n"+"\u25b6\ufe0f iOS(iPhone, iPad): https://apps.apple.com/app/idYOUR_APP_STORE_ID"+"\n"+"\u25b6\ufe0f Android: https://play.google.com/store/apps/details?id=YOUR_APP_PACKAGE";
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareSub);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.menu_intro_share)));
            }
        });

        LinearLayout btnLikes = findViewById(R.id.btnLikes);
        // A LikeView is submitted only while likeCount is 0. likeCount becomes 1 only when the
        // server answers 200, so taps made before that answer each submit another request.
        btnLikes.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (likeCount == 0) {
                    executorServiceLike = Executors.newFixedThreadPool(1);
                    // Each submission gets a fresh single-thread executor, and LikeView shuts it
                    // down at the end of run. The request carries MediaPlayerAdapter's current id
                    // and the device's language code.
                    executorServiceLike.execute(new LikeView("https://www.calm-audio.example/jsondata/like/?id="+MediaPlayerAdapter.getDataId()+"&lang="+ Locale.getDefault().getLanguage()));
                }
            }
        });

        playAgain = false;
        isDownload = false;
        Intent intent = getIntent();
        // "Check" picks the start mode below; the other extras fill the text views first, and the
        // AGAIN mode then overwrites them from MediaPlayerAdapter.
        String check = intent.getStringExtra("Check");
        intro = intent.getStringExtra("Intro");
        view = intent.getStringExtra("Views");
        likes = intent.getStringExtra("Liked");
        playtime = intent.getStringExtra("PlayTime");
        txtIntro = findViewById(R.id.introTxt);
        txtIntro.setText(intro);
        txtViews = findViewById(R.id.views);
        txtViews.setText(view);
        txtLikes = findViewById(R.id.liked);
        txtLikes.setText(likes);
        genre = findViewById(R.id.genre);
        genres = intent.getStringExtra("Genre");
        genre.setText(genres);

        final ImageView open_timer = findViewById(R.id.btnClock);

        btnPlay = findViewById(R.id.btnPlay);
        btnNext = findViewById(R.id.btnNext);
        btnPrevious = findViewById(R.id.btnPrevious);
        final ImageView btnPlaylist = findViewById(R.id.btnPlaylist);

        // Opens the online or offline playlist screen depending on MediaPlayerAdapter's ON/OFF
        // mode, both with request code 100. onActivityResult dispatches on the result code they
        // return: 100 for an online list, 101 for an offline one.
        btnPlaylist.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(MediaPlayerAdapter.getDataOnOff().equals("ON")) {
                    Intent intent = new Intent(getApplicationContext(), PlayListActivity.class);
                    startActivityForResult(intent,100);
                } else {
                    Intent intent2 = new Intent(getApplicationContext(), PlayListOFFActivity.class);
                    startActivityForResult(intent2,100);
                }
            }//END CLick
        });

        btnRepeat = findViewById(R.id.btnRepeat);
        btnShuffle = findViewById(R.id.btnShuffle);

        songProgressBar = findViewById(R.id.songProgressBar);
        songProgressBar.setOnSeekBarChangeListener(this); // Important

        relViews = findViewById(R.id.relViews);
        songCurrentDurationLabel = findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = findViewById(R.id.songTotalDurationLabel);
        btnTaiVe = findViewById(R.id.btnTaiXuong);

        btnShare = findViewById(R.id.btnShare);

        LinearLayout linRingBtn = findViewById(R.id.linRingBtn);
        // On API 23 and up the storage or audio permission is checked first; if it is missing,
        // requestPermissionRing asks with code 400 and onRequestPermissionsResult continues the
        // flow. Once the ringtone folder exists, the WRITE_SETTINGS grant decides between starting
        // the ring flow and showing AlowDialogClass, which can open the system write-settings
        // page.
        linRingBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Android 6.0 and above need the runtime permission
                        if (checkPermission()) {
                            try {
                                // The folder is created if absent, and its existence is checked
                                // again below because the result of mkdirs is not checked here.
                                String pathMedia = dirNhacChuong10;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    //Android 11:
                                    File folder = new File(dirNhacChuong11);
                                    if (!folder.exists()) {
                                        folder.mkdirs();
                                    }
                                    pathMedia = dirNhacChuong11;
                                } else {
                                    //Android 10:
                                    File folder = new File(dirNhacChuong10);
                                    if (!folder.exists()) {
                                        folder.mkdirs();
                                    }
                                }
                                File folder2 = new File(pathMedia);
                                // If the folder still does not exist after mkdirs, a permissions
                                // toast is shown and nothing else happens.
                                if (!folder2.exists()) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_permissions), Toast.LENGTH_LONG).show();
                                    Log.e("value", "Permission Denied, You cannot use local drive .");
                                } else if (checkSystemWritePermission()) {
                                    // Playback is paused and the disc stopped before leaving, so
                                    // the ring screen does not run while the track plays.
                                    if(mIsPlaying) {
                                        imageView.clearAnimation();
                                        btnPlay.setImageResource(R.animator.btn_play);
                                        mMediaBrowserHelper.getTransportControls().pause();
                                    }
                                    // isBack false with isRing true makes showInterstitial, or the
                                    // ad's dismiss callback, open RingCatNhac with this link.
                                    file_url = MediaPlayerAdapter.getDataLink();
                                    isDownload = false;
                                    isBack = false;
                                    isRing = true;
                                    showInterstitial();
                                } else {
                                    AlowDialogClass myDialog = new AlowDialogClass(PlayerActivity.this);
                                    myDialog.setCancelable(true);
                                    myDialog.show();
                                    // The settings button opens the write-settings page with
                                    // request code 1080; onActivityResult then opens RingCatNhac
                                    // directly if the grant was given.
                                    myDialog.OkSetting().setOnClickListener(new OnClickListener() {
                                        public void onClick(View v) {
                                            openAndroidPermissionsMenu();
                                            myDialog.dismiss();
                                        }
                                    });
                                    myDialog.isCancel().setOnClickListener(new OnClickListener() {
                                        public void onClick(View v) {
                                            myDialog.dismiss();
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // ignored
                            }
                        } else {
                            requestPermissionRing();
                        }
                    } else {
                        // Below Android 6.0
                        try {
                            String pathMedia = dirNhacChuong10;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                //Android 11:
                                File folder = new File(dirNhacChuong11);
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }
                                pathMedia = dirNhacChuong11;
                            } else {
                                //Android 10:
                                File folder = new File(dirNhacChuong10);
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }
                            }
                            File folder2 = new File(pathMedia);
                            if (!folder2.exists()) {
                                isDownload = false;
                                Toast.makeText(getApplicationContext(),  getResources().getString(R.string.txt_cut_alert_12), Toast.LENGTH_LONG).show();
                                Log.e("value", "Permission Denied, You cannot use local drive .");
                            } else {
                                if(mIsPlaying) {
                                    imageView.clearAnimation();
                                    btnPlay.setImageResource(R.animator.btn_play);
                                    mMediaBrowserHelper.getTransportControls().pause();
                                }
                                file_url = MediaPlayerAdapter.getDataLink();
                                isDownload = false;
                                isBack = false;
                                isRing = true;
                                showInterstitial();
                            }
                        } catch (Exception ex) {
                            // ignored
                        }
                    }

                } catch (Exception ex) {
                    Log.i(TAG, "NOT COMMENT");
                }
            }
        });

        imageView = findViewById(R.id.imgDisc);
        // The disc animation is kept in the static animation field and restarted by every path
        // that starts or resumes playback.
        animation = AnimationUtils.loadAnimation(this, R.anim.disc);
        imgBg = findViewById(R.id.imgBg);


        // Tapping the disc toggles its spinning animation
        imageView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Tag "iStop" starts the spin and sets "iPlay"; any other tag, including none on
                // the first tap, stops it and sets "iStop".
                if(imageView.getTag() == "iStop") {
                    imageView.startAnimation(animation);
                    imageView.setTag("iPlay");
                } else {
                    imageView.clearAnimation();
                    imageView.setTag("iStop");
                }
            }//End Click
        });

        // Records this screen's name in MediaPlayerAdapter before any of the start modes below
        // begin playback.
        MediaPlayerAdapter.setClassName("PlayerActivity");
        // getting intent data
        if (check == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music), Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (check.equals("AGAIN")) {
            if (!isOnline()) {
                Showtoast(getResources().getString(R.string.no_internet_connection));
                imageView.clearAnimation();
            }
            txtIntro.setText(MediaPlayerAdapter.getIntro());
            genre.setText(MediaPlayerAdapter.getGenre());
            txtViews.setText(MediaPlayerAdapter.getDataViews());
            txtLikes.setText(MediaPlayerAdapter.getDataLikes());
            playtime = MediaPlayerAdapter.getDataPlaytime();
            songTotalDurationLabel.setText(playtime);
            final String linkIcon = MediaPlayerAdapter.getIconLink();
            Log.i(TAG, "NOT COMMENT: AGAIN");
            playAgain = true;
            //Mediaplayer
            mMediaBrowserHelper = new MediaBrowserConnection(getApplicationContext());
            mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
            mMediaBrowserHelper.onStart();

            // Picasso loads the cover into an off-screen ImageView. 20 ms after success its
            // drawable is read, set on the disc, blurred with radius 50 for the background and
            // stored in MediaPlayerAdapter. A null bitmap or a load error falls back to
            // R.mipmap.icon.
            final ImageView profile = new ImageView(getApplicationContext());
            Picasso.get().load(linkIcon).into(profile, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    try {
                                        // The cast assumes Picasso left a BitmapDrawable; any
                                        // exception here is printed and the previous cover stays.
                                        BitmapDrawable drawable = (BitmapDrawable) profile.getDrawable();
                                        Bitmap bitmap = drawable.getBitmap();
                                        if (bitmap != null) {
                                            imageView.setImageBitmap(bitmap);
                                            Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                                            imgBg.setBackgroundDrawable(d);
                                            MediaPlayerAdapter.setBitmap(bitmap);
                                        } else {
                                            Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
                                            imageView.setImageBitmap(bitmap1);
                                            Drawable d = new BitmapDrawable(Image.blur(bitmap1, 50));
                                            imgBg.setBackgroundDrawable(d);
                                        }
                                    } catch (Exception e) {
                                        System.out.println("URL Pasing Excpetion = "+e);
                                    }
                                }
                            },
                            20);
                }

                @Override
                public void onError(Exception e) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
                        imageView.setImageBitmap(bitmap);
                        Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                        imgBg.setBackgroundDrawable(d);
                    } catch (Exception es) {
                        System.out.println("URL Pasing Excpetion = "+es);
                    }
                }

            });
            // The disc only spins when a network is present, matching the earlier offline branch
            // that cleared the animation.
            if (isOnline()) {
                imageView.startAnimation(animation);
            }
            songTitleLabel.setText(MediaPlayerAdapter.getDataTitle());
            ViewON();
        } else if (check.equals("OFFAGAIN")) {
            txtIntro.setText(MediaPlayerAdapter.getIntro());
            genre.setText(MediaPlayerAdapter.getGenre());
            playAgain = true;
            songTitleLabel.setText(MediaPlayerAdapter.getDataTitle());
            btnPlay.setImageResource(R.animator.btn_pause);
            ViewOFF();
            mMediaBrowserHelper = new MediaBrowserConnection(getApplicationContext());
            mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
            mMediaBrowserHelper.onStart();
            songTotalDurationLabel.setText(MediaPlayerAdapter.getDataPlaytime());
            imageView.startAnimation(animation);
            String linkIcon = MediaPlayerAdapter.getIconLink();
            // A null icon link uses R.mipmap.disc_icon. A path is only decoded from disk when the
            // file exists and is over 100 bytes, so an 80-byte file, or a link that is not a local
            // file, goes to the Picasso path instead.
            if (linkIcon != null) {
                final File file = new File(linkIcon);
                if (file.exists() && file.length() > 100) {

                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(linkIcon);
                        imageView.setImageBitmap(bitmap);
                        Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                        imgBg.setBackgroundDrawable(d);
                    } catch (Exception e) {
                        System.out.println("URL Pasing Excpetion = "+e);
                    }
                } else {
                    try {
                        final String linkIcon2 = MediaPlayerAdapter.getIconLink();
                        final ImageView profile = new ImageView(getApplicationContext());
                        Picasso.get().load(linkIcon2).into(profile, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                new android.os.Handler().postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                try {
                                                    BitmapDrawable drawable = (BitmapDrawable) profile.getDrawable();
                                                    Bitmap bitmap = drawable.getBitmap();
                                                    if (bitmap != null) {
                                                        imageView.setImageBitmap(bitmap);
                                                        Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                                                        imgBg.setBackgroundDrawable(d);
                                                        MediaPlayerAdapter.setBitmap(bitmap);
                                                    } else {
                                                        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
                                                        imageView.setImageBitmap(bitmap1);
                                                        Drawable d = new BitmapDrawable(Image.blur(bitmap1, 50));
                                                        imgBg.setBackgroundDrawable(d);
                                                    }
                                                } catch (Exception e) {
                                                    System.out.println("URL Pasing Excpetion = "+e);
                                                }
                                            }
                                        },
                                        20);
                            }

                            @Override
                            public void onError(Exception e) {
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
                                    imageView.setImageBitmap(bitmap);
                                    Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                                    imgBg.setBackgroundDrawable(d);
                                } catch (Exception es) {
                                    System.out.println("URL Pasing Excpetion = "+es);
                                }
                            }

                        });
                    } catch (Exception e) {
                        System.out.println("URL Pasing Excpetion = "+e);
                    }
                }
            } else {
                try {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.disc_icon);
                    imageView.setImageBitmap(bitmap);
                    Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                    imgBg.setBackgroundDrawable(d);
                } catch (Exception e) {
                    System.out.println("URL Pasing Excpetion = "+e);
                }
            }
            imageView.startAnimation(animation);
        } else if (check.equals("OFF")) {
            playAgain = false;
            ViewOFF();
            final String idS = intent.getStringExtra("Id");
            int id = 0;
            if (idS != null) {
                id = Integer.parseInt(idS);
            }
            // The id is an int, so the query text only ever holds digits. Rows come newest _id
            // first.
            String select = "SELECT * FROM Playlist WHERE Id ="+id+" ORDER BY _id DESC";

            SqLiteQuerys helper = new SqLiteQuerys(getApplicationContext());
            Cursor c = null;
            c = helper.SELECTSQL(select);
            // An empty result or a null cursor shows the no-music toast and closes the screen.
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String getTitle = c.getString(c.getColumnIndex("Title"));
                    String getIcon = c.getString(c.getColumnIndex("Icon"));
                    String getlink = c.getString(c.getColumnIndex("Link"));

                    // A row with a null Link closes the cursor and the screen, since the track
                    // list cannot be split.
                    if (getlink == null) {
                        c.close();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music), Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    String intro = c.getString(c.getColumnIndex("Intro"));
                    String genre = c.getString(c.getColumnIndex("Genre"));
                    String playtime = c.getString(c.getColumnIndex("PlayTime"));
                    songTotalDurationLabel.setText(playtime);
                    MediaPlayerAdapter.setIntro(intro);
                    MediaPlayerAdapter.setGenre(genre);
                    MediaPlayerAdapter.setDataPlaytime(playtime);
                    // Link holds a comma-separated track list. The whole list goes into
                    // Contants.listMp3Off and only the first entry starts: "a.mp3,b.mp3" plays
                    // "a.mp3".
                    Contants.listMp3Off = getlink;
                    ArrayList<String> tempPlay = new ArrayList<String>(Arrays.asList(getlink.split(",")));
                    getlink = tempPlay.get(0);
                    Log.d("OFF", "Result33333: "+Contants.listMp3Off);
                    playSongOff(getTitle, getlink);
                    songTitleLabel.setText(getTitle);
                    btnPlay.setImageResource(R.animator.btn_pause);
                    txtIntro.setText(intro);
                    this.genre.setText(genre);
                    // The old connection is stopped before a new one is made, so only one helper
                    // stays bound to the service.
                    if (mMediaBrowserHelper != null) {
                        mMediaBrowserHelper.onStop();
                    }
                    mMediaBrowserHelper = new MediaBrowserConnection(getApplicationContext());
                    mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
                    mMediaBrowserHelper.onStart();

                    imageView.startAnimation(animation);


                    // Icons are looked up by file name in the app cache directory. The full path
                    // is stored in MediaPlayerAdapter either way, which is the path OFFAGAIN later
                    // reads back.
                    String path = getApplicationContext().getCacheDir().getAbsolutePath()+"/";
                    File f = new File(path+getIcon);
                    MediaPlayerAdapter.setIconLink(path+getIcon);
                    if (f.exists() && f.length() > 100) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(path+getIcon);
                            imageView.setImageBitmap(bitmap);
                            MediaPlayerAdapter.setBitmap(bitmap);
                            Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                            imgBg.setBackgroundDrawable(d);
                        } catch (Exception e) {
                            System.out.println("URL Pasing Excpetion = "+e);
                        }
                    } else {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
                            imageView.setImageBitmap(bitmap);
                            MediaPlayerAdapter.setBitmap(bitmap);
                            Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                            imgBg.setBackgroundDrawable(d);
                        } catch (Exception e) {
                            System.out.println("URL Pasing Excpetion = "+e);
                        }
                    }
                    imageView.startAnimation(animation);
                    // Each row repeats the whole setup, so with several rows the values left in
                    // place are those of the last row visited, the one with the lowest _id.
                    c.moveToNext();
                }
                c.close();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else if (check.equals("ONLIST")) {
            MediaPlayerAdapter.setDataViews(view);
            MediaPlayerAdapter.setDataLikes(likes);
            MediaPlayerAdapter.setDataPlaytime(playtime);
            songTotalDurationLabel.setText(playtime);
            MediaPlayerAdapter.setPlayType("PLAYLIST");
            // With no "Id" extra the id stays 1, so the list with id 1 is played; an explicit "Id"
            // of 0 or less skips playback and leaves the screen idle.
            int id = 1;
            if (!isOnline()) {
                Showtoast(getResources().getString(R.string.no_internet_connection));
                imageView.clearAnimation();
            }
            final String idS;
            String title = intent.getStringExtra("Title");
            idS = intent.getStringExtra("Id");
            // Icon is passed as the linkIcon argument of playSongList, where it is stored as the icon
            // link and loaded as the cover.
            String Icon = intent.getStringExtra("Icon");
            MediaPlayerAdapter.setDataTitle(title);
            if (idS != null) {
                id = Integer.parseInt(idS);

                // "played" is a comma-separated list of ids without repeats. With "3,7" stored, id
                // 9 gives "3,7,9", while id 7 leaves it unchanged; the first id ever stored
                // becomes "9" on its own.
                sharedPreferences = getSharedPreferences(Contants.PREF_NAME, Context.MODE_PRIVATE);
                editor = sharedPreferences.edit();
                String playedList = sharedPreferences.getString("played", null);
                if (playedList != null) {
                    List<String> item = new ArrayList<String>(Arrays.asList(playedList.split(",")));
                    System.out.println("playedList = "+playedList);
                    if (!item.contains(String.valueOf(id))) {
                        playedList = playedList + "," + id;
                        editor.putString("played", playedList);
                        editor.apply();
                    }
                } else {
                    playedList = String.valueOf(id);
                    editor.putString("played", playedList);
                    editor.apply();
                }

            }
            // The category id is published through CatId before playback, even when it is 0 or
            // less and nothing is played.
            CatId.setCatId(id);
            if (id > 0) {
                playAgain = false;
                ViewON();
                MediaPlayerAdapter.setDataId(id);
                playSongList(id,title,Icon);
            }
        }

        final ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    // onBackPressed sets result 111 and finishes, so the back arrow and the system
                    // back key end the same way.
                    onBackPressed();
                } catch(Exception e) {
                    Log.i(TAG,"NOT COMMENT");
                }
            }
        });

        LinearLayout frmBoxDisc = findViewById(R.id.frmBoxDisc);
        frmBoxDisc.setVisibility(View.VISIBLE);
        RelativeLayout relativeBottomNav = findViewById(R.id.playerOn);
        relativeBottomNav.setVisibility(View.VISIBLE);

        // The dialog edits a sleep timer in minutes. The seek bar's tag carries the rounded value
        // to Save, which stores it as "valueMinute" and starts or cancels the static
        // CountDownTimer.
        open_timer.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(PlayerActivity.this);
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                View alertLayout = inflater.inflate(R.layout.settime, null, true);
                alert.setView(alertLayout);
                phut = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this).getInt("valueMinute", 0);
                SeekBar seekBar = alertLayout.findViewById(R.id.seekbar);
                // Max is 360, so the timer can be set up to six hours.
                seekBar.incrementProgressBy(5);
                seekBar.setMax(360);
                seekBar.setProgress(phut);
                final TextView seekBarValue = alertLayout.findViewById(R.id.seekbarvalue);
                seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Values are rounded down to 5-minute steps: 47 becomes 45, and 130
                        // becomes 2 hours 10 minutes, shown as 2 + hour text + 10 + minute text.
                        progress =(progress/5)*5;
                        String text = "";
                        if(progress < 60) {
                            text = progress+getResources().getString(R.string.txt_play_time_m);
                        } else {
                            int hou = progress / 60;
                            int min = progress % 60;

                            text = "" + String.valueOf(hou) + getResources().getString(R.string.txt_play_time_h)+ String.valueOf(min) + " "+getResources().getString(R.string.txt_play_time_m);
                        }
                        seekBarValue.setText(text);
                        // Only the tag carries the rounded value to Save; the seek bar keeps its
                        // raw position.
                        seekBarValue.setTag(String.valueOf(progress));
                    }
                });
                closeBtn = alertLayout.findViewById(R.id.btnHuyBo);
                closeLuu = alertLayout.findViewById(R.id.btnLuu);

                String text = "";
                // The first label shows the stored value as saved, without rounding, and the tag
                // starts from it so Save works without a drag.
                if(phut < 60) {
                    text = Integer.toString(phut)+ " "+getResources().getString(R.string.txt_play_time_m);
                } else {
                    int hou = phut / 60;
                    int min = phut % 60;

                    text = "" + String.valueOf(hou) + getResources().getString(R.string.txt_play_time_h)  + String.valueOf(min) + getResources().getString(R.string.txt_play_time_m);
                }
                seekBarValue.setText(text);
                seekBarValue.setTag(String.valueOf(phut));


                final AlertDialog dialog = alert.create();

                closeBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                closeLuu.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        try {
                            String getTime = seekBarValue.getTag().toString();
                            // An empty tag counts as 0, which cancels any running timer instead of
                            // starting one.
                            if (getTime.length() <= 0) {
                                getTime = "0";
                            }
                            int valueMinute = Integer.parseInt(getTime);
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this).edit();
                            editor.putInt("valueMinute", valueMinute);
                            editor.apply();
                            int min = Integer.parseInt(getTime);
                            // Minutes become milliseconds: 45 gives 45*60*1000 = 2,700,000 ms, and
                            // the maximum 360 gives 21,600,000, well within int range. The old
                            // timer is cancelled first so only one countdown runs.
                            if (min > 0) {
                                int start = min*60*1000;
                                if(TimerCount != null)
                                    TimerCount.cancel();
                                TimerCount = new CountDownTimer(start, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                        Log.i("PlayActivity","Count Time: "+millisUntilFinished / 1000);
                                    }

                                    // When the time runs out the player is paused only if it
                                    // exists and is playing; the stored minutes are reset to 0
                                    // only in that case.
                                    public void onFinish() {
                                        Log.i("PlayActivity","Count Time: done");
                                        if (MediaPlayerAdapter.mMediaPlayer != null) {
                                            if (MediaPlayerAdapter.mMediaPlayer.isPlaying()) {
                                                MediaPlayerAdapter.PauseMusic();
                                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this).edit();
                                                editor.putInt("valueMinute", 0);
                                                editor.apply();
                                            }
                                        }
                                    }
                                }.start();
                            } else {
                                if(TimerCount != null)
                                    TimerCount.cancel();
                            }
                            Showtoast(getResources().getString(R.string.txt_play_time_save));
                            dialog.dismiss();
                        } catch (Exception ex) {
                            Log.e("Error: ", "Error: " + ex);
                        }
                    }
                });

                dialog.show();
            }//END Click
        });

        // Turning repeat on also turns shuffle off and resets both icons; turning it off leaves
        // shuffle as it is.
        btnRepeat.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (isRepeat) {
                    isRepeat = false;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_play_ll_off), Toast.LENGTH_SHORT).show();
                    btnRepeat.setImageResource(R.animator.btn_repeat);
                } else {
                    isRepeat = true;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_play_ll_on), Toast.LENGTH_SHORT).show();
                    isShuffle = false;
                    btnRepeat.setImageResource(R.animator.btn_repeat_focused);
                    btnShuffle.setImageResource(R.animator.btn_shuffle);
                }
            }//End Click
        });

        // The reverse of repeat: enabling shuffle disables repeat and resets the repeat icon.
        btnShuffle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (isShuffle) {
                    isShuffle = false;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_play_nn_off), Toast.LENGTH_SHORT).show();
                    btnShuffle.setImageResource(R.animator.btn_shuffle);
                } else {
                    isShuffle = true;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_play_nn_on), Toast.LENGTH_SHORT).show();
                    isRepeat = false;
                    btnShuffle.setImageResource(R.animator.btn_shuffle_focused);
                    btnRepeat.setImageResource(R.animator.btn_repeat);
                }
            }//End Click
        });

        // Ignored while a download is pending. Otherwise it checks permission (asking with code
        // 100 when missing), makes the music folder, skips ids already in the Playlist table, and
        // requires at least 200 MB free before marking the download pending and routing to
        // TaiAudio through showInterstitial.
        btnTaiVe.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(!isDownload) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Android 6.0 and above need the runtime permission
                        System.out.println("CHEKS: "+checkPermission());
                        if(checkPermission()){
                            try {
                                //Start Download
                                String pathMedia = dirAndroid10;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    //Android 11:
                                    File folder = new File(dirAndroid11);
                                    if (!folder.exists()) {
                                        folder.mkdirs();
                                    }
                                    pathMedia = dirAndroid11;
                                } else {
                                    //Android 10:
                                    File folder = new File(dirAndroid10);
                                    if (!folder.exists()) {
                                        folder.mkdirs();
                                    }
                                }
                                File folder2 = new File(pathMedia);
                                if (!folder2.exists()) {
                                    //File wasn't able to be created.
                                    isDownload = false;
                                    Toast.makeText(getApplicationContext(),  getResources().getString(R.string.txt_permissions), Toast.LENGTH_LONG).show();
                                    Log.e("value", "Permission Denied, You cannot use local drive .");
                                }else{
                                    // A row for the current id means the list is already saved, so
                                    // the "already saved" toast is shown and nothing is
                                    // downloaded.
                                    String sql = "SELECT * FROM Playlist WHERE Id="+MediaPlayerAdapter.getDataId()+" ORDER BY _id DESC";
                                    dataHelper = new SqLiteQuerys(getApplicationContext());
                                    Cursor data = dataHelper.SELECTSQL(sql);
                                    if (data.getCount() > 0) {
                                        isDownload = false;
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_dl_saved), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Below 200 MB of free external storage the download is
                                        // refused with a toast; AvailableMB reports 100 when it
                                        // cannot measure, which also refuses.
                                        float rs = AvailableMB();
                                        Log.e("Player", "Available MB : " + rs);
                                        if(rs < 200) {
                                            isDownload = false;
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_dl_saved_check), Toast.LENGTH_SHORT).show();
                                        } else {
                                            isDownload = true;
                                            isBack = false;
                                            isRing = false;
                                            showInterstitial();
                                        }
                                    }
                                    // The cursor is closed on both outcomes, after the count has
                                    // been read.
                                    data.close();
                                }
                            } catch (Exception e) {
                                isDownload = false;
                            }
                        }else{
                            // Code 100 makes onRequestPermissionsResult repeat these download
                            // checks once the user answers.
                            requestPermission();
                        }
                    } else {
                        // Below Android 6.0
                        try {
                            //Start Download
                            String pathMedia = dirAndroid10;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                //Android 11:
                                File folder = new File(dirAndroid11);
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }
                                pathMedia = dirAndroid11;
                            } else {
                                //Android 10:
                                File folder = new File(dirAndroid10);
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }
                            }
                            File folder2 = new File(pathMedia);
                            if (!folder2.exists()) {
                                //File wasn't able to be created.
                                isDownload = false;
                                Toast.makeText(getApplicationContext(),  getResources().getString(R.string.txt_permissions), Toast.LENGTH_LONG).show();
                                Log.e("value", "Permission Denied, You cannot use local drive .");
                            }else{
                                String sql = "SELECT * FROM Playlist WHERE Id="+MediaPlayerAdapter.getDataId()+" ORDER BY _id DESC";
                                dataHelper = new SqLiteQuerys(getApplicationContext());
                                Cursor data = dataHelper.SELECTSQL(sql);
                                if (data.getCount() > 0) {
                                    isDownload = false;
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_dl_saved), Toast.LENGTH_SHORT).show();
                                } else {
                                    float rs = AvailableMB();
                                    Log.e("Player", "Available MB : " + rs);
                                    if(rs < 200) {
                                        isDownload = false;
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_dl_saved_check), Toast.LENGTH_SHORT).show();
                                    } else {
                                        isDownload = true;
                                        isBack = false;
                                        isRing = false;
                                        showInterstitial();
                                    }
                                }
                                data.close();
                            }
                        } catch (Exception e) {
                            isDownload = false;
                        }
                    }
                }
            }//End Click
        });

        // Opens the system audio-effects panel; on a device with no such screen, starting it
        // throws and a toast is shown instead.
        ImageView btnSound = findViewById(R.id.btnSound);
        btnSound.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try{
                    Intent eqIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                    startActivityForResult(eqIntent, 99);
                } catch (Exception err) {
                    Showtoast(getResources().getString(R.string.txt_off_none));
                }
            }
        });
        final ImageView sharebtn = findViewById(R.id.btnShare);
        // In ON mode it opens the CreateLabelClass dialog through setBtnShare; in OFF mode the tap
        // hides the button itself.
        sharebtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    if(MediaPlayerAdapter.getDataOnOff().equals("ON")) {
                        sharebtn.setVisibility(View.VISIBLE);
                        // the playlist's own share page; the app's text goes out through linShare
                        setBtnShare();
                    } else {
                        sharebtn.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Showtoast("Can not share.");
                }
            }
        });

        // Applied last, after every view and listener has been set up.
        setStatusBarColored(this);
    }

    /**
     * Online layout: shuffle hidden, download and share shown, elapsed time green. Any exception,
     * such as views not yet assigned, is printed and ignored.
     */
    public static void ViewON() {
        try {
            btnShuffle.setVisibility(View.GONE);
            btnTaiVe.setVisibility(View.VISIBLE);
            songCurrentDurationLabel.setTextColor(Color.GREEN);
            btnShare.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            System.out.println("URL Pasing Excpetion = "+e);
        }
    }

    /**
     * Offline layout: shuffle shown, download hidden. Share and the views row appear only when
     * MediaPlayerAdapter is in ON mode and its link starts with "http"; in OFF mode both are
     * hidden and the elapsed time turns white.
     */
    public static void ViewOFF() {
        try{
            btnShuffle.setVisibility(View.VISIBLE);
            if(MediaPlayerAdapter.getDataOnOff().equals("ON")) {
                songCurrentDurationLabel.setTextColor(Color.GREEN);
                String link = MediaPlayerAdapter.getDataLink();
                if(link.startsWith("http")) {
                    btnShare.setVisibility(View.VISIBLE);
                    relViews.setVisibility(View.VISIBLE);
                } else {
                    btnShare.setVisibility(View.GONE);
                    relViews.setVisibility(View.GONE);
                }
            } else {
                relViews.setVisibility(View.GONE);
                btnShare.setVisibility(View.GONE);
                songCurrentDurationLabel.setTextColor(Color.WHITE);
            }
            btnTaiVe.setVisibility(View.GONE);
        } catch (Exception e) {
            System.out.println("URL Pasing Excpetion = "+e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            System.out.println("playedListw = "+resultCode);
            System.out.println("playedListw3 = "+requestCode);
            isDownload = false;
            if (resultCode == 100) {
                final String idS;
                int id = 1;
                // A new online list resets the like icon and likeCount so the new track can be
                // liked once.
                love2.setImageResource(R.mipmap.love);
                likeCount = 0;
                MediaPlayerAdapter.setPlayType("PLAYLIST");
                if (!isOnline()) {
                    Showtoast(getResources().getString(R.string.no_internet_connection));
                    imageView.clearAnimation();
                }
                intro = data.getStringExtra("Intro");
                view = data.getStringExtra("Views");
                likes = data.getStringExtra("Liked");
                MediaPlayerAdapter.setDataViews(view);
                MediaPlayerAdapter.setDataLikes(likes);
                playtime = data.getStringExtra("PlayTime");
                MediaPlayerAdapter.setDataPlaytime(playtime);
                songTotalDurationLabel.setText(playtime);
                // The text views are looked up again and refilled from the returned data, the same
                // way onCreate fills them from the intent.
                txtIntro = findViewById(R.id.introTxt);
                txtIntro.setText(intro);
                txtViews = findViewById(R.id.views);
                txtViews.setText(view);
                txtLikes = findViewById(R.id.liked);
                txtLikes.setText(likes);
                genre = findViewById(R.id.genre);
                genres = data.getStringExtra("Genre");
                genre.setText(genres);
                String title = data.getStringExtra("Title");
                idS = data.getStringExtra("Id");
                String icon = data.getStringExtra("Icon");
                // Same "played" bookkeeping as ONLIST in onCreate: the id is appended only if it
                // is not already in the comma list.
                if (idS != null) {
                    id = Integer.parseInt(idS);
                    sharedPreferences = getSharedPreferences(Contants.PREF_NAME, Context.MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    String playedList = sharedPreferences.getString("played", null);
                    if (playedList != null) {
                        List<String> item = new ArrayList<String>(Arrays.asList(playedList.split(",")));
                        System.out.println("playedList = "+playedList);
                        if (!item.contains(String.valueOf(id))) {
                            playedList = playedList + "," + id;
                            editor.putString("played", playedList);
                            editor.apply();
                        }
                    } else {
                        playedList = String.valueOf(id);
                        editor.putString("played", playedList);
                        editor.apply();
                    }
                }
                CatId.setCatId(id);
                // Only a positive id starts playback; with no "Id" the default of 1 is used.
                if (id > 0) {
                    playAgain = false;
                    ViewON();
                    MediaPlayerAdapter.setDataId(id);
                    playSongList(id,title,icon);
                }
            } else if (resultCode == 101) {
                // Result 101 repeats the OFF start mode for the offline list the user picked.
                playAgain = false;
                ViewOFF();

                final String idS;
                idS = data.getStringExtra("Id");
                int id = 0;
                if (idS != null) {
                    id = Integer.parseInt(idS);
                }
                String select = "SELECT * FROM Playlist WHERE Id ="+id+" ORDER BY _id DESC";

                SqLiteQuerys helper = new SqLiteQuerys(getApplicationContext());
                Cursor c = null;
                c = helper.SELECTSQL(select);
                if (c != null && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        String getTitle = c.getString(c.getColumnIndex("Title"));
                        String getIcon = c.getString(c.getColumnIndex("Icon"));
                        String getlink = c.getString(c.getColumnIndex("Link"));
                        String intro = c.getString(c.getColumnIndex("Intro"));
                        String genre = c.getString(c.getColumnIndex("Genre"));
                        String playtime = c.getString(c.getColumnIndex("PlayTime"));
                        songTotalDurationLabel.setText(playtime);
                        MediaPlayerAdapter.setIntro(intro);
                        MediaPlayerAdapter.setGenre(genre);
                        MediaPlayerAdapter.setDataPlaytime(playtime);
                        Contants.listMp3Off = getlink;
                        // As in onCreate, the full comma list goes into Contants.listMp3Off and
                        // only its first entry is played.
                        ArrayList<String> tempPlay = new ArrayList<String>(Arrays.asList(getlink.split(",")));
                        getlink = tempPlay.get(0);
                        playSongOff(getTitle, getlink);
                        songTitleLabel.setText(getTitle);
                        btnPlay.setImageResource(R.animator.btn_pause);
                        txtIntro.setText(intro);
                        this.genre.setText(genre);
                        if (mMediaBrowserHelper != null) {
                            mMediaBrowserHelper.onStop();
                        }
                        mMediaBrowserHelper = new MediaBrowserConnection(getApplicationContext());
                        mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
                        mMediaBrowserHelper.onStart();

                        imageView.startAnimation(animation);

                        String path = getApplicationContext().getCacheDir().getAbsolutePath()+"/";
                        File f = new File(path+getIcon);
                        MediaPlayerAdapter.setIconLink(path+getIcon);
                        if (f.exists() && f.length() > 100) {
                            try {
                                Bitmap bitmap = BitmapFactory.decodeFile(path+getIcon);
                                imageView.setImageBitmap(bitmap);
                                MediaPlayerAdapter.setBitmap(bitmap);
                                Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                                imgBg.setBackgroundDrawable(d);
                            } catch (Exception e) {
                                System.out.println("URL Pasing Excpetion = "+e);
                            }
                        } else {
                            try {
                                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
                                imageView.setImageBitmap(bitmap);
                                MediaPlayerAdapter.setBitmap(bitmap);
                                Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                                imgBg.setBackgroundDrawable(d);
                            } catch (Exception e) {
                                System.out.println("URL Pasing Excpetion = "+e);
                            }
                        }
                        imageView.startAnimation(animation);
                        c.moveToNext();
                    }
                    c.close();
                }
            } else if (requestCode == 1220) {
                try{
                    btnPlay.setImageResource(R.animator.btn_pause);
                    mMediaBrowserHelper.getTransportControls().play();
                    imageView.startAnimation(animation);
                } catch (Exception e) {

                }
            } else if (requestCode == 1080) {
                if (Settings.System.canWrite(this)) {
                    Log.i("Nhac", "NOT COMMENT 90: ");
                    file_url = MediaPlayerAdapter.getDataLink();
                    Intent intent = new Intent(PlayerActivity.this, RingCatNhac.class);
                    intent.putExtra("Title", songTitleLabel.getText().toString());
                    intent.putExtra("Url", file_url);
                    startActivityForResult(intent, 1220);
                    Log.i("Nhac", "NOT COMMENT 76: ");
                }else{
                    Toast.makeText(getApplicationContext(),  getResources().getString(R.string.txt_permissions), Toast.LENGTH_LONG).show();
                }
                Log.i("Nhac", "NOT COMMENT 76: ");
            }
        } catch (Exception e) {
            Log.i("Nhac", "NOT COMMENT 890: ");
            isDownload = false;
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (mMediaBrowserHelper != null) {
            mMediaBrowserHelper.onStop();
        }
        super.onDestroy();
    }

    /**
     * Sets up a downloaded track. It switches MediaPlayerAdapter to OFF mode, builds the local
     * file path, and stores the path, music id and title before building the session metadata;
     * nothing here starts playback, which begins when a connection loads its children.
     */
    public void playSongOff(String titles, String media) {
        try {
            MediaPlayerAdapter.setDataOnOff("OFF");
            String Path = dirAndroid10;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                //Android 11:
                File folder = new File(dirAndroid11);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                Path = dirAndroid11;
            }
            // media is appended directly to the folder path with no separator added here, so
            // "a.mp3" becomes the music folder path followed by "a.mp3".
            File file2 = new File(Path+""+media);
            String getpath = file2.getAbsolutePath();
            MediaPlayerAdapter.setDataFilePath(getpath); //Link MP3

            PlayerActivity.mediaId = media;
            MediaPlayerAdapter.setMusicId(media);
            PlayerActivity.titleName = titles;
            MediaPlayerAdapter.setDataTitle(titles);
            // Metadata uses the media name as id, the title twice, a fixed label and the genre
            // string resource.
            MusicLibrary.createMediaMetadataCompat(media,""+titles, "calm-audio.example", MediaPlayerAdapter.getDataTitle(), getResources().getString(R.string.txt_noti_genre));
            songTitleLabel.setText(titles);
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Function to play
     */
    ExecutorService executorService, executorServiceLike;

    /**
     * Switches MediaPlayerAdapter to ON mode, stores the id, icon link, intro and genre, then runs
     * a MusicPlayer on a new single-thread executor that MusicPlayer shuts down when its run ends.
     */
    public void playSongList(int id, String titles, String linkIcon) {
        try {
            PlayerActivity.titleName = titles;
            MediaPlayerAdapter.setDataId(id);
            MediaPlayerAdapter.setIconLink(linkIcon);
            MediaPlayerAdapter.setDataOnOff("ON");
            MediaPlayerAdapter.setIntro(intro);
            MediaPlayerAdapter.setGenre(genres);

            executorService = Executors.newFixedThreadPool(1);
            executorService.execute(new MusicPlayer(id,linkIcon));
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Worker that fetches a playlist's comma-separated track list, stores it in Contants.listMp3,
     * points MediaPlayerAdapter at the first track, and hands the UI work (new browser connection,
     * cover load, disc spin) back to the main thread.
     */
    class MusicPlayer implements Runnable {
        public int catId;
        public String linkIcon;

        public MusicPlayer(int catId, String linkIcon) {
            this.catId = catId;
            this.linkIcon = linkIcon;
        }

        @Override
        public void run() {
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                // The reply body is a comma-separated list of track names. For "x.mp3,y.mp3" the
                // list is kept whole and the file path becomes Contants.pathMp3 followed by
                // "x.mp3".
                String urla = "https://www.calm-audio.example/jsondata/getlistmp3/?id=" + catId;
                HttpGet request = new HttpGet(urla);
                HttpResponse response = new DefaultHttpClient().execute(request);
                // 200 represents HTTP OK
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String dataParse = EntityUtils.toString(response.getEntity());
                    Contants.listMp3 = dataParse;
                    ArrayList<String> temp = new ArrayList<String>(Arrays.asList(dataParse.split(",")));
                    linkMp3 = Contants.pathMp3+temp.get(0);
                    System.out.println("MPE: "+linkMp3);
                    if(linkMp3 != null) {
                        MediaPlayerAdapter.setMusicId(temp.get(0));
                        MediaPlayerAdapter.setDataFilePath(linkMp3); //Link MP3
                        MusicLibrary.createMediaMetadataCompat(""+temp.get(0),""+ MediaPlayerAdapter.getDataTitle(), "calm-audio.example", MediaPlayerAdapter.getDataTitle(), getResources().getString(R.string.txt_noti_genre));
                        // Connecting on the main thread, after the metadata exists, lets
                        // onChildrenLoaded queue the new track and start it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songTitleLabel.setText(MediaPlayerAdapter.getDataTitle());
                                //Mediaplayer
                                if (mMediaBrowserHelper != null) {
                                    mMediaBrowserHelper.onStop();
                                }
                                mMediaBrowserHelper = new MediaBrowserConnection(getApplicationContext());
                                mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
                                mMediaBrowserHelper.onStart();
                            }
                        });
                        // Picasso's into must be called on the main thread, so the cover load is
                        // posted there. The same 20 ms read, blur and fallback steps as in
                        // onCreate follow.
                        runOnUiThread(new Runnable() {
                            public void run() {

                                final ImageView profile = new ImageView(getApplicationContext());
                                Picasso.get().load(linkIcon).into(profile, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        new android.os.Handler().postDelayed(
                                                new Runnable() {
                                                    public void run() {
                                                        try {
                                                            BitmapDrawable drawable = (BitmapDrawable) profile.getDrawable();
                                                            Bitmap bitmap = drawable.getBitmap();
                                                            if (bitmap != null) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        imageView.setImageBitmap(bitmap);
                                                                        Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                                                                        imgBg.setBackgroundDrawable(d);
                                                                        MediaPlayerAdapter.setBitmap(bitmap);
                                                                    }
                                                                });
                                                            } else {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
                                                                        imageView.setImageBitmap(bitmap);
                                                                        Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                                                                        imgBg.setBackgroundDrawable(d);
                                                                    }
                                                                });
                                                            }
                                                        } catch (Exception e) {
                                                            System.out.println("URL Pasing Excpetion = "+e);
                                                        }
                                                    }
                                                },
                                                20);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        try {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
                                                    imageView.setImageBitmap(bitmap);
                                                    Drawable d = new BitmapDrawable(Image.blur(bitmap, 50));
                                                    imgBg.setBackgroundDrawable(d);
                                                }
                                            });
                                        } catch (Exception es) {
                                            System.out.println("URL Pasing Excpetion = "+es);
                                        }

                                    }

                                });
                            }
                        });
                        // The network check runs on the worker; only the animation start is posted
                        // to the main thread.
                        if (isOnline()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    imageView.startAnimation(animation);
                                }
                            });
                        }
                    }
                }
            } catch (IOException ex) {
                Log.d("MediaPlayer", "Errror: " + ex);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
            // Runs after every path through the try, so the executor created for this run accepts
            // no further tasks.
            executorService.shutdown();
        }
    }

    /**
     * Schedules one run of mUpdateTimeTask a second later on the seek bar's handler; the task then
     * keeps reposting itself.
     */
    public static void updateProgressBar() {
        try {
            songProgressBar.postDelayed(mUpdateTimeTask, 1000);
        } catch (Exception ec) {
            Log.d("MediaPlayer", "onDestroysn: " + ec);
        }
    }

    /**
     * Background Runnable thread
     */
    public static Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            try {
                if (MediaPlayerAdapter.mMediaPlayer != null) {
                    if (MediaPlayerAdapter.mStateLoadding) {
                        long totalDuration = MediaPlayerAdapter.mMediaPlayer.getDuration();
                        long currentDuration = MediaPlayerAdapter.mMediaPlayer.getCurrentPosition();
                        songCurrentDurationLabel.setText(Utility.milliSecondsToTimer(currentDuration));
                        int progress = Utility.getProgressPercentage(currentDuration, totalDuration);
                        songProgressBar.setProgress(progress);
                        songProgressBar.postDelayed(this, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("MediaPlayer", "onDestroysn: " + e);
            }
        }
    };

    /**
     * Counts progress changes not made by touch; onProgressChanged uses it to hide the loading
     * spinner after a seek.
     */
    int count =0;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        try {
            if (!fromTouch) {
                count += 1;
            }
            if (count >= 2) {
                progress_bar.setVisibility(View.GONE);
                count = 0;
            }
        } catch (Exception e) {
            progress_bar.setVisibility(View.GONE);
            count = 0;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (MediaPlayerAdapter.mMediaPlayer != null) {
            if (MediaPlayerAdapter.mMediaPlayer.getDuration() > 1) {
                songProgressBar.removeCallbacks(mUpdateTimeTask);
                count = 0;
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        try {
            if (MediaPlayerAdapter.mMediaPlayer != null) {
                if (MediaPlayerAdapter.mMediaPlayer.getDuration() > 1) {
                    if (MediaPlayerAdapter.mStateLoadding) {
                        int totalDuration = MediaPlayerAdapter.mMediaPlayer.getDuration();
                        // Pending runs are removed before updateProgressBar posts a new one, so
                        // only one chain of updates is active.
                        songProgressBar.removeCallbacks(mUpdateTimeTask);
                        int currentPosition = Utility.progressToTimer(seekBar.getProgress(), totalDuration);
                        if (MediaPlayerAdapter.isBuffer) {
                            MediaPlayerAdapter.mMediaPlayer.seekTo(currentPosition);
                            progress_bar.setVisibility(View.VISIBLE);
                        } else {
                            MediaPlayerAdapter.mMediaPlayer.seekTo(MediaPlayerAdapter.mMediaPlayer.getCurrentPosition());
                            progress_bar.setVisibility(View.VISIBLE);
                        }
                        updateProgressBar();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_play_wait), Toast.LENGTH_SHORT).show();
                        updateProgressBar();
                        PlayerActivity.songProgressBar.setProgress(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the elapsed label and bar and stops the updater, but only while a player object
     * exists; with no player nothing changes.
     */
    public static void RemoveCallBack() {
        if (MediaPlayerAdapter.mMediaPlayer != null) {
            songCurrentDurationLabel.setText("0:00");
            PlayerActivity.songProgressBar.setProgress(0);
            songProgressBar.removeCallbacks(mUpdateTimeTask);
        }
    }

    @Override
    public void onBackPressed() {
        isBack = true;
        Intent intent = new Intent();
        setResult(111, intent);
        finish();

        super.onBackPressed();
    }

    /**
     * Makes the status bar translucent; any exception is swallowed so styling never stops setup.
     */
    public static void setStatusBarColored(final Activity activity) {
        try {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } catch (Exception e) {

        }
    }

    /**
     * API 33 and up check READ_MEDIA_AUDIO, older versions WRITE_EXTERNAL_STORAGE. The answer is
     * true only when that one permission is granted.
     */
    protected boolean checkPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_AUDIO);
            if (result == PackageManager.PERMISSION_GRANTED){
                return true;
            } else {
                return false;
            }
        } else {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED){
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Requests the same permission that checkPermission tests, with code 400 so the answer
     * continues the ring flow; both rationale branches make the same request.
     */
    protected void requestPermissionRing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_MEDIA_AUDIO)){
                requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_AUDIO}, 400);
            } else {
                requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_AUDIO}, 400);
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 400);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 400);
                }
            }
        }
    }

    /**
     * Same shape as requestPermissionRing but with code 100, which continues the download flow.
     */
    protected void requestPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_MEDIA_AUDIO)) {
                requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_AUDIO}, 100);
            } else {
                requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_AUDIO}, 100);
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        System.out.println("CHEKS: "+requestCode);
        if (requestCode == 100){
            // A denial or an empty result, which happens when the request is interrupted, clears
            // isDownload and shows the permissions toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                try {
                    //Start Download
                    String pathMedia = dirAndroid10;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        //Android 11:
                        File folder = new File(dirAndroid11);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        pathMedia = dirAndroid11;
                    } else {
                        //Android 10:
                        File folder = new File(dirAndroid10);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                    }
                    File folder2 = new File(pathMedia);
                    if (!folder2.exists()) {
                        //File wasn't able to be created.
                        isDownload = false;
                        Toast.makeText(getApplicationContext(),  getResources().getString(R.string.txt_permissions), Toast.LENGTH_LONG).show();
                        Log.e("value", "Permission Denied, You cannot use local drive .");
                    }else{
                        String sql = "SELECT * FROM Playlist WHERE Id="+MediaPlayerAdapter.getDataId()+" ORDER BY _id DESC";
                        dataHelper = new SqLiteQuerys(getApplicationContext());
                        Cursor data = dataHelper.SELECTSQL(sql);
                        if (data.getCount() > 0) {
                            isDownload = false;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_dl_saved), Toast.LENGTH_SHORT).show();
                        } else {
                            float rs = AvailableMB();
                            Log.e("Player", "Available MB : " + rs);
                            // On this path the free-space floor is 50 MB, so even the fallback
                            // value of 100 from AvailableMB passes.
                            if(rs < 50) {
                                isDownload = false;
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_dl_saved_check), Toast.LENGTH_SHORT).show();
                            } else {
                                isDownload = true;
                                isBack = false;
                                isRing = false;
                                showInterstitial();
                            }
                        }
                        data.close();
                    }
                } catch (Exception e) {
                    isDownload = false;
                    Log.i(TAG, "Not Create Forder");
                }
            }else{
                isDownload = false;
                Toast.makeText(this, getResources().getString(R.string.txt_permissions), Toast.LENGTH_LONG).show();
                Log.e("value", "Permission Denied, You cannot use local drive .");
            }
        } else if (requestCode == 400) {
            if(checkPermission()){
                if (checkSystemWritePermission()) {
                    // The ring screen is opened straight away with code 1220, without an
                    // interstitial, after pausing any playing track.
                    if(mIsPlaying) {
                        imageView.clearAnimation();
                        btnPlay.setImageResource(R.animator.btn_play);
                        mMediaBrowserHelper.getTransportControls().pause();
                    }
                    file_url = MediaPlayerAdapter.getDataLink();
                    Intent intent = new Intent(getApplicationContext(), RingCatNhac.class);
                    intent.putExtra("Title", songTitleLabel.getText().toString());
                    intent.putExtra("Url", file_url);
                    startActivityForResult(intent, 1220);

                    System.out.println("CHEKS 55: "+checkSystemWritePermission());
                } else {
                    final AlowDialogClass myDialog = new AlowDialogClass(this);
                    myDialog.setCancelable(true);
                    myDialog.show();
                    myDialog.OkSetting().setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            openAndroidPermissionsMenu();
                            myDialog.dismiss();
                        }
                    });
                    myDialog.isCancel().setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            myDialog.dismiss();
                        }
                    });
                }
            }else{
                Toast.makeText(getApplicationContext(),  getResources().getString(R.string.txt_permissions), Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
     * Get Available MB
     * */
    public static float AvailableMB() {
        try {
            File file = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(file.getPath());
            long blockSize = statFs.getBlockSizeLong();
            long availableBlocks = statFs.getAvailableBlocksLong();
            return (blockSize * availableBlocks) / 1048576.0F;
        }
        catch (Exception ex) {
            return 100;
        }
    }

    /**
     * Walks a view tree depth-first: it detaches background callbacks, clears ImageView bitmaps,
     * recurses into groups, and removes children from every group except AdapterView, whose
     * removeAllViews throws.
     */
    public void unbindDrawables(View view) {
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ImageView) {
                ImageView IV = (ImageView) view;
                IV.setImageBitmap(null);
            } else if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    unbindDrawables(vg.getChildAt(i));
                }
                if (!(view instanceof AdapterView)) {
                    vg.removeAllViews();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * WRITE_SETTINGS is only a grantable setting from API 23; below that the method reports false.
     */
    private boolean checkSystemWritePermission(){
        boolean retVal = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Opens the system page where the user can allow this package to change system settings; the
     * return arrives in onActivityResult as request code 1080. Below API 23 it does nothing.
     */
    private void openAndroidPermissionsMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1080);
        }
    }

    /**
     * Shows the CreateLabelClass dialog; only its cancel button is wired here, and it just
     * dismisses the dialog.
     */
    private void setBtnShare() {

        final CreateLabelClass myDialog = new CreateLabelClass(PlayerActivity.this);
        myDialog.setCancelable(true);
        myDialog.show();

        myDialog.isCancel().setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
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

    /**
     * Handles play/pause, next, previous, forward and back through the media session's transport
     * controls. A failed call falls back to a second attempt or to a no-music toast.
     */
    private class ClickListener implements OnClickListener {
        /**
         * Debounce flag for next and previous: a tap clears it, and a handler sets it back 2000 ms
         * later.
         */
        private Boolean nextPrev = true;
        @Override
        public void onClick(View v) {
            // Always false; it only serves as the value that clears playAgain, isLoadPlay and
            // nextPrev.
            Boolean isfull = false;
            switch (v.getId()) {
                case R.id.btnPlay:
                    try {
                        progress_bar.setVisibility(View.GONE);
                        // The toggle follows mIsPlaying from the session callback, not the button
                        // icon, so the icon is set here to match the chosen action.
                        if (mIsPlaying) {
                            imageView.clearAnimation();
                            btnPlay.setImageResource(R.animator.btn_play);
                            mMediaBrowserHelper.getTransportControls().pause();
                        } else {
                            try {
                                btnPlay.setImageResource(R.animator.btn_pause);
                                mMediaBrowserHelper.getTransportControls().play();
                                imageView.startAnimation(animation);
                            } catch (Exception e) {
                                imageView.clearAnimation();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ex) {
                        if (mIsPlaying) {
                            try{
                                btnPlay.setImageResource(R.animator.btn_play);
                                mMediaBrowserHelper.getTransportControls().pause();
                            } catch (Exception e) {
                                imageView.clearAnimation();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            //Start
                            try{
                                btnPlay.setImageResource(R.animator.btn_pause);
                                mMediaBrowserHelper.getTransportControls().play();
                            } catch (Exception e) {
                                imageView.clearAnimation();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case R.id.btnNext:
                    // move to next song in playlist
                    try {
                        // Taps within 2 s of a skip are ignored: taps at 0 ms and 800 ms skip
                        // once; a tap at 2100 ms skips again.
                        if (nextPrev) {
                            progress_bar.setVisibility(View.VISIBLE);
                            mMediaBrowserHelper.getTransportControls().skipToNext();
                            PlayerActivity.playAgain = isfull;
                            isLoadPlay = isfull;
                            imageView.startAnimation(animation);
                            btnPlay.setImageResource(R.animator.btn_pause);
                            nextPrev = isfull;
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            nextPrev = true;
                                            isLoadPlay = true;
                                        }
                                    },
                                    2000);
                        }
                    } catch (Exception e) {
                        // If the debounced path throws, the skip is tried once more without the
                        // debounce or spinner.
                        try {
                            mMediaBrowserHelper.getTransportControls().skipToNext();
                            PlayerActivity.playAgain = isfull;
                            btnPlay.setImageResource(R.animator.btn_pause);
                        } catch (Exception ep) {
                            imageView.clearAnimation();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.btnPrevious:
                    // move to previous song in playlist
                    try {
                        if (nextPrev) {
                            progress_bar.setVisibility(View.VISIBLE);
                            mMediaBrowserHelper.getTransportControls().skipToPrevious();
                            PlayerActivity.playAgain = isfull;
                            isLoadPlay = isfull;
                            imageView.startAnimation(animation);
                            btnPlay.setImageResource(R.animator.btn_pause);
                            nextPrev = isfull;
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            nextPrev = true;
                                            isLoadPlay = true;
                                        }
                                    },
                                    2000);
                        }
                    } catch (Exception ex) {
                        try {
                            mMediaBrowserHelper.getTransportControls().skipToPrevious();
                            PlayerActivity.playAgain = isfull;
                            btnPlay.setImageResource(R.animator.btn_pause);
                        } catch (Exception pre) {
                            imageView.clearAnimation();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.btnForward:
                    try {
                        // Passes 5000 to the session's seekTo; MusicServicePlay's seek handler
                        // decides how that value is applied, and the back button passes -5000 the
                        // same way.
                        mMediaBrowserHelper.getTransportControls().seekTo(5000);
                    } catch (Exception ex) {
                        imageView.clearAnimation();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.btnBackward:
                    try {
                        mMediaBrowserHelper.getTransportControls().seekTo(-5000);
                    } catch (Exception ex) {
                        imageView.clearAnimation();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.txt_off_none_music),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Sends a like for one track. The constructor runs on the thread that creates it (the click
     * handler), so the icon switches to the liked image at once; run then reads the new like count
     * from the server.
     */
    class LikeView implements Runnable {
        public String url;

        public LikeView(String url) {
            this.url = url;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        love2.setImageResource(R.mipmap.love2);
                    } catch (Exception e) {
                        System.out.println("Errro: "+e);
                    }

                }
            });
        }

        @Override
        public void run() {
            try {
                final HttpGet request = new HttpGet(url);
                HttpResponse response = new DefaultHttpClient().execute(request);
                // 200 represents HTTP OK
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // A 200 reply body becomes the likes text and is stored in MediaPlayerAdapter;
                    // only then does likeCount become 1, which blocks further likes.
                    String data = EntityUtils.toString(response.getEntity());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                likes2.setText(data);
                            } catch (Exception e) {
                                System.out.println("Errro: "+e);
                            }

                        }
                    });
                    likeCount = 1;
                    MediaPlayerAdapter.setDataLikes(data);
                }
            } catch (ParseException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Shuts down the executor created for this request, whether or not the request
            // succeeded.
            executorServiceLike.shutdown();
        }
    }

    /**
     * Static disc animation loaded in onCreate and shared by every path that starts or stops the
     * disc spin.
     */
    public static Animation animation;

    /**
     * Browser connection bound to MusicServicePlay. Each load creates a new one, and this subclass
     * turns a completed child load into automatic playback.
     */
    private class MediaBrowserConnection extends MediaBrowserHelper {
        private MediaBrowserConnection(Context context) {
            super(context, MusicServicePlay.class);
        }

        @Override
        protected void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);
            final MediaControllerCompat mediaController = getMediaController();

            // Queue up all media items.
            for (final MediaBrowserCompat.MediaItem mediaItem : children) {
                mediaController.addQueueItem(mediaItem.getDescription());
            }

            // Call prepare now so pressing play just works.
            mediaController.getTransportControls().prepare();
            // Uses the outer field, which every connection site assigns before calling onStart, so
            // play goes to the helper just connected.
            if(mMediaBrowserHelper != null) {
                mMediaBrowserHelper.getTransportControls().play();
            }
            btnPlay.setImageResource(R.animator.btn_pause);

        }
    }

    /**
     * Only playback state is used: it keeps mIsPlaying current. The metadata, session and queue
     * callbacks add nothing of their own.
     */
    private class MediaBrowserListener extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            mIsPlaying = playbackState != null &&
                    playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
        }
    }

}
