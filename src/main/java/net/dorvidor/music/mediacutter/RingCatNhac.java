/*
 * Lets the user pick a time range from an audio track, preview it, cut it into a new file and
 * register that file as the ringtone, alarm or notification sound. onCreate either downloads the
 * track through DownloadFileFromURL or takes a local link. Both paths end in loadViewMp3, which
 * records filePathBell and has loadView build the player and the range controls. The cut button
 * runs CutAudioTask, and its result opens a dialog whose three buttons call
 * SetAsRingtoneOrNotification. Playback state is held in static fields (mPlayerAdapter, the seek
 * bars, the labels, isPlayer) so the static mUpdateTimeTask can refresh the labels and stop range
 * playback every 100 ms.
 */
package net.dorvidor.music.mediacutter;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.audio.trimmer.CheapSoundFile;
import com.audio.trimmer.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.music.Contants;
import net.dorvidor.music.R;
import net.dorvidor.music.UnicodeString;
import net.dorvidor.music.model.Utility;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * The activity itself listens to mSeekbarAudio, the playback position bar. ageSeekbar is the
 * separate range selector, and it gets its own listener in loadView.
 */
public class RingCatNhac extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener{
    /**
     * Static so the static update loop and RemoveCallBack can reach it. Each loadView call
     * replaces it with a new instance loaded with the given path.
     */
    static PlayerAdapterCut mPlayerAdapter;
    TextView txtProg, txtTitleNhac;
    /**
     * This default holds only until onCreate replaces it with the "Title" extra passed through
     * trimC. The download stores the track under this name plus the URL's extension.
     */
    String file_name = "Ring.mp3";
    static Button mCutButton, mPlayButton, mPlayCutButton;
    private static SeekBar mSeekbarAudio;
    String getName;
    static RangeSeekBar ageSeekbar;
    static TextView txtStart, txtEnd, txtStart2, txtEnd2, txtCutOk, txtLoading;
    /**
     * Path of the track now loaded. DownloadFileFromURL sets it before writing and loadViewMp3
     * sets it after loading. The cut, reset, resume and back handlers all read it.
     */
    public static String filePathBell;
    Boolean isUpload = false;
    /**
     * While false (set by the play-cut button), the update loop pauses playback once the position
     * reaches the selected range end. The play button, completion listener, resetLoad and a
     * finished seek-bar drag set it back to true, so the full track plays through.
     */
    static Boolean isPlayer = true; //player => true; CutPlayer => false
    LinearLayout boxControl;
    ImageView btnSub1, btnAdd1, btnSub2, btnAdd2;

    CutDialogClass myCutDialog;

    private AdView adView;
    private FrameLayout adContainerView;
    /**
     * Lets loadBanner run on the first layout pass only, since the global-layout listener also
     * fires on every later pass.
     */
    private boolean initialLayoutComplete = false;
    private BroadcastReceiver mReceiver;

    /**
     * The "10" paths serve API levels below R, and the "11" paths, under the public Music
     * directory, serve R and above. The ringMp3Folder pair holds downloaded tracks and the
     * ringFolder pair holds cut results.
     */
    String path10 = Environment.getExternalStorageDirectory().toString()+ Contants.ringMp3Folder;
    String path11 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString()+ Contants.ringMp3Folder;
    String MEDIA_PATH10 = Environment.getExternalStorageDirectory().getAbsolutePath() +Contants.ringFolder;
    String MEDIA_PATH11 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString()+ Contants.ringFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView; once content is set, requesting
        // a feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.catnhac);

        Log.i("Nhac", "NOT COMMENT 11: ");

        boxControl = findViewById(R.id.boxControl);
        // Hidden until loadViewMp3 has a track loaded, so the range controls are not touched
        // before loadView has wired them.
        boxControl.setVisibility(View.GONE);
        txtProg = findViewById(R.id.txtProg);
        txtLoading = findViewById(R.id.txtLoading);
        txtTitleNhac = findViewById(R.id.txtTitleNhac);
        txtTitleNhac.setSelected(true);

        TextView txtHelp = findViewById(R.id.txtHelp);
        txtHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final HelpDialogClass myDialog = new HelpDialogClass(RingCatNhac.this);
                myDialog.setCancelable(true);
                myDialog.show();
                final Button btnHelp = myDialog.btnHelp();
                btnHelp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        myDialog.dismiss();
                    }
                });
            }
        });

        Log.i("Nhac", "NOT COMMENT 222: ");

        // Created once here and reused for every successful cut. setCancelable(false) keeps the
        // back key and outside touches from closing it.
        myCutDialog = new CutDialogClass(this);
        myCutDialog.setCancelable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myCutDialog.create();
        }

        // These are static, so they are reset here rather than kept from an earlier instance of
        // this activity.
        isPlayer = true;
        isUpload = false;

        Intent i = getIntent();

        getName = i.getStringExtra("Title");

        //for google ads
        adContainerView = findViewById(R.id.fl_adplaceholder);

        // Create an ad view and add it to the ad container.
        adView = new AdView(this);
        adContainerView.addView(adView);

        // Load the banner once the container has been laid out, so that its
        // width is known when the ad size is computed.
        adContainerView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (!initialLayoutComplete) {
                                    initialLayoutComplete = true;
                                    loadBanner();
                                }
                            }
                        });


        txtTitleNhac.setText(getName);
        // The title shown on screen also becomes the stored file name, after passing through
        // trimC.
        file_name = getName;

        UnicodeString unicodeString = new UnicodeString();
        file_name = unicodeString.trimC(file_name);


        // The mode picks the source. "ON" downloads the intent's "Url" extra. "OFF" loads
        // MediaPlayerAdapter.getDataLink() directly and shows 100%, since nothing has to be
        // fetched. A null mode shows an error message at 0%. Any other string leaves the screen in
        // its loading state.
        if (MediaPlayerAdapter.getDataOnOff() != null) {
            Log.i("Nhac", "NOT COMMENT 44: " + MediaPlayerAdapter.getDataOnOff());
            if (MediaPlayerAdapter.getDataOnOff().equals("ON")) {
                String url = i.getStringExtra("Url");
                new DownloadFileFromURL().execute(url);
                Log.i("Nhac", "NOT COMMENT 888: " + url);
            } else if (MediaPlayerAdapter.getDataOnOff().equals("OFF")) {
                String url = MediaPlayerAdapter.getDataLink();
                Log.i("Nhac", "NOT COMMENT 999: " + url);
                txtProg.setText("100%");
                loadViewMp3(url);
            }
        } else {
            txtLoading.setText("Có lỗi xảy ra, xin thử lại");
            txtProg.setText("0%");
        }


        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewx) {
                try {
                    onBackPressed();
                }catch (Exception e){
                    Log.i("Nhac", "NOT COMMENT");
                }
            }
        });


        registerBroadcastReceiver();


        // Pauses the app's main player if it is playing, so it does not sound over the preview
        // here. The play, play-cut and seek-release handlers repeat this check.
        if(MediaPlayerAdapter.mMediaPlayer!= null && MediaPlayerAdapter.mMediaPlayer.isPlaying()){
            MediaPlayerAdapter.mMediaPlayer.pause();
        }

    }

    /**
     * Runs once from the first layout pass, so getAdSize can read the container's real width.
     */
    private void loadBanner() {
        adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Converts the ad container's width to density-independent pixels for an anchored adaptive
     * banner. Example: a 1080 px container at density 2.75 gives 1080 / 2.75 ≈ 392.7, truncated to
     * 392 dp. Any exception falls back to a full-width inline adaptive size.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        try {
            float widthPixels;
            // getCurrentWindowMetrics exists from API level R on; older levels read the default
            // display's metrics instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                widthPixels = getWindowManager().getCurrentWindowMetrics().getBounds().width();
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                widthPixels = displayMetrics.widthPixels;
            }
            float density = getResources().getDisplayMetrics().density;

            float adWidthPixels = adContainerView.getWidth();

            // If the ad hasn't been laid out, default to the full screen width.
            if (adWidthPixels == 0) {
                adWidthPixels = widthPixels;
            }

            int adWidth = (int) (adWidthPixels / density);

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

        } catch (Exception e) {
            return AdSize.getInlineAdaptiveBannerAdSize(AdSize.FULL_WIDTH,AdSize.AUTO_HEIGHT);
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

        try {
            // Files of 1000 bytes or less are skipped. Otherwise resetLoad rebuilds the player
            // from filePathBell and widens the range to the whole track.
            if (filePathBell != null && (new File(filePathBell).length()>1000)) {
                resetLoad();
            }
        }catch (Exception e){
        }
    }


    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
        // The receiver was registered on the application context, so it is unregistered there too.
        // Without this it would keep calling resetLoad after this activity is gone.
        getApplicationContext().unregisterReceiver(mReceiver);
        super.onDestroy();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Builds a fresh cut player for urlpath and sets the range bar to span 0 to the total duration
     * in milliseconds, then wires every range control. It runs for each new load and from
     * resetLoad, so every call replaces mPlayerAdapter and re-sets all listeners on the same
     * views.
     */
    void loadView(String urlpath) {
        initializeUI();

        mPlayerAdapter = new MediaPlayerHolderCut(this);
        mPlayerAdapter.loadMedia(urlpath);


        ageSeekbar = findViewById(R.id.rangeSeekbar2);
        ageSeekbar.setRangeValues(0, mPlayerAdapter.getTotalTime());
        // Both thumbs start at the ends, so the whole track is selected until the trim at the end
        // of this method or a user change.
        ageSeekbar.setSelectedMaxValue(mPlayerAdapter.getTotalTime());
        ageSeekbar.setNotifyWhileDragging(true);

        txtStart = findViewById(R.id.text_start);
        txtEnd = findViewById(R.id.text_end);
        txtStart2 = findViewById(R.id.text_start2);
        txtEnd2 = findViewById(R.id.text_end2);
        txtCutOk = findViewById(R.id.text_cut_ok);
        txtEnd2.setText(Utility.milliSecondsToTimer(mPlayerAdapter.getTotalTime()));

        // setNotifyWhileDragging makes this fire during a drag as well. Each move seeks the player
        // to the new start and refreshes the start, end and length labels.
        ageSeekbar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                System.out.println("Values: " + Utility.milliSecondsToTimer(minValue.intValue()) + "-" + Utility.milliSecondsToTimer(maxValue.intValue()));
                mPlayerAdapter.seekTo(minValue);
                txtStart.setText(Utility.milliSecondsToTimer(minValue.intValue()));
                txtStart2.setText(Utility.milliSecondsToTimer(minValue.intValue()));
                txtEnd2.setText(Utility.milliSecondsToTimer(maxValue.intValue()));
                // The length label is the selected span formatted by milliSecondsToTimer, with
                // each colon replaced by the txt_play_time_m2 string and txt_play_time_s appended.
                // The same pattern recurs after every range change.
                String s1 = Utility.milliSecondsToTimer(maxValue.intValue() - minValue.intValue()).replace(":", getResources().getString(R.string.txt_play_time_m2));
                txtCutOk.setText(getResources().getString(R.string.txt_ring_will) + ": " + s1 + getResources().getString(R.string.txt_play_time_s));

            }
        });

        txtEnd.setText(Utility.milliSecondsToTimer(mPlayerAdapter.getTotalTime()));


        // The four step buttons nudge one thumb by 300 ms and seek the player to that thumb's new
        // value.
        btnSub1 = findViewById(R.id.btnSub1);
        btnSub1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only starts above 600 ms can step down, so this button never takes the start
                // below 301 ms. Example: 700 becomes 400; 600 stays at 600.
                if (ageSeekbar.getSelectedMinValue().intValue() > 600) {
                    int curentMin = ageSeekbar.getSelectedMinValue().intValue() - 300;
                    mPlayerAdapter.seekTo(curentMin);
                    ageSeekbar.setSelectedMinValue(curentMin);
                    txtStart2.setText(Utility.milliSecondsToTimer(curentMin));

                    String s1 = Utility.milliSecondsToTimer(ageSeekbar.getSelectedMaxValue().longValue() - ageSeekbar.getSelectedMinValue().longValue()).replace(":", getResources().getString(R.string.txt_play_time_m2));
                    txtCutOk.setText(getResources().getString(R.string.txt_ring_will) + ": " + s1 + getResources().getString(R.string.txt_play_time_s));

                }
            }
        });


        btnAdd1 = findViewById(R.id.btnAdd1);
        btnAdd1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The start must sit more than 600 ms before the track's end. Example: with a
                // 200000 ms track, a start of 199400 no longer moves.
                if (ageSeekbar.getSelectedMinValue().intValue() < mPlayerAdapter.getTotalTime() - 600L) {
                    int curentMin = ageSeekbar.getSelectedMinValue().intValue() + 300;
                    mPlayerAdapter.seekTo(curentMin);
                    ageSeekbar.setSelectedMinValue(curentMin);
                    txtStart2.setText(Utility.milliSecondsToTimer(curentMin));

                    String s1 = Utility.milliSecondsToTimer(ageSeekbar.getSelectedMaxValue().longValue() - ageSeekbar.getSelectedMinValue().longValue()).replace(":", getResources().getString(R.string.txt_play_time_m2));
                    txtCutOk.setText(getResources().getString(R.string.txt_ring_will) + ": " + s1 + getResources().getString(R.string.txt_play_time_s));
                }
            }
        });


        btnSub2 = findViewById(R.id.btnSub2);
        btnSub2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The adjusted end is also where playback seeks to.
                if (ageSeekbar.getSelectedMaxValue().intValue() > 600) {
                    int curentMax = ageSeekbar.getSelectedMaxValue().intValue() - 300;
                    mPlayerAdapter.seekTo(curentMax);
                    ageSeekbar.setSelectedMaxValue(curentMax);
                    txtEnd2.setText(Utility.milliSecondsToTimer(curentMax));

                    String s1 = Utility.milliSecondsToTimer(ageSeekbar.getSelectedMaxValue().longValue() - ageSeekbar.getSelectedMinValue().longValue()).replace(":", getResources().getString(R.string.txt_play_time_m2));
                    txtCutOk.setText(getResources().getString(R.string.txt_ring_will) + ": " + s1 + getResources().getString(R.string.txt_play_time_s));
                }
            }
        });

        btnAdd2 = findViewById(R.id.btnAdd2);
        btnAdd2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same upper guard for the end thumb. With a 200000 ms track the end steps up only
                // while below 199400, so it stays short of the duration.
                if (ageSeekbar.getSelectedMaxValue().intValue() < mPlayerAdapter.getTotalTime() - 600L) {
                    int curentMax = ageSeekbar.getSelectedMaxValue().intValue() + 300;
                    mPlayerAdapter.seekTo(curentMax);
                    ageSeekbar.setSelectedMaxValue(curentMax);
                    txtEnd2.setText(Utility.milliSecondsToTimer(curentMax));

                    String s1 = Utility.milliSecondsToTimer(ageSeekbar.getSelectedMaxValue().longValue() - ageSeekbar.getSelectedMinValue().longValue()).replace(":", getResources().getString(R.string.txt_play_time_m2));
                    txtCutOk.setText(getResources().getString(R.string.txt_ring_will) + ": " + s1 + getResources().getString(R.string.txt_play_time_s));
                }
            }
        });




        // Registered on MediaPlayerHolderCut's static player, read after loadMedia above. On
        // completion the button goes back to its play label, the player is reset, and isPlayer
        // returns to full-track mode.
        MediaPlayerHolderCut.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                Log.d("Cut", "onStart: setOnCompletionListener");
                isPlayer = true;
                mPlayButton.setText(getResources().getString(R.string.txt_ring_play));
                mPlayerAdapter.reset();
            }
        });

        // Shares the app's store listing as plain text through the system chooser. Any failure is
        // swallowed.
        ImageView btnChiaSe = findViewById(R.id.btnChiaSe);
        btnChiaSe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    String link = "https://play.google.com/store/apps/details?id=net.dorvidor.music";
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.menu_intro_share)));
                } catch (Exception e) {
                }
            }
        });

        // Tracks longer than 90 s start with 30 s trimmed from each end. Example: a 200000 ms
        // track gets 30000–170000, a 140000 ms span, which the cut button still refuses until the
        // range is 80000 ms or less. Tracks of 90 s or less keep the full span.
        if (mPlayerAdapter.getTotalTime() > 90000) {
            ageSeekbar.setSelectedMinValue(30000);
            ageSeekbar.setSelectedMaxValue(mPlayerAdapter.getTotalTime() - 30000L);
            txtStart2.setText(Utility.milliSecondsToTimer(30000L));
            txtEnd2.setText(Utility.milliSecondsToTimer(mPlayerAdapter.getTotalTime() - 30000L));
        }
        // Shows the initial length for whichever range was chosen above.
        String s1 = Utility.milliSecondsToTimer(ageSeekbar.getSelectedMaxValue().longValue() - ageSeekbar.getSelectedMinValue().longValue()).replace(":", getResources().getString(R.string.txt_play_time_m2));
        txtCutOk.setText(getResources().getString(R.string.txt_ring_will) + ": " + s1 + getResources().getString(R.string.txt_play_time_s));
    }

    /**
     * Shows a short toast on the application context; the download failure path uses it.
     */
    void Showtoast(String s) {
        Context context = getApplicationContext();
        CharSequence text = s;
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Shared end of both load paths. It shows the controls, builds the player through loadView,
     * and only then records urlpath as filePathBell for the cut, reset and back handlers.
     */
    void loadViewMp3(String urlpath) {
        Log.d("Cut", "onStart: create MediaPlayer: " + urlpath);

        boxControl.setVisibility(View.VISIBLE);
        loadView(urlpath);
        filePathBell = urlpath;
    }


    /**
     * Downloads the track named by its first argument into the download folder and returns the
     * saved path, or null on any failure. Progress goes to txtProg as a percentage. onPostExecute
     * then loads the saved file or shows an alert.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);

                // The extension is the first three characters after the URL's last dot,
                // lowercased, so "song.mp3?x=1" yields "mp3". Fewer than three characters there
                // make getFileExt throw, and the catch below returns null.
                String ext = getFileExt(url.toString()).toLowerCase();
                filePathBell = path10 + file_name + "." + ext;

                // From R on, the file goes under the public Music folder; below R, under the
                // external storage root. Either folder is created on first use.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    File dir = new File(path11);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    filePathBell = path11 + file_name + "." + ext;
                } else {
                    File dir = new File(path10);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }

                String folder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? path11 : path10;
                // Rejects a name that would leave the chosen folder once resolved, such as a
                // file_name containing "../". Nothing is opened or written in that case.
                if (!staysInFolder(filePathBell, folder)) {
                    return null;
                }

                URLConnection conection = url.openConnection();
                // Asking for an unencoded body makes getContentLength match the byte count the
                // read loop receives, which the percentage needs.
                conection.setRequestProperty("Accept-Encoding", "identity");
                conection.connect();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(filePathBell);

                byte data[] = new byte[1024];
                long total = 0;

                // getContentLength returns -1 when the server sends no length. That case, and
                // bodies of 100 bytes or less, skip the copy and return null, leaving the file
                // just created at zero length.
                int lenghtOfFile = conection.getContentLength();
                if (lenghtOfFile > 100) {
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Percent of the reported length read so far: 512000 of 1024000 bytes
                        // gives 50. total is a long, so total * 100 does not overflow on large
                        // files.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                    return filePathBell;
                }
                output.close();
                input.close();
                return null;
            } catch (Exception e) {
                return null;
            }
        }


        /**
         * Runs on the UI thread with each value published during the copy.
         */
        protected void onProgressUpdate(String... progress) {
            txtProg.setText(Integer.parseInt(progress[0]) + "%");
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (file_url != null) {
                loadViewMp3(file_url);
            } else {
                Showtoast(getResources().getString(R.string.txt_cut_alert_12));
            }
        }

    }


    /**
     * The downloaded copy is deleted only when filePathBell contains "Mp3" (case-sensitive); other
     * paths are kept. A null filePathBell throws into the catch, which still finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            if (filePathBell.contains("Mp3") == true) {
                File f = new File(filePathBell);
                if (f.exists()) {
                    f.delete();
                }
            }
            onStop();
            finish();
        }catch (Exception e){
            finish();
        }
    }

    /**
     * Compares directories in canonical form. expected is the parent of prefix + "x", so a prefix
     * ending in a separator names its own directory. parent is the canonical parent of path, with
     * ".." and links resolved. Returns false when either one is null.
     */
    private static boolean staysInFolder(String path, String prefix) throws IOException {
        File expected = new File(prefix + "x").getParentFile();
        File parent = new File(path).getCanonicalFile().getParentFile();
        return expected != null && parent != null && parent.equals(expected.getCanonicalFile());
    }

    /**
     * Takes the text after the last dot and keeps its first three characters. With no dot,
     * lastIndexOf gives -1 and the whole string is used, so "abcdef" becomes "abc". Fewer than
     * three characters there throw StringIndexOutOfBoundsException.
     */
    public static String getFileExt(String path) {
        String ext = path.substring(path.lastIndexOf(".") + 1);
        ext = ext.substring(0, 3);
        return ext;
    }


    /**
     * Wires the play, play-cut, reset and cut buttons and makes this activity the position bar's
     * listener. loadView calls it before creating the player; the handlers read mPlayerAdapter
     * only when clicked.
     */
    private void initializeUI() {
        mPlayButton =  findViewById(R.id.button_play);
        Button mResetButton =  findViewById(R.id.button_reset);
        mPlayCutButton =  findViewById(R.id.button_play_cut);
        mSeekbarAudio =  findViewById(R.id.seekbar_audio);
        mSeekbarAudio.setOnSeekBarChangeListener(this);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MediaPlayerAdapter.mMediaPlayer!= null && MediaPlayerAdapter.mMediaPlayer.isPlaying()){
                    MediaPlayerAdapter.mMediaPlayer.pause();
                }

                // Toggles the cut player and keeps the button label in step. Setting isPlayer to
                // true means the update loop will not stop at the range end.
                if (mPlayerAdapter.isPlaying()) {
                    mPlayerAdapter.pause();
                    mPlayButton.setText(getResources().getString(R.string.txt_ring_play));
                } else {
                    mPlayerAdapter.play();
                    mPlayButton.setText(getResources().getString(R.string.txt_ring_pause));
                }
                isPlayer = true;
            }
        });
        mPlayCutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(MediaPlayerAdapter.mMediaPlayer!= null && MediaPlayerAdapter.mMediaPlayer.isPlaying()){
                    MediaPlayerAdapter.mMediaPlayer.pause();
                }
                try {
                    // Starts from the selected range start. isPlayer false then lets
                    // mUpdateTimeTask pause playback at the range end.
                    mPlayerAdapter.seekTo(ageSeekbar.getSelectedMinValue().intValue());
                    mPlayerAdapter.play();
                    mPlayButton.setText(getResources().getString(R.string.txt_ring_pause));
                    isPlayer = false;
                }catch (Exception e){
                }
            }
        });
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetLoad();
            }
        });
        mCutButton = findViewById(R.id.button_cut_ring);
        mCutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // rangeStart is the range start in ms and lengthRing the selected length.
                    // Only lengths from 6000 to 80000 ms inclusive reach the cut. Each bound has
                    // its own alert.
                    long rangeStart = ageSeekbar.getSelectedMinValue().longValue();
                    long lengthRing = ageSeekbar.getSelectedMaxValue().longValue() - rangeStart;

                    if (lengthRing > 80000) {
                        new AlertDialog.Builder(RingCatNhac.this).setTitle(getResources().getString(R.string.txt_off_noti)).setIcon(R.mipmap.bell).setMessage(getResources().getString(R.string.txt_cut_alert_10)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                    } else if (lengthRing < 6000) {
                        new AlertDialog.Builder(RingCatNhac.this).setTitle(getResources().getString(R.string.txt_off_noti)).setIcon(R.mipmap.bell).setMessage(getResources().getString(R.string.txt_cut_alert_11)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                    } else {
                        // Disabled until CutAudioTask.onPostExecute re-enables it, so this button
                        // runs only one cut at a time.
                        mCutButton.setEnabled(false);
                        new CutAudioTask().execute();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Cuts the selected range out of filePathBell into the ring folder off the UI thread and
     * returns the new file. It returns null if the source is too small or any step fails. A
     * loading dialog is shown while it runs, and onPostExecute offers the three assignment
     * choices.
     */
    public class CutAudioTask extends AsyncTask<Void, Void, File> {
        LoadDialogClass myLoading;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            txtLoading.setText(getResources().getString(R.string.txt_cut_alert_101));

            myLoading = new LoadDialogClass(RingCatNhac.this);
            myLoading.setCancelable(true);
            myLoading.show();
        }

        @Override
        protected File doInBackground(Void... voids) {
            File cutFile;
            CheapSoundFile soundFile;
            int startPosFrame;
            int outputLengthFrames;
            try {

                File source = new File(filePathBell);
                // A source of 100 bytes or less counts as no track. That includes a missing file,
                // whose length is 0.
                if (source.length() <= 100) {
                    return null;
                }

                // The cut keeps the source's file name, so every cut of one track uses the same
                // output path.
                String cutPath = MEDIA_PATH10 + "/" + source.getName();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    File ringDir = new File(MEDIA_PATH11);
                    if (!ringDir.exists()) {
                        ringDir.mkdirs();
                    }
                    cutPath = MEDIA_PATH11 + "/" + source.getName();
                } else {
                    File ringDir = new File(MEDIA_PATH10);
                    if (!ringDir.exists()) {
                        ringDir.mkdirs();
                    }
                }

                cutFile = new File(cutPath);

                // Progress reports are ignored and always answered with true.
                CheapSoundFile.ProgressListener listener = new CheapSoundFile.ProgressListener() {
                    public boolean reportProgress(double fractionComplete) {
                        return true;
                    }
                };
                try {
                    soundFile = CheapSoundFile.create(filePathBell, listener);
                } catch (IOException e0) {
                    e0.printStackTrace();
                    System.out.println("XML Pasing Excpetion3 = " + e0);
                    // If parsing fails, soundFile stays null, and the getSampleRate call below
                    // then throws. The outer catch turns that into a null result.
                    soundFile = null;
                }

                long rangeStart = ageSeekbar.getSelectedMinValue().longValue();
                long rangeEnd = ageSeekbar.getSelectedMaxValue().longValue();

                // A start above zero is moved 160 ms (5 * 32) earlier. Example: a 30000 ms start
                // becomes 29840 ms, which is 29.84 s below; a start of 0 is left unchanged.
                if (rangeStart > 0) rangeStart = rangeStart - (5 * 32);

                float startTime = (float) rangeStart / 1000;
                float endTime = (float) rangeEnd / 1000;
                int sampleRate = soundFile.getSampleRate();
                int samplesPerFrame = soundFile.getSamplesPerFrame();

                // Both ends are converted from seconds to frame indices using the file's sample
                // rate and samples per frame. The output length is the difference in frames.
                startPosFrame = Util.secondsToFrames(startTime, sampleRate, samplesPerFrame);
                int endPosFrame = Util.secondsToFrames(endTime, sampleRate, samplesPerFrame);
                outputLengthFrames = endPosFrame - startPosFrame;
            } catch (Exception e) {
                System.out.println("XML Pasing Excpetion = " + e);
                return null;

            }
            // Reached only when the block above completed, since each of its failures returns
            // null. That is what guarantees cutFile, soundFile and the frame values are set here.
            try {
                soundFile.WriteFile(cutFile, startPosFrame, outputLengthFrames);
                return cutFile;
            } catch (Exception e0) {
                return null;
            }
        }


        @Override
        protected void onPostExecute(File result) {
            System.out.println("XML Pasing Excpetion = " + result);
	        // Re-enabled on every outcome, so a failed cut can be retried.
	        mCutButton.setEnabled(true);
	
            // Success needs a non-null, non-empty file. Otherwise the loading dialog closes and
            // the failure text is shown.
            if (result != null) {
                try {
                    if (result.length() > 0) {
                        myLoading.dismiss();
                        txtLoading.setText(getResources().getString(R.string.txt_cut_alert_1));

                        final File resultx = result;
                        myCutDialog.show();
                        // setOnClickListener replaces any listener left by an earlier cut, so each
                        // choice button acts on the latest resultx.
                        myCutDialog.RingTone().setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                System.out.println("OnClickListener: TYPE_RINGTONE");

                                // On success both the alert and the choice dialog close. On
                                // failure only the alert closes, so another type can be tried.
                                if (SetAsRingtoneOrNotification(resultx, RingtoneManager.TYPE_RINGTONE)) {
                                    new AlertDialog.Builder(RingCatNhac.this).setTitle(getResources().getString(R.string.txt_off_noti)).setIcon(R.mipmap.bell).setMessage(getResources().getString(R.string.txt_cut_alert_6)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                myCutDialog.dismiss();
                                        }
                                    }).show();
                                } else {
                                    new AlertDialog.Builder(RingCatNhac.this).setTitle(getResources().getString(R.string.txt_off_noti)).setIcon(R.mipmap.sub).setMessage(getResources().getString(R.string.txt_cut_alert_61)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        });

                        // Same flow as the ringtone button, using TYPE_ALARM and the alarm
                        // messages.
                        myCutDialog.Alarm().setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                System.out.println("OnClickListener: TYPE_ALARM");
                                if (SetAsRingtoneOrNotification(resultx, RingtoneManager.TYPE_ALARM)) {
                                    new AlertDialog.Builder(RingCatNhac.this).setTitle(getResources().getString(R.string.txt_off_noti)).setIcon(R.mipmap.bell).setMessage(getResources().getString(R.string.txt_cut_alert_7)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            myCutDialog.dismiss();
                                        }
                                    }).show();
                                } else {
                                    new AlertDialog.Builder(RingCatNhac.this).setTitle(getResources().getString(R.string.txt_off_noti)).setIcon(R.mipmap.sub).setMessage(getResources().getString(R.string.txt_cut_alert_71)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        });

                        // Same flow again for notification sounds, with TYPE_NOTIFICATION.
                        myCutDialog.NotifiTone().setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                System.out.println("OnClickListener: TYPE_NOTIFICATION");

                                if (SetAsRingtoneOrNotification(resultx, RingtoneManager.TYPE_NOTIFICATION)) {
                                    new AlertDialog.Builder(RingCatNhac.this).setTitle(getResources().getString(R.string.txt_off_noti)).setIcon(R.mipmap.bell).setMessage(getResources().getString(R.string.txt_cut_alert_8)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            myCutDialog.dismiss();
                                        }
                                    }).show();
                                } else {
                                    new AlertDialog.Builder(RingCatNhac.this).setTitle(getResources().getString(R.string.txt_off_noti)).setIcon(R.mipmap.sub).setMessage(getResources().getString(R.string.txt_cut_alert_81)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        });

                    } else {
                        myLoading.dismiss();
                        txtLoading.setText(getResources().getString(R.string.txt_cut_alert_9));
                    }

                } catch (Exception e0) {
                    // The loading dialog closes, but txtLoading keeps the in-progress text set in
                    // onPreExecute.
                    myLoading.dismiss();
                    System.out.println("XML Pasing Excpetion2 = " + e0);
                }
            } else {
                myLoading.dismiss();
                txtLoading.setText(getResources().getString(R.string.txt_cut_alert_9));
            }
        }
    }



    /**
     * Rebuilds the player from filePathBell when the file holds more than 100 bytes, then resets
     * playback and widens the range to 0..total time. Both thumbs are set after loadView, so
     * loadView's 30 s trim for long tracks does not survive a reset. Exceptions are swallowed,
     * including a null filePathBell or views not yet wired.
     */
    void resetLoad() {
        try {
            if (new File(filePathBell).length() > 100) {
                loadView(filePathBell);
            }
            isPlayer = true;
            mPlayButton.setText(getResources().getString(R.string.txt_ring_play));
            mPlayerAdapter.reset();

            ageSeekbar.setSelectedMaxValue(mPlayerAdapter.getTotalTime());
            ageSeekbar.setSelectedMinValue(0);

            txtStart.setText(Utility.milliSecondsToTimer(ageSeekbar.getSelectedMinValue().intValue()));
            txtEnd2.setText(Utility.milliSecondsToTimer(mPlayerAdapter.getTotalTime()));
            txtStart2.setText(Utility.milliSecondsToTimer(ageSeekbar.getSelectedMinValue().intValue()));
            String s1 = Utility.milliSecondsToTimer(ageSeekbar.getSelectedMaxValue().longValue() - ageSeekbar.getSelectedMinValue().longValue()).replace(":", getResources().getString(R.string.txt_play_time_m2));
            txtCutOk.setText(getResources().getString(R.string.txt_ring_will) + ": " + s1 + getResources().getString(R.string.txt_play_time_s));
        } catch (Exception e) {
        }
    }


    /**
     * Registers file in MediaStore with the flag for type and makes it the system default for that
     * type, returning whether this worked. The MIME type follows the extension: ".m4a" gives
     * audio/mp4, ".wav" gives audio/wav, and anything else gives audio/mpeg.
     */
    private boolean SetAsRingtoneOrNotification(File file, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        String filename = file.getAbsolutePath();

        String mime = "audio/mpeg";
        if (filename.endsWith(".m4a")) {
            mime = "audio/mp4";
        } else if (filename.endsWith(".wav")) {
            mime = "audio/wav";
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.txt_ring_title));

        if (RingtoneManager.TYPE_RINGTONE == type) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else if (RingtoneManager.TYPE_ALARM == type) {
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
        } else if (RingtoneManager.TYPE_NOTIFICATION == type) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        }

        // From Q on, a new MediaStore row is inserted and the bytes are copied into it through the
        // content resolver. Below Q, the row points at the file through the DATA column instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri newUri;
            try {
                newUri = this.getContentResolver().
                        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                try (OutputStream output = getContentResolver().openOutputStream(newUri)) {
                    // The whole file is read into one array of file.length() bytes with a single
                    // read call.
                    int size = (int) file.length();
                    byte[] bs = new byte[size];
                    try {

                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                        buf.read(bs, 0, bs.length);
                        buf.close();
                        output.write(bs);
                        output.close();
                        output.flush();
                    } catch (IOException e) {
                        return false;
                    }
                } catch (Exception ee) {
                    return false;
                }

                try {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
                } catch (Exception e) {
                    return false;
                }

                // Only this statement returns true on Q and above. Every failure before it returns
                // false, and the outer catch falls through to the final return false.
                return true;
            } catch (Exception e) {
            }
        } else {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri newUri;

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

            // Any existing row for the same path is deleted first, so the insert below creates the
            // row that setActualDefaultRingtoneUri then points at.
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + file.getAbsolutePath() + "\"", null);

            newUri = this.getContentResolver().insert(uri, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

            Uri uri2 = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            this.getContentResolver().insert(uri2, values);
            return true;
        }

        return false;
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Releases the cut player unless the activity is being recreated for a configuration change
     * while playing. Example: rotating during playback keeps the player; leaving the screen, or
     * rotating while paused, releases it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
	
            if (!isChangingConfigurations() || !mPlayerAdapter.isPlaying()) {
                if (mPlayerAdapter != null) {
                    mPlayerAdapter.release();
                }
            }
        } catch (Exception e) {
        }
    }



    /**
     * Self-rescheduling UI loop. Every 100 ms, while the holder's player exists and isLoadding is
     * true, it copies the position into txtStart, txtEnd and mSeekbarAudio. It stops once that
     * condition is false or an exception hits before postDelayed; the touch handlers and
     * RemoveCallBack also stop it with removeCallbacks.
     */
    public static Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            try {
                if (MediaPlayerHolderCut.mMediaPlayer != null && MediaPlayerHolderCut.isLoadding) {

                    long totaldur = MediaPlayerHolderCut.mMediaPlayer.getDuration();
                    long mCurrentPosition = MediaPlayerHolderCut.mMediaPlayer.getCurrentPosition();

                    txtStart.setText(Utility.milliSecondsToTimer(mCurrentPosition));
                    txtEnd.setText(Utility.milliSecondsToTimer(totaldur));

                    int progress = Utility.getProgressPercentage(mCurrentPosition, totaldur);
                    mSeekbarAudio.setProgress(progress);
                    // The next run is queued before the range check, so the loop keeps going after
                    // a pause at the range end.
                    mSeekbarAudio.postDelayed(this, 100);

                    // Stop playback at the end of the selected range when playing the cut
                    if (mCurrentPosition >= ageSeekbar.getSelectedMaxValue().intValue()) {
                        // Only range playback (isPlayer false) is stopped here; full-track
                        // playback runs past the selected end.
                        if (mPlayerAdapter.isPlaying() && !isPlayer) {
                            mPlayerAdapter.pause();
                            mPlayButton.setText("\u25B6");
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts the loop after 100 ms. The try absorbs a null mSeekbarAudio before initializeUI has
     * run.
     */
    public static void updateProgressBar() {
        try {
            mSeekbarAudio.postDelayed(mUpdateTimeTask, 100);
        } catch (Exception e) {
        }
    }

    /**
     * Only user drags count. While dragging, the start label shows the time under the thumb and
     * playback pauses; the seek itself waits for onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        try {
            if (fromTouch && MediaPlayerHolderCut.mMediaPlayer != null) {
                long totaldur = MediaPlayerHolderCut.mMediaPlayer.getDuration();
                int currentPosition = Utility.progressToTimer(seekBar.getProgress(), (int) totaldur);
                txtStart.setText(Utility.milliSecondsToTimer(currentPosition));
                mPlayerAdapter.pause();

            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        try {
            mSeekbarAudio.removeCallbacks(mUpdateTimeTask);
        } catch (Exception e) {
        }
    }

    /**
     * On release, this pauses the app's main player and resumes the cut player at the time the
     * thumb maps to. It then restarts the loop and switches to full-track mode so the range end no
     * longer stops playback. removeCallbacks before updateProgressBar keeps a single run pending.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        try {
            if(MediaPlayerAdapter.mMediaPlayer!= null && MediaPlayerAdapter.mMediaPlayer.isPlaying()){
                MediaPlayerAdapter.mMediaPlayer.pause();
            }
            if (MediaPlayerHolderCut.mMediaPlayer != null) {
                mPlayerAdapter.play();
                mSeekbarAudio.removeCallbacks(mUpdateTimeTask);
                long totaldur = MediaPlayerHolderCut.mMediaPlayer.getDuration();
                int currentPosition = Utility.progressToTimer(seekBar.getProgress(), (int) totaldur);
                // forward or backward to certain seconds
                MediaPlayerHolderCut.mMediaPlayer.seekTo(currentPosition);
                updateProgressBar();
                mPlayButton.setText(getResources().getString(R.string.txt_ring_pause));
                isPlayer = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resets the position bar to 0 and stops the loop. It does nothing unless the holder's player
     * exists.
     */
    public static void RemoveCallBack() {
        try {
            if (MediaPlayerHolderCut.mMediaPlayer != null) {
                mSeekbarAudio.setProgress(0);
                mSeekbarAudio.removeCallbacks(mUpdateTimeTask);
            }
        } catch (Exception e) {
        }
    }

    /**
     * On screen on, off or unlock broadcasts while the keyguard is locked, resetLoad reloads the
     * track and resets the range. The receiver is registered on the application context and
     * unregistered in onDestroy.
     */
    private void registerBroadcastReceiver() {  //Screen on/off
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // This check repeats the filter's three actions, so every delivered broadcast
                // reaches the keyguard test. With the device unlocked, only the log line runs.
                if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON)) {
                    if (myKM.inKeyguardRestrictedInputMode()) {
                        resetLoad();
                        // it is locked
                        System.out.println("Screen off LOCKED");
                    } else {
                        // it is not locked
                        System.out.println("Screen off UNLOCKED");
                    }
                }
            }
        };
        getApplicationContext().registerReceiver(mReceiver, filter);
    }
}
