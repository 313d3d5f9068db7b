/*
 * Tests the ringtone cutter RingCatNhac from the player's ring button through download, trimming,
 * preview, saving as ringtone or alarm, and leaving. setUp grants audio read permission and clears
 * the static filePathBell, so each test sees only the path its own cutter sets. playerRing plays
 * playlist 1 and taps the ring button, and openCutter follows the intent that tap started into the
 * cutter and waits for its controls. waitFor polls by moving the main looper on and also sleeping
 * real time, so both looper work and background downloads progress. WriteCheckedSettings,
 * installed for one test, makes writes to system settings depend on the write-settings app-op that
 * setCanWrite sets.
 */
package net.dorvidor.music.mediacutter;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.dorvidor.host.Host;
import net.dorvidor.host.HostRunner;
import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.mediaplayer.MusicServicePlay;
import net.dorvidor.music.Contants;
import net.dorvidor.music.PlayerActivity;
import net.dorvidor.music.R;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class RingCutterTest {
    Application app;
    /**
     * Returned by Host.start(); one test uses it to switch playback to a saved file.
     */
    MusicServicePlay service;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Static, so a path set by an earlier test would otherwise remain.
        RingCatNhac.filePathBell = null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms looper time plus 50 ms of sleep, about 10 s of each.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Asserted after the loop, so a condition that never held fails here instead of returning
        // quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Android's settings provider: writing a system setting (RingtoneManager writes through putString) needs the
     * write-settings permission. */
    @Implements(Settings.System.class)
    public static class WriteCheckedSettings extends ShadowSettings.ShadowSystem {
        @Implementation
        protected static boolean putString(ContentResolver resolver, String name, String value) {
            // canWrite follows the app-op that setCanWrite sets; when it is denied the write
            // throws SecurityException, as on a device.
            if (!Settings.System.canWrite(RuntimeEnvironment.getApplication())) {
                throw new SecurityException("not granted android.permission.WRITE_SETTINGS");
            }
            // Allowed writes go on to the usual shadow, which stores the value.
            return ShadowSettings.ShadowSystem.putString(resolver, name, value);
        }
    }

    static void setCanWrite(Application app, boolean canWrite) {
        // Sets the write-settings app-op for this app's own uid and package, which the canWrite
        // check above reads.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Plays playlist 1 (its first track lasts 95 s) in the player and taps its ring button. */
    PlayerActivity playerRing(boolean canWrite) throws Exception {
        // Set before the player opens, so the ring button sees the chosen state.
        setCanWrite(app, canWrite);
        Intent play = new Intent(app, PlayerActivity.class).putExtra("Check", "ONLIST").putExtra("Id", "1")
                .putExtra("Title", "Relaxing music for sleeping").putExtra("Icon", Contants.pathThumb + "sleeping-piano-flower.jpg");
        // Cleared so the wait below sees the list this player loads.
        Contants.listMp3 = null;
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        waitFor(() -> Contants.listMp3 != null);
        // The ring button is tapped only after the first track is the media source, so the cutter
        // is handed that track's URL.
        waitFor(() -> (Contants.pathMp3 + "sleep-piano-1.mp3").equals(MediaPlayerAdapter.getDataLink()));
        player.findViewById(R.id.linRingBtn).performClick();
        return player;
    }

    /** The cutter as the ring button opens it, once the stream has been downloaded. */
    ActivityController<RingCatNhac> openCutter() throws Exception {
        // Built with write permission, so the ring button starts the cutter rather than showing
        // the permission dialog.
        Intent next = shadowOf(playerRing(true)).getNextStartedActivity();
        assertEquals(RingCatNhac.class.getName(), next.getComponent().getClassName());
        assertEquals(Contants.pathMp3 + "sleep-piano-1.mp3", next.getStringExtra("Url"));
        ActivityController<RingCatNhac> cutter = Robolectric.buildActivity(RingCatNhac.class, next).setup();
        // boxControl shows once the download has finished and the cutter has loaded the file.
        waitFor(() -> cutter.get().findViewById(R.id.boxControl).getVisibility() == View.VISIBLE);
        return cutter;
    }

    static File musicDir(String folder) {
        // The folder string is appended without a separator, so for a subdirectory it has to begin
        // with one.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + folder);
    }

    /**
     * The write-checking settings shadow is active only in this test.
     */
    @Test
    @Config(shadows = WriteCheckedSettings.class)
    public void cutOfDownloadedStreamBecomesDefaultRingtone() throws Exception {
        RingCatNhac cutter = openCutter().get();
        // The downloaded copy is named after the Title extra plus ".mp3" in ringMp3Folder.
        File copy = new File(musicDir(Contants.ringMp3Folder), "Relaxing music for sleeping.mp3");
        assertEquals(copy.getPath(), RingCatNhac.filePathBell);
        assertEquals("100%", ((TextView) cutter.findViewById(R.id.txtProg)).getText().toString());
        // 95 s: 30 s trimmed at each end
        RangeSeekBar<Integer> range = cutter.findViewById(R.id.rangeSeekbar2);
        int total = MediaPlayerHolderCut.mMediaPlayer.getDuration();
        // Allows up to 100 ms beyond the track's 95 s.
        assertTrue(total > 95000 && total < 95100);
        assertEquals(30000, range.getSelectedMinValue().intValue());
        assertEquals(total - 30000, range.getSelectedMaxValue().intValue());
        // The length label is max minus min: 95 s minus 30 s at each end gives 35 s.
        assertEquals("Ringtone length: 0 min 35 s", ((TextView) cutter.findViewById(R.id.text_cut_ok)).getText().toString());

        cutter.findViewById(R.id.button_cut_ring).performClick();
        CutDialogClass dialog = cutter.myCutDialog;
        waitFor(dialog::isShowing);
        File cut = new File(musicDir(Contants.ringFolder), copy.getName());
        // The cut is written to ringFolder under the same file name as the downloaded copy.
        byte[] bytes = Files.readAllBytes(cut.toPath());
        // the stand-in's frames: 144 bytes, 36 ms each; the start is pulled back 160 ms
        assertEquals(0, bytes.length % 144);
        // 0xFF is the first byte of an MP3 frame header, so the file starts on a frame boundary.
        assertEquals(0xFF, bytes[0] & 0xFF);
        // Worked: a selection of about 35000 ms plus 160 ms gives 35160 ms, about 977 frames or
        // 140688 bytes, with one 36 ms frame of tolerance.
        assertEquals(total - 30000 - 30000 + 160, bytes.length / 144 * 36, 36);

        // Idling the looper lets the ringtone write and its message dialog run before the checks.
        dialog.RingTone().performClick();
        shadowOf(getMainLooper()).idle();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The URI that RingtoneManager now reports is read back through the content resolver and
        // must match the cut file byte for byte.
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertEquals(app.getString(R.string.txt_cut_alert_6),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // the write-settings permission taken back while the cutter is open: the alarm is not set, and it says so
        setCanWrite(app, false);
        // With the app-op denied, the write inside RingtoneManager throws from the shadow, so the
        // alarm URI stays null and txt_cut_alert_71 is shown.
        dialog.Alarm().performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(app.getString(R.string.txt_cut_alert_71), latestMessage());
    }

    @Test
    public void previewPlaysPausesPlaysRangeToItsEndAndResets() throws Exception {
        RingCatNhac cutter = openCutter().get();
        RangeSeekBar<Integer> range = cutter.findViewById(R.id.rangeSeekbar2);
        Button play = cutter.findViewById(R.id.button_play);
        // The absolute maximum is the track length in ms.
        int total = range.getAbsoluteMaxValue();
        // One button toggles: the first click plays and relabels it to pause, the second pauses
        // and relabels it to play.
        play.performClick();
        assertTrue(MediaPlayerHolderCut.mMediaPlayer.isPlaying());
        assertEquals(app.getString(R.string.txt_ring_pause), play.getText().toString());
        play.performClick();
        assertFalse(MediaPlayerHolderCut.mMediaPlayer.isPlaying());
        assertEquals(app.getString(R.string.txt_ring_play), play.getText().toString());

        // each button moves its end by 300 ms, and not past 600 ms from the track's ends
        int[][] steps = {{R.id.btnSub1, 29700, total - 30000}, {R.id.btnAdd1, 30000, total - 30000},
                {R.id.btnSub2, 30000, total - 30300}, {R.id.btnAdd2, 30000, total - 30000}};
        // Each step is {button, expected min, expected max} and builds on the one before: Sub1
        // moves min from 30000 to 29700 and Add1 moves it back, then Sub2 lowers max by 300 ms and
        // Add2 raises it back.
        for (int[] step : steps) {
            cutter.findViewById(step[0]).performClick();
            assertEquals(step[1], range.getSelectedMinValue().intValue());
            assertEquals(step[2], range.getSelectedMaxValue().intValue());
        }
        // With both ends at the 600 ms limit, Sub1 and Add2 would cross it, so the values stay
        // put.
        range.setSelectedMinValue(600);
        range.setSelectedMaxValue(total - 600);
        cutter.findViewById(R.id.btnSub1).performClick();
        cutter.findViewById(R.id.btnAdd2).performClick();
        assertEquals(600, range.getSelectedMinValue().intValue());
        assertEquals(total - 600, range.getSelectedMaxValue().intValue());

        // A 10 s range from 30000 to 40000 ms.
        range.setSelectedMinValue(30000);
        range.setSelectedMaxValue(40000);
        cutter.findViewById(R.id.button_play_cut).performClick();
        assertTrue(MediaPlayerHolderCut.mMediaPlayer.isPlaying());
        // 11 s of looper time covers the 10 s range; playback has to stop at its end, no more than
        // 200 ms after 40000.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(MediaPlayerHolderCut.mMediaPlayer.isPlaying());
        int stop = MediaPlayerHolderCut.mMediaPlayer.getCurrentPosition();
        assertTrue(stop >= 40000 && stop <= 40200);

        // Reset selects the whole track, rewinds to 0 and puts the play label back.
        cutter.findViewById(R.id.button_reset).performClick();
        assertEquals(0, range.getSelectedMinValue().intValue());
        assertEquals(total, range.getSelectedMaxValue().intValue());
        assertEquals(0, MediaPlayerHolderCut.mMediaPlayer.getCurrentPosition());
        assertEquals(app.getString(R.string.txt_ring_play), play.getText().toString());
    }

    @Test
    public void helpDialogClosesAndShareSendsTheStoreLink() throws Exception {
        RingCatNhac cutter = openCutter().get();
        cutter.findViewById(R.id.txtHelp).performClick();
        HelpDialogClass help = (HelpDialogClass) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.btnHelp().performClick();
        assertFalse(help.isShowing());
        cutter.findViewById(R.id.btnChiaSe).performClick();
        // Share starts a chooser; the wrapped SEND intent's text ends with the store id parameter
        // for this package.
        Intent send = shadowOf(cutter).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=net.dorvidor.music"));
    }

    @Test
    public void backDeletesDownloadedCopyAndReleasesPlayer() throws Exception {
        ActivityController<RingCatNhac> cutter = openCutter();
        // filePathBell points at the copy the cutter downloaded.
        File copy = new File(RingCatNhac.filePathBell);
        assertTrue(copy.length() > 1000);
        // Back deletes the downloaded copy and releases the player, which clears the static
        // mMediaPlayer.
        cutter.get().findViewById(R.id.btnBack).performClick();
        assertFalse(copy.exists());
        assertNull(MediaPlayerHolderCut.mMediaPlayer);
        assertTrue(cutter.get().isFinishing());
    }

    @Test
    public void savedFileIsUsedWhereItLiesAndKeptOnBack() throws Exception {
        // The file is put in the music folder by copying it from the content server.
        File saved = new File(musicDir(Contants.musicFolder), "rain-3.mp3");
        saved.getParentFile().mkdirs();
        try (InputStream in = new URL(Contants.pathMp3 + "rain-3.mp3").openStream()) {
            Files.copy(in, saved.toPath());
        }
        Contants.listMp3Off = "rain-3.mp3";
        // Moving the service to the offline file makes the data source "OFF", so the cutter is
        // opened without a Url extra.
        service.NextMusicPLAYLISTOFF();
        assertEquals("OFF", MediaPlayerAdapter.getDataOnOff());
        ActivityController<RingCatNhac> cutter = Robolectric.buildActivity(RingCatNhac.class,
                new Intent(app, RingCatNhac.class).putExtra("Title", "Rain")).setup();
        // With the source OFF the cutter uses the saved file where it lies and selects the whole
        // track, 0 to its duration, without the 30 s trims.
        assertEquals(saved.getPath(), RingCatNhac.filePathBell);
        assertEquals("100%", ((TextView) cutter.get().findViewById(R.id.txtProg)).getText().toString());
        RangeSeekBar<Integer> range = cutter.get().findViewById(R.id.rangeSeekbar2);
        assertEquals(0, range.getSelectedMinValue().intValue());
        assertEquals(MediaPlayerHolderCut.mMediaPlayer.getDuration(), range.getSelectedMaxValue().intValue());
        cutter.get().findViewById(R.id.btnBack).performClick();
        // Unlike a downloaded copy, the saved file is kept on back.
        assertTrue(saved.exists());
        assertNull(MediaPlayerHolderCut.mMediaPlayer);
        // once the screen is gone, locking the device no longer reloads its track
        cutter.destroy();
        // Restricted input mode makes the keyguard read as locked, so the screen-off broadcast
        // looks like the device being locked.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        assertNull(MediaPlayerHolderCut.mMediaPlayer);
    }

    @Test
    public void rangeOver80OrUnder6SecondsShowsAlert() throws Exception {
        RingCatNhac cutter = openCutter().get();
        RangeSeekBar<Integer> range = cutter.findViewById(R.id.rangeSeekbar2);
        // The full 95 s is over the 80 s limit and brings txt_cut_alert_10.
        range.setSelectedMinValue(0);
        range.setSelectedMaxValue(range.getAbsoluteMaxValue());
        cutter.findViewById(R.id.button_cut_ring).performClick();
        assertEquals(app.getString(R.string.txt_cut_alert_10), latestMessage());
        // 5.9 s is under the 6 s minimum and brings txt_cut_alert_11; neither alert leaves the cut
        // dialog showing.
        range.setSelectedMinValue(range.getSelectedMaxValue() - 5900);
        cutter.findViewById(R.id.button_cut_ring).performClick();
        assertEquals(app.getString(R.string.txt_cut_alert_11), latestMessage());
        assertFalse(cutter.myCutDialog.isShowing());
    }

    static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is showing, then reads its android.R.id.message text.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void failedDownloadShowsToast() throws Exception {
        // Source ON makes the cutter download from the Url extra; the file is absent, so the
        // download fails, a toast shows and the controls stay hidden.
        MediaPlayerAdapter.setDataOnOff("ON");
        Intent intent = new Intent(app, RingCatNhac.class).putExtra("Title", "Missing").putExtra("Url", Contants.pathMp3 + "missing.mp3");
        RingCatNhac cutter = Robolectric.buildActivity(RingCatNhac.class, intent).setup().get();
        waitFor(() -> app.getString(R.string.txt_cut_alert_12).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, cutter.findViewById(R.id.boxControl).getVisibility());
    }

    @Test
    public void withoutWriteSettingsOkOpensSettingsScreen() throws Exception {
        // Without write permission the ring button shows AlowDialogClass instead of starting the
        // cutter.
        PlayerActivity player = playerRing(false);
        AlowDialogClass dialog = (AlowDialogClass) ShadowDialog.getLatestDialog();
        dialog.OkSetting().performClick();
        Intent settings = shadowOf(player).getNextStartedActivity();
        // OK opens the system write-settings screen for this package and dismisses the dialog.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(dialog.isShowing());
    }
}
