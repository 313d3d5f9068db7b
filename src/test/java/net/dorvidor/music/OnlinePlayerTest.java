/*
 * Drives PlayerActivity on online playlists and holds helpers that the other screen tests import,
 * such as waitFor, startNext and prefs. setUp clears the static MediaPlayerAdapter.mMediaPlayer,
 * so each test starts with nothing playing. play() clears Contants.listMp3, so a list left from an
 * earlier test cannot satisfy its wait. The tests check the track list and first data source, the
 * played history, switching lists through PlayListActivity with result code 100, and the like
 * button.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.dorvidor.host.Host;
import net.dorvidor.host.HostRunner;
import net.dorvidor.mediaplayer.MediaPlayerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing an online playlist, picking another one, and liking it. */
@RunWith(HostRunner.class)
public class OnlinePlayerTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
        MediaPlayerAdapter.mMediaPlayer = null;
    }

    /** Idles the main looper, while background threads run, until done holds (at most 10 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idle plus a 20 ms sleep, about 10 s; the sleep gives worker
        // threads time to post their results to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked again after the loop, so a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Starts the activity that the given one started last. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Takes the next started intent from the queue and asserts that its component is type.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Built from that intent, so the new activity gets its extras.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** What the list screens hand the player for an online playlist. */
    static Intent online(String id, String title) {
        // Check ONLIST with Type URL marks an online list; callers chain more extras onto the
        // returned intent.
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("Check", "ONLIST")
                .putExtra("Type", "URL").putExtra("Id", id).putExtra("Title", title);
    }

    /** Opens the player and waits until its track list is loaded and the first track reaches the MediaPlayer. */
    static PlayerActivity play(Intent intent) throws InterruptedException {
        // Cleared first so the wait below cannot pass on a list left by an earlier test.
        Contants.listMp3 = null;
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // isTerminated is checked first, so listMp3 is split only once the executor has ended; its
        // first name, e.g. rain-1.mp3 from "rain-1.mp3,rain-2.mp3,rain-3.mp3", must be the
        // MediaPlayer's source.
        waitFor(() -> player.executorService.isTerminated() && track(Contants.listMp3.split(",")[0]).equals(playing()));
        return player;
    }

    /** The data source of the app's MediaPlayer, or null. */
    static DataSource playing() {
        return MediaPlayerAdapter.mMediaPlayer == null ? null : shadowOf(MediaPlayerAdapter.mMediaPlayer).getDataSource();
    }

    /**
     * Expected source for a track name: Contants.pathMp3 with the name appended.
     */
    static DataSource track(String name) {
        return DataSource.toDataSource(Contants.pathMp3 + name);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void playsOnlinePlaylistAndRecordsItOnce() throws Exception {
        // Id 31 is already stored, so playing id 3 must give "31,3".
        prefs().edit().putString("played", "31").commit();
        PlayerActivity player = play(online("3", "Rain sounds").putExtra("Intro", "Soft rain in the forest")
                .putExtra("Genre", "Nature sounds").putExtra("Views", "2210").putExtra("Liked", "130"));
        assertEquals("rain-1.mp3,rain-2.mp3,rain-3.mp3", Contants.listMp3);
        assertEquals(track("rain-1.mp3"), playing());
        assertEquals("Rain sounds", text(player, R.id.songTitle));
        assertEquals("Soft rain in the forest", text(player, R.id.introTxt));
        assertEquals("Nature sounds", text(player, R.id.genre));
        assertEquals("2210", text(player, R.id.views));
        assertEquals("130", text(player, R.id.liked));
        assertEquals("31,3", prefs().getString("played", null));
        // Playing the same intent again must not append 3 a second time.
        play(player.getIntent());
        assertEquals("31,3", prefs().getString("played", null));
    }

    @Test
    public void playlistButtonPicksAnotherList() throws Exception {
        PlayerActivity player = play(online("3", "Rain sounds").putExtra("PlayTime", "01:21"));
        player.findViewById(R.id.btnPlaylist).performClick();
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        PlayListActivity lists = Robolectric.buildActivity(PlayListActivity.class, request.intent).setup().get();
        RecyclerView grid = lists.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        // The picker holds 11 lists, but only the first laid-out row is checked by name.
        assertEquals(11, grid.getAdapter().getItemCount());
        assertEquals("Tiếng suối và chim hót", ((TextView) grid.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        grid.getChildAt(0).performClick();
        // Picking a row sets result code 100; receiveResult hands it back to the player by hand,
        // as the framework would.
        assertEquals(100, shadowOf(lists).getResultCode());
        shadowOf(player).receiveResult(request.intent, 100, shadowOf(lists).getResultIntent());
        // The new list is loaded on the executor, so the wait also requires listMp3 to start with
        // suoi- and the source to be its first track.
        waitFor(() -> player.executorService.isTerminated() && Contants.listMp3.startsWith("suoi-") && track("suoi-1.mp3").equals(playing()));
        assertEquals("Tiếng suối và chim hót", text(player, R.id.songTitle));
        assertEquals("640", text(player, R.id.views));
        // The duration label now shows 00:42, not the 01:21 PlayTime passed with the first list.
        assertEquals("00:42", text(player, R.id.songTotalDurationLabel));
        // After the switch, exactly one service connection is bound.
        assertEquals(1, bound());
        // A second player opened with Check AGAIN shows the new list's views and likes; destroying
        // it must leave the first player's binding in place.
        ActivityController<PlayerActivity> again = Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("Check", "AGAIN")).setup();
        assertEquals("640", text(again.get(), R.id.views));
        assertEquals("22", text(again.get(), R.id.liked));
        again.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle(); // the browser unbinds from a main-looper post
        assertEquals(1, bound());
    }

    @Test
    public void likeSendsOnceAndShowsTheNewCount() throws Exception {
        PlayerActivity player = play(online("11", "Ocean waves"));
        player.findViewById(R.id.btnLikes).performClick();
        // Two waits: first the like executor ends, then the main looper shows the new count 116.
        waitFor(() -> player.executorServiceLike.isTerminated());
        waitFor(() -> text(player, R.id.liked).equals("116"));
        // After a like the heart image must be R.mipmap.love2.
        assertEquals(R.mipmap.love2, shadowOf(((ImageView) player.findViewById(R.id.love)).getDrawable()).getCreatedFromResId());
        ExecutorService sent = player.executorServiceLike;
        player.findViewById(R.id.btnLikes).performClick();
        // A second tap must not create a new executor, so the like is sent only once.
        assertSame(sent, player.executorServiceLike);
    }

    /** The media service connections still bound. */
    static int bound() {
        // Counts the connections still bound on the application, whichever activity bound them.
        return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
    }

    static SharedPreferences prefs() {
        // The file under Contants.PREF_NAME holds the played ids as a comma-separated string.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Contants.PREF_NAME, Context.MODE_PRIVATE);
    }
}
