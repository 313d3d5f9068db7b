/*
 * Checks the player's sleep timer, equalizer and share buttons on a player that PlaybackTest opens
 * for stream "3" before each test. setTimer drives the timer dialog and returns the label it
 * showed, and stored() reads the saved minutes back from the default preferences. Time is moved on
 * with PlaybackTest.run, and playing() reports whether music is still going. PlaybackTest.stop()
 * in tearDown ends what setUp started.
 */
package net.dorvidor.music;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import net.dorvidor.host.HostRunner;
import net.dorvidor.mediaplayer.PlaybackTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static net.dorvidor.mediaplayer.PlaybackTest.frame;
import static net.dorvidor.mediaplayer.PlaybackTest.playing;
import static net.dorvidor.mediaplayer.PlaybackTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class SleepTimerTest {
    /**
     * A new player is opened in setUp for each test.
     */
    PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        PlaybackTest.start();
        player = PlaybackTest.openStream("3", "Rain sounds");
    }

    @After
    public void tearDown() {
        PlaybackTest.stop();
    }

    /** Opens the sleep timer, drags its bar to the given minutes and saves; returns the value the dialog showed. */
    String setTimer(int minutes) {
        player.findViewById(R.id.btnClock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(minutes);
        // Read before the save click, so it is the label the dialog derived from the bar, which
        // can differ from the minutes asked for.
        String shown = ((TextView) dialog.findViewById(R.id.seekbarvalue)).getText().toString();
        dialog.findViewById(R.id.btnLuu).performClick();
        frame();
        return shown;
    }

    int stored() {
        // -1 means "valueMinute" was never written; the tests read 0 after a timer fires or is
        // cancelled.
        return PreferenceManager.getDefaultSharedPreferences(player).getInt("valueMinute", -1);
    }

    @Test
    public void sleepTimerPausesTheMusicAtItsEnd() {
        // Dragging to 7 shows and stores 5, not 7, and the timer that follows runs for 5 minutes.
        assertEquals("5 min", setTimer(7));
        assertEquals(5, stored());
        assertEquals(player.getString(R.string.txt_play_time_save), ShadowToast.getTextOfLatestToast());
        // At 4 minutes music still plays; one more minute and a second passes the 5-minute mark,
        // playback pauses and the stored value drops to 0.
        run(Duration.ofMinutes(4));
        assertTrue(playing());
        run(Duration.ofMinutes(1).plusSeconds(1));
        assertFalse(playing());
        assertEquals(0, stored());
    }

    @Test
    public void zeroCancelsARunningTimer() {
        setTimer(5);
        // Setting 0 over a running 5-minute timer stores 0, and music is still playing 6 minutes
        // later, past when the first timer would have fired.
        setTimer(0);
        assertEquals(0, stored());
        run(Duration.ofMinutes(6));
        assertTrue(playing());
    }

    @Test
    public void equalizerWithNoAppForItSaysSo() {
        // With checkActivities(true), starting an activity that nothing resolves fails, so the
        // equalizer button takes its no-app path and shows txt_off_none.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        player.findViewById(R.id.btnSound).performClick();
        assertEquals(player.getString(R.string.txt_off_none), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsItsText() {
        player.findViewById(R.id.linShare).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        // Sharing goes through a chooser that wraps an ACTION_SEND intent, and the text starts
        // with the app name and a share line.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Relaxing Music\nShare the app\n"));
    }
}
