/*
 * Checks the now-playing bar that each screen in SCREENS shows while the player has a track
 * loaded. PlaybackTest is started before and stopped after each test. A test opens a stream or a
 * saved file through PlaybackTest, and then barsReopenThePlayer builds every screen in turn,
 * checks the bar's visibility and title, taps it, and checks the Check extra of the player intent.
 * Only the last screen's intent is then opened, and the data source must still be the one that was
 * playing.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.dorvidor.host.HostRunner;
import net.dorvidor.mediaplayer.PlaybackTest;
import net.dorvidor.music.fragment.OffFragment;
import net.dorvidor.music.fragment.Played_Fragment;
import net.dorvidor.music.fragment.Playlist_Fragment;
import net.dorvidor.music.fragment.Search_Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import static net.dorvidor.mediaplayer.PlaybackTest.frame;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class NowPlayingBarTest {
    /** Home (in MainActivity), Search, saved lists, history and liked lists. */
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(MainActivity.class, Search_Fragment.class,
            OffFragment.class, Played_Fragment.class, Playlist_Fragment.class);

    @Before
    public void setUp() throws Exception {
        PlaybackTest.start();
    }

    @After
    public void tearDown() {
        PlaybackTest.stop();
    }

    /** Each screen's bar shows the title, and a tap on it reopens the player with the given Check. */
    static void barsReopenThePlayer(String title, String check) throws Exception {
        // Captured before any screen is built, to compare with the source after the player is
        // reopened.
        String playing = PlaybackTest.source();
        Intent reopen = null;
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            frame();
            // The class name is the assertion message, so a failure names the screen whose bar is
            // wrong.
            assertEquals(type.getSimpleName(), View.VISIBLE, screen.findViewById(R.id.rlPlaying).getVisibility());
            assertEquals(type.getSimpleName(), title, ((TextView) screen.findViewById(R.id.txtPlaying)).getText().toString());
            screen.findViewById(R.id.rlPlaying).performClick();
            reopen = shadowOf(screen).getNextStartedActivity();
            assertEquals(type.getSimpleName(), PlayerActivity.class.getName(), reopen.getComponent().getClassName());
            assertEquals(type.getSimpleName(), check, reopen.getStringExtra("Check"));
        }
        // Only the intent from the last screen in SCREENS is opened; the title and data source
        // must match what was playing before.
        PlaybackTest.open(reopen);
        assertEquals(title, PlayerActivity.songTitleLabel.getText().toString());
        assertEquals(playing, PlaybackTest.source());
    }

    @Test
    public void barsReopenAStream() throws Exception {
        PlaybackTest.openStream("3", "Rain sounds");
        // A stream reopens with Check AGAIN, while a saved file reopens with OFFAGAIN in the next
        // test.
        barsReopenThePlayer("Rain sounds", "AGAIN");
    }

    @Test
    public void barsReopenASavedFile() throws Exception {
        PlaybackTest.openSaved();
        barsReopenThePlayer("Saved rain", "OFFAGAIN");
    }

    @Test
    public void barIsHiddenWhileNothingPlays() throws Exception {
        PlayerActivity player = PlaybackTest.openStream("3", "Rain sounds");
        // A tap on btnPlay while the stream plays leaves nothing playing, so a screen built
        // afterwards must hide the bar.
        player.findViewById(R.id.btnPlay).performClick();
        frame();
        Activity screen = Robolectric.buildActivity(Search_Fragment.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.rlPlaying).getVisibility());
    }
}
