/*
 * Downloads the MP3 tracks of the item chosen in MediaPlayerAdapter into a music folder, one at a
 * time on a single-thread executor, and records them in the SQLite Playlist table. onCreate makes
 * sure the database and folder exist, starts loadJson for a promotional image, and stops early
 * when the item is already saved or no track list exists. Otherwise the first queued task fetches
 * the item's icon and inserts the playlist row through SaveImage. Then MusicSave downloads each
 * entry of linkArr, and each finished or already-present track advances the shared currentIndex,
 * queues the next MusicSave on a fresh executor and stores mangLink as the row's link. A failed or
 * too-short download deletes the row. An adaptive banner ad loads after the first layout pass.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.playlist.MySQLiteHelper;
import net.dorvidor.playlist.Playlist;
import net.dorvidor.playlist.SqLiteQuerys;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TaiAudio extends Activity {
    public ProgressBar progressBar;
    Intent intent;
    String fname;
    TextView txtProg, txtTC, txtTitleDl;
    List<String> linkArr;
    /**
     * file_name and getName both hold the title from the "Title" extra after trimC; playtime comes
     * from the "PlayTime" extra in SaveImage.
     */
    String file_name = "Relaxing.mp3", getName, playtime;
    String TAG = "TaiNhac";
    /**
     * MEDIA_PATH10 is used below API 30 and MEDIA_PATH11 (public Music directory) from API 30 (R)
     * on; MusicSave.run builds file paths the same way.
     */
    String MEDIA_PATH10
            = Environment.getExternalStorageDirectory().getAbsolutePath() + Contants.musicFolder;
    String MEDIA_PATH11
            = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + Contants.musicFolder;
    private FrameLayout adContainerView;
    private AdView adView;
    private SqLiteQuerys dataHelper = null;
    ExecutorService executorService;
    /**
     * Index into linkArr of the track being downloaded; it is changed only inside callbacks posted
     * to the UI thread.
     */
    int currentIndex = 0;
    /**
     * The global layout listener fires on every layout pass; this flag keeps loadBanner to the
     * first one.
     */
    private boolean initialLayoutComplete = false;
    private String intro;
    private String genre;
    /**
     * Accumulates every link a MusicSave was created for, each followed by a comma, e.g.
     * "a.mp3,b.mp3,".
     */
    String mangLink = "";

    @Override
    public void onCreate(Bundle savedInstanceState) { // gọi đầu tiên khi Activity được tạo
        super.onCreate(savedInstanceState); // Gọi phương thức onCreate() của lớp cha Activity để đảm bảo rằng lớp Activity hoạt động đúng cách
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.taiaudio);

        // Errors from preparing the database are ignored here and would surface only in later
        // queries.
        try {
            MySQLiteHelper myDbHelper = new MySQLiteHelper(this.getApplicationContext());
            myDbHelper.createDataBase();
        } catch (Exception e) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File musicDir = new File(MEDIA_PATH11);
            if (!musicDir.exists()) {
                musicDir.mkdirs();
            }
        } else {
            File musicDir = new File(MEDIA_PATH10);
            if (!musicDir.exists()) {
                musicDir.mkdirs();
            }
        }
        // Runs independently of the downloads; its result only sets up the promo image and its
        // click target.
        new loadJson().execute();
        progressBar = findViewById(R.id.progressbar_dl);
        txtProg = findViewById(R.id.txtProg);
        txtTC = findViewById(R.id.txtTC);
        txtTitleDl = findViewById(R.id.txtTitleDl);
        TextView txtTitleNhac = findViewById(R.id.txtTitleNhac);
        txtTitleNhac.setSelected(true);
        UnicodeString unicode = new UnicodeString();
        intent = getIntent();
        getName = intent.getStringExtra("Title");
        getName = unicode.trimC(getName);
        txtTitleDl.setText(getName);
        file_name = getName;
        file_name = unicode.trimC(file_name);
        // The item id is concatenated into the SQL. Any matching row means the item was saved
        // before, so no download starts.
        String query = "SELECT * FROM Playlist WHERE Id=" + MediaPlayerAdapter.getDataId() + " ORDER BY _id DESC";
        dataHelper = new SqLiteQuerys(getApplicationContext());
        Cursor cursor = dataHelper.SELECTSQL(query);
        int dem = cursor.getCount();
        cursor.close();
        dataHelper.CloseBD();
        if (dem > 0) {
            txtTC.setText(getResources().getString(R.string.txt_dl_saved));
            return;
        }
        if (Contants.listMp3 == null) {
            txtTC.setText(getResources().getString(R.string.txt_dl_not));
            return;
        }
        // Splits the comma-separated track list, e.g. "a.mp3,b.mp3" gives two entries downloaded
        // in that order.
        linkArr = new ArrayList<>(Arrays.asList(Contants.listMp3.split(",")));
        // Turns off StrictMode thread-policy checks for the UI thread, where the download
        // callbacks below open SQLite and update the row.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The icon is fetched on the download thread, ahead of the first track, and the row is saved
        // even without it, so that each finished track's link update finds the row.
        executorService = Executors.newFixedThreadPool(1);
        executorService.execute(() -> {
            // bmp stays null on any failure (120-second timeouts), and SaveImage then inserts the
            // row without writing an image file.
            Bitmap bmp = null;
            try {
                URL url = new URL(MediaPlayerAdapter.getIconLink());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(120000);
                conn.setReadTimeout(120000);
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
            } catch (Exception e) {
            }
            SaveImage(bmp);
        });
        // Queued behind the icon task on the same single thread, so the row exists before any
        // track finishes. The constructor runs now on the UI thread, adds the first link to
        // mangLink and shows "(1/N)".
        executorService.execute(new MusicSave(linkArr.get(currentIndex)));
        final ImageView btnApp = findViewById(R.id.imgDowload);
        btnApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String link = btnApp.getTag().toString();
                    // The tag is set in loadJson.onPostExecute; before that getTag() is null and
                    // the exception is only logged. Links of 10 characters or fewer are ignored.
                    if (link.length() > 10) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                } catch (Exception e) {
                    Log.i(TAG, "NOT APP");
                }
            }
        });

        final ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    onBackPressed();
                } catch (Exception ignored) {
                    Log.i("Nhac", "NOT COMMENT");
                }
            }
        });
        final ImageView btnChiaSe = findViewById(R.id.btnChiaSe);
        btnChiaSe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String linkOne = MediaPlayerAdapter.getDataTitle() + "\n" + "https://www.calm-app.example";
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, linkOne);
                    startActivity(Intent.createChooser(share, getName.toString()));
                } catch (Exception ignored) {
                    Log.i("Nhac", "NOT COMMENT");
                }
            }
        });
        try {
            adContainerView = findViewById(R.id.fl_adplaceholder);
            adView = new AdView(this);
            adContainerView.addView(adView);
            // The container's width is known only after layout, so the banner is requested on the
            // first global layout.
            adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    () -> {
                        if (!initialLayoutComplete) {
                            initialLayoutComplete = true;
                            // Load cái quảng cáo ở chỗ này
                            loadBanner();
                        }
                    });
        } catch (Exception ignored) {

        }
    }

    private void loadBanner() {
        adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Starts from the window width (WindowMetrics on API 30+, display metrics before) and prefers
     * the container's width when it is nonzero, then converts pixels to dp. Example: 1080 px at
     * density 2.75 gives 392 dp. Any exception falls back to a full-width inline adaptive size.
     */
    private AdSize getAdSize() {
        try {
            int adWidthPixels;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                Rect bounds = windowMetrics.getBounds();
                adWidthPixels = bounds.width();
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                adWidthPixels = displayMetrics.widthPixels;
            }

            float density = getResources().getDisplayMetrics().density;
            float widthPixels = adWidthPixels;
            if (adContainerView.getWidth() != 0) {
                widthPixels = adContainerView.getWidth();
            }
            int adWidth = (int) (widthPixels / density);

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        } catch (Exception ignored) {
            return AdSize.getInlineAdaptiveBannerAdSize(
                    AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
        }
    }

    private void SaveImage(Bitmap finalBitmap) {
        // Runs on the executor before the first MusicSave, so currentIndex is 0. Every ".mp3" is
        // removed and ".jpg" appended, e.g. "song.mp3" becomes "song.jpg" in the cache directory.
        fname = linkArr.get(currentIndex).replace(".mp3", "") + ".jpg";
        File file = new File(getCacheDir(), fname);
        Log.d(TAG, "Cache FileCache: " + getCacheDir() + "/" + fname);
        // An existing cache image is kept and not rewritten.
        if (file.exists()) {
            Log.d(TAG, "Cache Ext: " + fname);
        } else if (finalBitmap != null) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
            }
        }

        // The row is inserted even without a bitmap, and its icon field always names the expected
        // cache file. The link field is filled later by UPDATE_PLAYLIST in MusicSave.
        intro = intent.getStringExtra("Intro");
        genre = intent.getStringExtra("Genre");
        playtime = intent.getStringExtra("PlayTime");
        dataHelper = new SqLiteQuerys(getApplicationContext());
        Playlist item = new Playlist();
        item.setMId(MediaPlayerAdapter.getDataId());
        item.setIcon(fname);
        item.setTitle(MediaPlayerAdapter.getDataTitle());
        item.setIntro(intro);
        item.setGenre(genre);
        item.setPlayTime(playtime);
        dataHelper.INSERT_ICON(item);
        dataHelper.CloseBD();
        dataHelper = null;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before the activity's own teardown runs.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Fetches the promo description off the UI thread in getData, then sizes and loads the banner
     * image on the UI thread.
     */
    class loadJson extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            return getData();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("Tag", "Vales: " + result);
            if (result != null) {
                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;
                    // parts holds img, link, width and height in that order. Height keeps the
                    // server's aspect ratio across the screen width, e.g. screen 1080, width 600
                    // and height 300 give 540 px. A missing part, bad number or zero width throws
                    // and is printed.
                    String parts[] = result.split("::");
                    ImageView bannerDialog = findViewById(R.id.imgDowload);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.height = width * Integer.parseInt(parts[3]) / Integer.parseInt(parts[2]);
                    layoutParams.bottomMargin = 5;
                    layoutParams.topMargin = 5;
                    bannerDialog.setLayoutParams(layoutParams);
                    bannerDialog.setTag(parts[1]);
                    Picasso.get().load(parts[0]).fit().error(R.mipmap.cloud).into(bannerDialog);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a GET carrying the device language, reads the JSON fields img, link, width and height,
     * and joins them with "::". Any failure returns null, so onPostExecute leaves the banner
     * untouched.
     */
    public String getData() {
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 120000);
        HttpClient client = new DefaultHttpClient(httpParameters);
        client.getParams()
                .setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        HttpGet getRequest = new HttpGet(
                "http://www.calm-app.example/jsonimg/?key=android&ac=load&lang=" + Locale.getDefault().getLanguage()
        );

        try {
            HttpResponse getResponse = client.execute(getRequest);
            HttpEntity getResponseEntity = getResponse.getEntity();
            String valueReturn = EntityUtils.toString(getResponseEntity);
            // The connection manager is shut down on both the success and failure paths.
            client.getConnectionManager().shutdown();
            JSONObject objectJson = new JSONObject(valueReturn);
            String img = objectJson.getString("img");
            String link = objectJson.getString("link");
            String width = objectJson.getString("width");
            String height = objectJson.getString("height");
            return img + "::" + link + "::" + width + "::" + height;
        } catch (Exception e) {
            e.printStackTrace();
            client.getConnectionManager().shutdown();
            return null;
        }
    }

    class MusicSave implements Runnable {
        public String mp3 = "";

        /**
         * Each call site shown runs on the UI thread. The link is appended to mangLink before the
         * download starts, and the counter shows currentIndex + 1 of the total, e.g. "(2/3)" for
         * the second of three tracks.
         */
        public MusicSave(String id) {
            mangLink += id + ",";
            mp3 = id;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtTC.setText(getResources().getString(R.string.txt_dl_wait) + " (" + (currentIndex + 1) + "/" + linkArr.size() + ")");
                }
            });
        }

        public void run() {
            // The URL is Contants.pathMp3 plus the track name. The first connection is used only
            // for its content length, and the bytes come from a second stream opened by
            // url.openStream().
            String fileUrl = Contants.pathMp3 + mp3;
            InputStream input = null;
            OutputStream output = null;
            File filecheck = null;
            try {
                URL url = new URL(fileUrl);
                URLConnection conexion = url.openConnection();
                // Asking for an unencoded body keeps getContentLength equal to the raw byte count
                // that the percentage divides by.
                conexion.setRequestProperty("Accept-Encoding", "identity");
                conexion.connect();
                input = new BufferedInputStream(url.openStream(), 8192);
                String fname = Environment.getExternalStorageDirectory().toString() + Contants.musicFolder + mp3;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    fname = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + Contants.musicFolder + mp3;
                }
                Log.i("Nhac", "NOT COMMENT: " + fname);
                filecheck = new File(fname);
                // A track already on disk is not downloaded again and counts as complete.
                if (filecheck.exists()) {
                    Log.i("Nhac", "NOT COMMENT 55: " + fname);
                    input.close();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The running executor is shut down and replaced by a new single
                            // thread for the next track. After the last track, the UI thread waits
                            // up to 10 minutes for the old executor to end.
                            if (currentIndex < linkArr.size() - 1) {
                                try {
                                    currentIndex++;
                                    txtProg.setText("99%");
                                    executorService.shutdown();
                                    executorService = Executors.newFixedThreadPool(1);
                                    executorService.execute(new MusicSave(linkArr.get(currentIndex)));
                                } catch (Exception e) {

                                }
                            } else {
                                txtProg.setText("100%");
                                txtTC.setText(getResources().getString(R.string.txt_dl_oke));
                                executorService.shutdown();
                                try {
                                    executorService.awaitTermination(10, TimeUnit.MINUTES);
                                } catch (Exception e) {
                                }
                            }
                            // The link is written after every track. When a next track was queued,
                            // its constructor has already appended its name, so after the first of
                            // "a.mp3,b.mp3" the row stores "a.mp3,b.mp3" with the trailing comma
                            // stripped.
                            SqLiteQuerys dataHelper = new SqLiteQuerys(getApplicationContext());
                            Playlist item = new Playlist();
                            String uLink = "";
                            if (mangLink.endsWith(",")) {
                                uLink = mangLink.substring(0, mangLink.length() - 1);
                            } else {
                                uLink = mangLink;
                            }
                            item.setLink(uLink);
                            dataHelper.UPDATE_PLAYLIST(item, MediaPlayerAdapter.getDataId());
                            dataHelper.CloseBD();
                        }
                    });

                } else {
                    Log.i("Nhac", "NOT COMMENT 0: " + fname);
                    output = new FileOutputStream(fname);
                    byte data[] = new byte[1024];
                    long total = 0;
                    int progress = 0;
                    int count = 0;
                    // getContentLength gives -1 when unknown. Any length of 100 or less counts as
                    // failure: the file is deleted and the playlist row removed.
                    int lenghtOfFile = conexion.getContentLength();
                    Log.i("Nhac", "NOT COMMENT 1: " + lenghtOfFile);
                    if (lenghtOfFile > 100) {
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                            // Long arithmetic avoids overflow; e.g. 512000 of 2048000 bytes gives
                            // 25. At exactly 100 the label shows 99% until the completion step
                            // writes 100%.
                            progress = (int) (total * 100L / lenghtOfFile);
                            final int progressValue = progress;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(progressValue);
                                    if (progressValue == 100) {
                                        txtProg.setText((progressValue - 1) + "%");
                                    } else {
                                        txtProg.setText(progressValue + "%");
                                    }
                                }
                            });
                        }
                    } else {
                        filecheck.delete();
                        runOnUiThread(() -> {
                            txtTC.setText(getResources().getString(R.string.txt_dl_not));
                            SqLiteQuerys dataHelper = new SqLiteQuerys(getApplicationContext());
                            dataHelper.DELETE_DATA(MediaPlayerAdapter.getDataId());
                            dataHelper.CloseBD();
                        });
                    }
                    // Progress reaches 100 only when the bytes read equal or exceed the declared
                    // length. A stream that ends sooner queues no next track and writes no link.
                    if (progress >= 100) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (currentIndex < linkArr.size() - 1) {
                                    currentIndex++;
                                    executorService.shutdown();
                                    executorService = Executors.newFixedThreadPool(1);
                                    executorService.execute(new MusicSave(linkArr.get(currentIndex)));
                                } else {
                                    txtProg.setText("100%");
                                    txtTC.setText(getResources().getString(R.string.txt_dl_oke));
                                    executorService.shutdown();
                                    try {
                                        executorService.awaitTermination(10, TimeUnit.MINUTES);
                                    } catch (Exception e) {
                                    }
                                }
                                SqLiteQuerys dataHelper = new SqLiteQuerys(getApplicationContext());
                                Playlist item = new Playlist();
                                String uLink = "";
                                if (mangLink.endsWith(",")) {
                                    uLink = mangLink.substring(0, mangLink.length() - 1);
                                } else {
                                    uLink = mangLink;
                                }
                                item.setLink(uLink);
                                dataHelper.UPDATE_PLAYLIST(item, MediaPlayerAdapter.getDataId());
                                dataHelper.CloseBD();
                            }
                        });
                    }
                    // The streams are closed after the completion callback is posted, and that
                    // callback runs later on the UI thread.
                    output.flush();
                    output.close();
                    input.close();
                }
            } catch (Exception e) {
                // The partial file is deleted only when the output stream was opened. Any failure
                // then shows the not-available message and deletes the whole playlist row,
                // including tracks finished earlier.
                Log.i("Nhac", "NOT COMMENT: " + e);
                try {
                    if (output != null) {
                        output.close();
                        filecheck.delete();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception ignored) {
                }
                runOnUiThread(
                        () -> {
                            txtTC.setText(getResources().getString(R.string.txt_dl_not));
                            SqLiteQuerys dataHelper = new SqLiteQuerys(getApplicationContext());
                            dataHelper.DELETE_DATA(MediaPlayerAdapter.getDataId());
                            dataHelper.CloseBD();
                        }
                );
            }
        }
    }
}
