/*
 * Robolectric tests of downloading a streamed playlist from PlayerActivity into the music folder
 * through the TaiAudio screen. Each test checks the files written, the Playlist row in SQLite and
 * the screen's status text. setUp starts the host with audio read permission and registered
 * storage stats. The download helper then opens the player on playlist 3, waits for its track
 * list, optionally replaces the list or icon link, and taps download. The helpers poll the main
 * looper with real sleeps because downloads run on background threads, and one test runs its own
 * loopback socket as a slow icon host.
 */
package net.dorvidor.music;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.dorvidor.host.Host;
import net.dorvidor.host.HostRunner;
import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.playlist.SqLiteQuerys;
import net.dorvidor.stubserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class DownloadTest {
    Application app;
    /**
     * Icon link that download injects when set; null keeps the one the player loaded, and only the
     * slow-icon test sets it.
     */
    String icon;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Registers block counts for external storage, so StatFs reads of it return these values.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /**
     * Opens the player on playlist 3 as Home does, waits for its track list (replaced by tracks when given, and its icon
     * link by icon when set) and taps download, in the player opened again from the now-playing bar where asked; returns
     * the download screen it opens, or null.
     */
    TaiAudio download(String tracks, boolean fromTheBar) {
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("Check", "ONLIST").putExtra("Id", "3")
                .putExtra("Title", "Rain sounds").putExtra("Icon", Contants.pathThumb + "rain-forest.jpg")
                .putExtra("Intro", "Soft rain in the forest").putExtra("Genre", "Nature sounds").putExtra("PlayTime", "1:21");
        // Cleared first so the wait below ends only once this player has loaded its own list, not
        // one left over from an earlier call.
        Contants.listMp3 = null;
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        waitFor(() -> Contants.listMp3 != null);
        if (tracks != null) {
            Contants.listMp3 = tracks;
        }
        if (icon != null) {
            MediaPlayerAdapter.setIconLink(icon);
        }
        if (fromTheBar) {
            // AGAIN reopens the player the way the now-playing bar does, with no playlist extras
            // of its own.
            player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("Check", "AGAIN")).setup().get();
        }
        player.findViewById(R.id.btnTaiXuong).performClick();
        // When the playlist is already saved, the button starts no screen, and null is returned
        // for that case.
        Intent next = shadowOf(player).getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(TaiAudio.class, next).setup().get();
    }

    void waitForState(TaiAudio screen, int text) {
        TextView state = screen.findViewById(R.id.txtTC);
        waitFor(() -> state.getText().toString().equals(app.getString(text)));
    }

    String link() {
        Cursor row = new SqLiteQuerys(app).getReadableDatabase().rawQuery("SELECT Link FROM Playlist WHERE Id=?", new String[]{"3"});
        // Returns the literal "no row" when playlist 3 is absent, which the failed-download test
        // asserts.
        return row.moveToFirst() ? row.getString(0) : "no row";
    }

    @Test
    public void downloadsEveryTrackAndSavesThePlaylist() {
        TaiAudio screen = download(null, true);
        waitForState(screen, R.string.txt_dl_oke);
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progressbar_dl)).getProgress());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + Contants.musicFolder);
        // the stand-in server's MP3: 144-byte frames of 36 ms
        assertEquals((60 * 32000 + 1151) / 1152 * 144, new File(folder, "rain-1.mp3").length());
        // For 15 s: 15 × 32000 = 480000 samples round up to 417 frames of 1152, and 417 × 144 =
        // 60048 bytes.
        assertEquals((15 * 32000 + 1151) / 1152 * 144, new File(folder, "rain-2.mp3").length());
        assertEquals((6 * 32000 + 1151) / 1152 * 144, new File(folder, "rain-3.mp3").length());
        assertEquals("rain-1.mp3,rain-2.mp3,rain-3.mp3", link());
        Cursor row = new SqLiteQuerys(app).getReadableDatabase().rawQuery("SELECT Title, Genre, Icon, PlayTime FROM Playlist WHERE Id=?", new String[]{"3"});
        row.moveToFirst();
        // The Icon column stores the cached file name, while the image itself is written to the
        // cache directory.
        assertEquals("Rain sounds|Nature sounds|rain-1.jpg|1:21", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2) + "|" + row.getString(3));
        assertEquals(true, new File(app.getCacheDir(), "rain-1.jpg").length() > 100);

        ImageView banner = screen.findViewById(R.id.imgDowload);
        // The banner's tag is the link it opens. It is set asynchronously, so the test waits for
        // it before tapping.
        waitFor(() -> banner.getTag() != null);
        banner.performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(banner.getTag().toString(), open.getDataString());

        // Opening the screen again with the same intent reports the playlist as saved. Tapping
        // download in a fresh player then starts no screen and toasts the same text.
        TaiAudio again = Robolectric.buildActivity(TaiAudio.class, screen.getIntent()).setup().get();
        assertEquals(app.getString(R.string.txt_dl_saved), ((TextView) again.findViewById(R.id.txtTC)).getText().toString());
        assertNull(download(null, false));
        assertEquals(app.getString(R.string.txt_dl_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadSaysSoAndDropsTheRow() {
        // A missing second track fails the whole download, and no Playlist row remains, not even
        // for the track that did arrive.
        TaiAudio screen = download("rain-1.mp3,no-such-track.mp3", false);
        waitForState(screen, R.string.txt_dl_not);
        assertEquals("no row", link());
        // a track the server sends with no length leaves no file that the next download would take as done
        ReflectionHelpers.<Map<String, Integer>>getStaticField(ContentServer.class, "trackSeconds").put("rain-0.mp3", 0);
        waitForState(download("rain-0.mp3", false), R.string.txt_dl_not);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + Contants.musicFolder, "rain-0.mp3").exists());
    }

    @Test
    public void aSlowOrMissingIconNeitherHoldsTheScreenNorLosesThePlaylist() throws Exception {
        // shown releases the server thread, and answered records whether any request got past that
        // point.
        CountDownLatch shown = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        // Port 0 picks a free loopback port. Closing the socket at the end of the try makes accept
        // throw, which ends the thread.
        try (ServerSocket host = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // an icon host that answers "not found", and only once the screen is up (or 10 s after it is called)
            new Thread(() -> {
                try {
                    while (true) {
                        try (Socket call = host.accept()) {
                            shown.await(10, TimeUnit.SECONDS);
                            answered.set(true);
                            call.getInputStream().read(new byte[8192]);
                            call.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                        }
                    }
                } catch (Exception closed) {
                }
            }).start();
            icon = "http://127.0.0.1:" + host.getLocalPort() + "/rain-forest.jpg";
            TaiAudio screen = download(null, false);
            // download returned before the icon host answered, so the screen did not wait for the
            // icon.
            assertFalse(answered.get());
            shown.countDown();
            waitForState(screen, R.string.txt_dl_oke);
            // Even though the icon host answers 404, all three tracks still end up in the saved
            // link list.
            assertEquals("rain-1.mp3,rain-2.mp3,rain-3.mp3", link());
        }
    }

    @Test
    public void tracksAlreadyInTheFolderStillEnterTheLinkList() {
        // a list of one track is stored when its download ends
        waitForState(download("rain-2.mp3", false), R.string.txt_dl_oke);
        assertEquals("rain-2.mp3", link());
        // a new database (the app installed again) while the files stay in the music folder
        new SqLiteQuerys(app).DELETE_DATA(3);
        waitForState(download("rain-2.mp3", false), R.string.txt_dl_oke);
        assertEquals("rain-2.mp3", link());
        new SqLiteQuerys(app).DELETE_DATA(3);
        // Two full downloads with the files already on disk must still record all three names in
        // list order.
        waitForState(download(null, false), R.string.txt_dl_oke);
        new SqLiteQuerys(app).DELETE_DATA(3);
        waitForState(download(null, false), R.string.txt_dl_oke);
        assertEquals("rain-1.mp3,rain-2.mp3,rain-3.mp3", link());
    }

    /** Idles the main looper until done, for up to 10 s, while the app's background threads work. */
    static void waitFor(BooleanSupplier done) {
        // Bounds real time to 10000 ms, advancing the looper 50 ms each round with a 20 ms sleep
        // between rounds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
