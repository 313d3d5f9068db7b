/*
 * Robolectric tests, run under HostRunner, that drive the music service and PlayerActivity end to
 * end. They cover opening streamed and saved playlists, the transport buttons, seeking,
 * notification actions, audio focus and noisy-output pauses, and browsing by an outside client.
 * The public static helpers are shared: start and stop bracket each test, open waits until both
 * the MediaPlayer and the activity report playing, and tap, playToEnd and run advance the main
 * looper's clock in fixed steps. The state being checked lives in statics, namely
 * MediaPlayerAdapter.mMediaPlayer and the PlayerActivity repeat and shuffle flags, so stop must
 * clear them before the next test runs.
 */
package net.dorvidor.mediaplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;

import net.dorvidor.host.Host;
import net.dorvidor.host.HostRunner;
import net.dorvidor.music.Contants;
import net.dorvidor.music.PlayerActivity;
import net.dorvidor.music.R;
import net.dorvidor.playlist.Playlist;
import net.dorvidor.playlist.SqLiteQuerys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class PlaybackTest {
    /**
     * The service that Host.start returns, created anew for each test by setUp.
     */
    MusicServicePlay service;

    @Before
    public void setUp() throws Exception {
        service = start();
    }

    /** Starts the host; frames come with the clock, as on a device, so that the spinning disc does not move it. */
    public static MusicServicePlay start() throws Exception {
        MusicServicePlay service = Host.start();
        ShadowChoreographer.setPaused(true);
        return service;
    }

    @After
    public void tearDown() {
        stop();
    }

    /** Ends what plays, so that the next test starts with no player. */
    public static void stop() {
        // Stops playback through the same callback the media session uses. The static player and
        // the two static mode flags are then cleared by hand, because playing(), source() and the
        // mode asserts read those statics directly.
        MusicServicePlay.mCallback.onStop();
        MediaPlayerAdapter.mMediaPlayer = null;
        PlayerActivity.isRepeat = false;
        PlayerActivity.isShuffle = false;
    }

    /**
     * Polls up to 1000 times; each round runs one 16 ms frame of the looper clock plus 5 ms of
     * real sleep so background threads can progress, which caps the wait near 16 s of clock time.
     * The final assertTrue fails the test if the condition never held.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            frame();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the main looper run for one frame of the clock. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Lets the clock run for the given time in small steps: with frames paused, a step ends at the next frame, which
     * lets through what a layout pass holds back.
     */
    public static void run(Duration time) {
        // Rounds the time up to whole 50 ms steps: 2000 ms is 40 steps, while 130 ms runs 3 steps,
        // which is 150 ms.
        for (long t = 0; t < time.toMillis(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * False both when no player exists and when one exists but is paused or stopped.
     */
    public static boolean playing() {
        return MediaPlayerAdapter.mMediaPlayer != null && MediaPlayerAdapter.mMediaPlayer.isPlaying();
    }

    /** Opens the player on a playlist of the stand-in's catalog, as the lists do, and waits until it plays. */
    public static PlayerActivity openStream(String id, String title) throws Exception {
        // Uses the same extras the lists pass. ONLIST with an id makes the player fetch that
        // playlist's tracks, which then play as URLs under Contants.pathMp3, as the first test
        // asserts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("Check", "ONLIST")
                .putExtra("Id", id).putExtra("Title", title).putExtra("Icon", Contants.pathThumb + "rain-forest.jpg");
        return open(intent);
    }

    /** Saves a playlist of two small MP3 files as the download does, and opens the player on it. */
    public static PlayerActivity openSaved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This is the folder the player reads saved files from, as controlsWalkTheSavedList checks
        // through source().
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + Contants.musicFolder);
        folder.mkdirs();
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            byte[] mp3 = new byte[84 * 144]; // 84 silent MPEG-1 layer III frames of 32 kbit/s at 32 kHz: 3 s
            // Writes the four-byte header at the start of each 144-byte frame and leaves every
            // other byte zero.
            for (int i = 0; i < mp3.length; i += 144) {
                mp3[i] = (byte) 0xFF;
                mp3[i + 1] = (byte) 0xFB;
                mp3[i + 2] = (byte) 0x18;
                mp3[i + 3] = (byte) 0xC0;
            }
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                out.write(mp3);
            }
        }
        // The row ties playlist id 77 to its comma-separated file names, the same format
        // Contants.listMp3 holds for streams.
        Playlist row = new Playlist();
        row.setMId(77);
        row.setTitle("Saved rain");
        row.setLink("a.mp3,b.mp3");
        SqLiteQuerys db = new SqLiteQuerys(app);
        db.INSERT_DATA(row);
        db.CloseBD();
        // OFF with the row's id opens the saved copy rather than fetching a list.
        return open(new Intent(app, PlayerActivity.class).putExtra("Check", "OFF").putExtra("Id", "77"));
    }

    public static PlayerActivity open(Intent intent) throws Exception {
        // setup drives the activity through create, start, resume and its first layout before the
        // wait begins.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Waits on the activity's own flag as well as the MediaPlayer, so the screen has seen the
        // playing state before a test touches its buttons.
        waitFor(() -> playing() && player.mIsPlaying);
        return player;
    }

    /** The file or URL that the MediaPlayer plays. */
    public static String source() {
        // The shadow only exposes a source object, so its private dataSource field is read by
        // reflection. The result is a file path for saved tracks and a full URL for streams.
        return ReflectionHelpers.getField(shadowOf(MediaPlayerAdapter.mMediaPlayer).getDataSource(), "dataSource");
    }

    /** Taps a button and waits until a track plays (the skip buttons then wait 2 s before the next tap). */
    static void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // One frame lets the click's main-thread work run; waitFor then polls until a track plays.
        frame();
        waitFor(PlaybackTest::playing);
        run(Duration.ofMillis(2000));
    }

    /** Lets the clock run to just past the end of the track. */
    static void playToEnd() throws Exception {
        MediaPlayer mp = MediaPlayerAdapter.mMediaPlayer;
        // Example: at 1200 ms into a 3000 ms track this runs 3000 - 1200 + 300 = 2100 ms. The
        // extra 300 ms carries the clock past the end so completion handling fires.
        run(Duration.ofMillis(mp.getDuration() - mp.getCurrentPosition() + 300));
        // Then waits for the next or repeated track to play; the callers tell which one it is
        // through source().
        waitFor(PlaybackTest::playing);
    }

    static String actions(Notification n) {
        StringBuilder b = new StringBuilder();
        // Each title is followed by a semicolon, so three actions give for example
        // "Previous;Pause;Next;".
        for (Notification.Action a : n.actions) b.append(a.title).append(';');
        return b.toString();
    }

    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void openingAPlaylistPlaysInTheForeground() throws Exception {
        openStream("3", "Rain sounds");
        // The list's first track plays first, as a URL under pathMp3, and the session's current
        // item uses its file name as the media id.
        assertEquals(Contants.pathMp3 + "rain-1.mp3", source());
        assertEquals("rain-1.mp3", service.mPlayback.getCurrentMedia().getDescription().getMediaId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Rain sounds", n.extras.getString(Notification.EXTRA_TEXT));
        // The order matters, because the sends below use index 2 for Next and index 1 for Pause.
        assertEquals("Previous;Pause;Next;", actions(n));
        n.actions[2].actionIntent.send();
        waitFor(() -> playing() && source().endsWith("rain-2.mp3"));
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        waitFor(() -> !playing());
        // After the pause, the posted notification with id 450 offers Play where Pause was.
        assertEquals("Previous;Play;Next;", actions(shadowOf(notifications()).getNotification(450)));
        // Stopping through the session ends the foreground state, makes the service stop itself
        // and removes every notification.
        service.mSession.getController().getTransportControls().stop();
        frame();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void controlsWalkTheStreamList() throws Exception {
        PlayerActivity player = openStream("3", "Rain sounds");
        // The list has three tracks, so Previous from the first wraps to the last and Next from
        // there wraps back to the first.
        assertEquals("rain-1.mp3,rain-2.mp3,rain-3.mp3", Contants.listMp3);
        tap(player, R.id.btnPrevious);
        assertEquals(Contants.pathMp3 + "rain-3.mp3", source());
        assertEquals("rain-3.mp3", service.mPlayback.getCurrentMedia().getDescription().getMediaId());
        tap(player, R.id.btnNext);
        assertEquals(Contants.pathMp3 + "rain-1.mp3", source());
        assertEquals("rain-1.mp3", service.mPlayback.getCurrentMedia().getDescription().getMediaId());

        // btnPlay toggles, so pressing it while playing pauses.
        player.findViewById(R.id.btnPlay).performClick();
        frame();
        assertFalse(playing());
        int paused = MediaPlayerAdapter.mMediaPlayer.getCurrentPosition();
        // While paused, Forward moves the position the session reports by 5000 ms; the
        // MediaPlayer's own position is only checked after playback resumes.
        player.findViewById(R.id.btnForward).performClick();
        frame();
        assertEquals(paused + 5000, service.mSession.getController().getPlaybackState().getPosition(), 50);
        tap(player, R.id.btnPlay);
        assertEquals(Contants.pathMp3 + "rain-1.mp3", source());
        // Resuming kept the same track, and playback has already moved beyond the point Forward
        // jumped to.
        assertTrue(MediaPlayerAdapter.mMediaPlayer.getCurrentPosition() > paused + 5000);

        int at = MediaPlayerAdapter.mMediaPlayer.getCurrentPosition();
        player.findViewById(R.id.btnForward).performClick();
        frame();
        // While playing, Forward and Backward each move the player by 5000 ms, allowing 50 ms of
        // clock drift.
        assertEquals(at + 5000, MediaPlayerAdapter.mMediaPlayer.getCurrentPosition(), 50);
        player.findViewById(R.id.btnBackward).performClick();
        frame();
        assertEquals(at, MediaPlayerAdapter.mMediaPlayer.getCurrentPosition(), 50);

        // With repeat off, the end of rain-1 moves on to rain-2. After btnRepeat, the end of
        // rain-2 starts rain-2 again, so the position is back under a second.
        playToEnd();
        assertEquals(Contants.pathMp3 + "rain-2.mp3", source());
        player.findViewById(R.id.btnRepeat).performClick();
        playToEnd();
        assertEquals(Contants.pathMp3 + "rain-2.mp3", source());
        assertTrue(MediaPlayerAdapter.mMediaPlayer.getCurrentPosition() < 1000);
    }

    @Test
    public void seekBarSeeksOnceBuffered() throws Exception {
        PlayerActivity player = openStream("3", "Rain sounds");
        // A seek to 50% before any buffering report is ignored, and the position stays under a
        // second.
        PlayerActivity.songProgressBar.setProgress(50);
        player.onStopTrackingTouch(PlayerActivity.songProgressBar);
        frame();
        assertTrue(MediaPlayerAdapter.mMediaPlayer.getCurrentPosition() < 1000);
        // Gets by reflection the listener registered on the MediaPlayer and reports the stream
        // fully buffered through it.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(MediaPlayerAdapter.mMediaPlayer, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(MediaPlayerAdapter.mMediaPlayer, 100);
        PlayerActivity.songProgressBar.setProgress(50);
        player.onStopTrackingTouch(PlayerActivity.songProgressBar);
        frame();
        // Now 50% lands at 30000 ms, which is half of a 60000 ms first track.
        assertEquals(30000, MediaPlayerAdapter.mMediaPlayer.getCurrentPosition(), 50);
    }

    @Test
    public void controlsWalkTheSavedList() throws Exception {
        PlayerActivity player = openSaved();
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + Contants.musicFolder;
        // Saved tracks play by their path in the music folder. With two tracks, Next and Previous
        // both wrap, giving a, b, a, b.
        assertEquals(folder + "a.mp3", source());
        tap(player, R.id.btnNext);
        assertEquals(folder + "b.mp3", source());
        tap(player, R.id.btnNext);
        assertEquals(folder + "a.mp3", source());
        tap(player, R.id.btnPrevious);
        assertEquals(folder + "b.mp3", source());
        // Repeat is off, so the end of b wraps to a.
        playToEnd();
        assertEquals(folder + "a.mp3", source());

        // Repeat and shuffle exclude each other: turning one on clears the other, as both pairs of
        // asserts show.
        player.findViewById(R.id.btnRepeat).performClick();
        player.findViewById(R.id.btnShuffle).performClick();
        assertTrue(PlayerActivity.isShuffle);
        assertFalse(PlayerActivity.isRepeat);
        player.findViewById(R.id.btnRepeat).performClick();
        assertTrue(PlayerActivity.isRepeat);
        assertFalse(PlayerActivity.isShuffle);

        // Tapping the disc toggles its rotation animation, off at the first tap while playing and
        // back on at the second.
        player.findViewById(R.id.imgDisc).performClick();
        assertNull(PlayerActivity.imageView.getAnimation());
        player.findViewById(R.id.imgDisc).performClick();
        assertNotNull(PlayerActivity.imageView.getAnimation());
    }

    @Test
    public void playingNoItemOnlySaysSo() {
        // A null item only shows the no-music toast, and no MediaPlayer is created.
        service.mPlayback.playFromMedia(null, null);
        assertEquals(service.getString(R.string.txt_off_none_music), ShadowToast.getTextOfLatestToast());
        assertNull(MediaPlayerAdapter.mMediaPlayer);
    }

    @Test
    public void aDestroyedServiceLeavesNoScreenReceiver() {
        // After onDestroy, no registered receiver may still listen for screen-off.
        service.onDestroy();
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF));
        }
    }

    @Test
    public void noisyOutputAndLostFocusPause() throws Exception {
        openStream("3", "Rain sounds");
        Context app = RuntimeEnvironment.getApplication();
        // The becoming-noisy broadcast pauses playback, and play through the session resumes it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        frame();
        assertFalse(playing());
        service.mSession.getController().getTransportControls().play();
        waitFor(PlaybackTest::playing);
        // Takes the listener from the last focus request. A transient loss pauses at once, and a
        // later gain resumes playback.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());
    }

    @Test
    public void anOutsideBrowserGetsTheRootAndTheCurrentItem() throws Exception {
        openStream("3", "Rain sounds");
        Context app = RuntimeEnvironment.getApplication();
        // Single-element arrays let the anonymous callbacks hand results back and let onConnected
        // reach the browser still being built.
        List<?>[] children = {null};
        MediaBrowserCompat[] browser = {null};
        browser[0] = new MediaBrowserCompat(app, new ComponentName(app, MusicServicePlay.class), new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                browser[0].subscribe(browser[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                    @Override
                    public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                        children[0] = items;
                    }
                });
            }
        }, null);
        browser[0].connect();
        // connect completes asynchronously, so waitFor drives the looper until the children
        // arrive.
        waitFor(() -> children[0] != null);
        assertEquals("root", browser[0].getRoot());
        boolean current = false;
        for (Object item : children[0]) {
            // One child must be the current rain-1.mp3; any other children are allowed.
            current |= "rain-1.mp3".equals(((MediaBrowserCompat.MediaItem) item).getMediaId());
        }
        assertTrue(current);
        browser[0].disconnect();
    }
}
