/*
 * Covers the saved lists screen, OffFragment, and the offline player: listing, info, playing,
 * deleting, and picking another saved list from the player. save() lays down what a finished
 * download leaves: three tracks in the public music folder, a cover in the cache and a database
 * row. Each test therefore starts from files and rows, not from a download. A row is written with
 * INSERT_ICON and then UPDATE_PLAYLIST with its link, and a row missing the second step is one the
 * screen drops. menu() finds a row by title and picks a context-menu item by its string resource;
 * assertions then read the latest toast or dialog.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.dorvidor.host.Host;
import net.dorvidor.host.HostRunner;
import net.dorvidor.host.SharedMediaProvider;
import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.music.fragment.OffFragment;
import net.dorvidor.music.model.ViewAds;
import net.dorvidor.playlist.Playlist;
import net.dorvidor.playlist.SqLiteQuerys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class SavedListsTest {
    /**
     * folder is the public music directory plus Contants.musicFolder, where tracks are saved and
     * checked.
     */
    Application app;
    File folder;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + Contants.musicFolder);
        // Creates the folder so copy() can write into it; nothing happens if it already exists.
        folder.mkdirs();
        // a new process: nothing plays yet
        MediaPlayerAdapter.mMediaPlayer = null;
    }

    /**
     * Three comma-joined track names, e.g. "rain-1.mp3,rain-2.mp3,rain-3.mp3" for rain, the form
     * expected in Contants.listMp3Off.
     */
    static String tracks(String name) {
        return name + "-1.mp3," + name + "-2.mp3," + name + "-3.mp3";
    }

    /**
     * Leaves playlist id as a finished download does: its tracks (name-1.mp3 to name-3.mp3) in the music folder, its
     * cover in the cache, its row.
     */
    void save(int id, String title, String icon, String name) throws Exception {
        for (String track : tracks(name).split(",")) {
            copy(Contants.pathMp3 + track, new File(folder, track));
        }
        // The cover is saved as name-1.jpg, the icon name stored in the row.
        copy(Contants.pathThumb + icon, new File(app.getCacheDir(), name + "-1.jpg"));
        Playlist row = new Playlist();
        row.setMId(id);
        row.setTitle(title);
        row.setIcon(name + "-1.jpg");
        row.setGenre("Genre " + id);
        // Genre and play time come from the id, e.g. Genre 3 and 1:3 for id 3, which the info
        // dialog echoes back.
        row.setPlayTime("1:" + id);
        SqLiteQuerys db = new SqLiteQuerys(app);
        // Inserted first without a link, then updated with the track list, in two steps.
        db.INSERT_ICON(row);
        row.setLink(tracks(name));
        db.UPDATE_PLAYLIST(row, id);
    }

    static void copy(String url, File to) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Files.copy without options throws if the target exists, so a track name can be saved
            // only once while it stays in the folder.
            Files.copy(in, to.toPath());
        }
    }

    int rows(int id) {
        // Number of Playlist rows with that Id: 0 once the row is dropped or deleted.
        return new SqLiteQuerys(app).getReadableDatabase().rawQuery("SELECT * FROM Playlist WHERE Id=?", new String[]{String.valueOf(id)}).getCount();
    }

    /** Opens the context menu of the list row showing title and picks its item named by a string resource. */
    static void menu(Activity screen, String title, int item) {
        // Clicks the option view of each visible row whose tvName equals title; rows without
        // tvName, such as the ad, fail the null check and are skipped.
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tvName);
            if (name != null && name.getText().toString().equals(title)) {
                row.findViewById(R.id.linOpt).performClick();
            }
        }
        // The items of the dialog just opened are then matched by text against the resource
        // string.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (dialog.getListView().getItemAtPosition(i).toString().equals(screen.getString(item))) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
    }

    /** Opens the player on saved playlist id as the saved lists screen does. */
    PlayerActivity play(int id) {
        // Id goes as a string extra, with Check OFF for a saved list.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("Id", "" + id).putExtra("Check", "OFF");
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    /** The player is offline on the first file of the saved list title, with its track list for next and previous. */
    void assertPlaysOffline(PlayerActivity player, String title, String name) {
        // Offline play means the first file's path, the saved track list, mode OFF and the list's
        // title.
        assertEquals(new File(folder, name + "-1.mp3").getPath(), MediaPlayerAdapter.getDataFilePath());
        assertEquals(tracks(name), Contants.listMp3Off);
        assertEquals("OFF", MediaPlayerAdapter.getDataOnOff());
        assertEquals(title, ((TextView) player.findViewById(R.id.songTitle)).getText().toString());
    }

    static String message() {
        // Message of the latest alert dialog, which holds the info text.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void listsSavedPlaylistsAndPlaysOneOffline() throws Exception {
        save(1, "Relaxing music for sleeping", "sleeping-piano-flower.jpg", "sleep-piano");
        save(3, "Rain sounds", "rain-forest.jpg", "rain");
        save(5, "Meditation bells", "meditation-bells.jpg", "bells");
        save(7, "Study focus piano", "study-piano.jpg", "study");
        OffFragment screen = Robolectric.buildActivity(OffFragment.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // Four saved lists plus one ad row at position 2 make 5 items.
        assertEquals(5, list.getCount());
        assertTrue(list.getItemAtPosition(2) instanceof ViewAds);
        assertFalse(list.showContextMenuForChild(list.getChildAt(2))); // a long press on the ad row opens no menu
        assertEquals(View.GONE, screen.findViewById(R.id.txtNone).getVisibility());

        menu(screen, "Rain sounds", R.string.txt_off_inf);
        // Id 3 gives Length 1:3 and Genre 3, and its three tracks give Total: 3 songs.
        assertEquals("Info: Rain sounds\n\nLength: 1:3\nGenre: Genre 3\nTotal: 3 songs", message());

        // The row at position 3, after the ad at 2, must be Rain sounds, and clicking it opens the
        // player with Check OFF.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals("OFF", open.getStringExtra("Check"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        assertPlaysOffline(player, "Rain sounds", "rain");
    }

    @Test
    public void emptyListShowsNoneAndDropsRowWithoutLink() {
        // Only INSERT_ICON runs, so this row has no link; the screen must show txtNone and delete
        // it.
        Playlist half = new Playlist();
        half.setMId(9);
        half.setTitle("Baby lullabies");
        new SqLiteQuerys(app).INSERT_ICON(half);
        OffFragment screen = Robolectric.buildActivity(OffFragment.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtNone).getVisibility());
        assertEquals(0, rows(9));
    }

    @Test
    public void deleteRemovesFilesCoverAndRow() throws Exception {
        save(1, "Relaxing music for sleeping", "sleeping-piano-flower.jpg", "sleep-piano");
        OffFragment screen = Robolectric.buildActivity(OffFragment.class).setup().get();
        menu(screen, "Relaxing music for sleeping", R.string.txt_off_del);
        assertEquals(app.getString(R.string.txt_off_del_ok), ShadowToast.getTextOfLatestToast());
        // Deleting removes the row, the three tracks and the cached cover, and the emptied screen
        // then shows txtNone.
        assertEquals(0, rows(1));
        for (String track : tracks("sleep-piano").split(",")) {
            assertFalse(new File(folder, track).exists());
        }
        assertFalse(new File(app.getCacheDir(), "sleep-piano-1.jpg").exists());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtNone).getVisibility());
    }

    @Test
    public void deleteOfFilesTheAppDoesNotOwnAsksConsentAndKeepsTheRowUntilThen() throws Exception {
        save(1, "Relaxing music for sleeping", "sleeping-piano-flower.jpg", "sleep-piano");
        for (String track : tracks("sleep-piano").split(",")) {
            // Marks every track as not owned by the app, so deleting them must first ask for
            // consent.
            SharedMediaProvider.notOwned.add(new File(folder, track).getPath());
        }
        OffFragment screen = Robolectric.buildActivity(OffFragment.class).setup().get();
        menu(screen, "Relaxing music for sleeping", R.string.txt_off_del);
        // Request code 200 is the consent request; until its result arrives, the row and the files
        // stay.
        assertEquals(200, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        assertEquals(1, rows(1));
        assertTrue(new File(folder, "sleep-piano-1.mp3").exists());

        // notOwned is cleared before RESULT_OK arrives, so the retried deletion goes through and
        // shows the same toast as a plain delete.
        SharedMediaProvider.notOwned.clear();
        screen.onActivityResult(200, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.txt_off_del_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(1));
        for (String track : tracks("sleep-piano").split(",")) {
            assertFalse(new File(folder, track).exists());
        }
    }

    @Test
    public void deleteIsRefusedWhileASavedListPlays() throws Exception {
        save(3, "Rain sounds", "rain-forest.jpg", "rain");
        play(3);
        // Waits until the MediaPlayer exists and reports playing before trying to delete.
        DownloadTest.waitFor(() -> MediaPlayerAdapter.mMediaPlayer != null && MediaPlayerAdapter.mMediaPlayer.isPlaying());
        OffFragment screen = Robolectric.buildActivity(OffFragment.class).setup().get();
        menu(screen, "Rain sounds", R.string.txt_off_del);
        // While a saved list plays, delete shows txt_off_not_del and keeps the row and the files.
        assertEquals(app.getString(R.string.txt_off_not_del), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(3));
        assertTrue(new File(folder, "rain-1.mp3").exists());
    }

    @Test
    public void playerPlaylistButtonPlaysAnotherSavedList() throws Exception {
        save(1, "Relaxing music for sleeping", "sleeping-piano-flower.jpg", "sleep-piano");
        save(3, "Rain sounds", "rain-forest.jpg", "rain");
        save(5, "Meditation bells", "meditation-bells.jpg", "bells");
        PlayerActivity player = play(3);
        player.findViewById(R.id.btnPlaylist).performClick();
        Intent open = shadowOf(player).getNextStartedActivity();
        // In offline mode the playlist button starts PlayListOFFActivity; its result is handed
        // back to the player by hand below.
        assertEquals(PlayListOFFActivity.class.getName(), open.getComponent().getClassName());
        PlayListOFFActivity lists = Robolectric.buildActivity(PlayListOFFActivity.class, open).setup().get();
        ListView list = lists.findViewById(android.R.id.list);
        // a long press on the ad row opens no menu
        assertTrue(list.getItemAtPosition(2) instanceof ViewAds);
        assertFalse(list.showContextMenuForChild(list.getChildAt(2)));
        menu(lists, "Meditation bells", R.string.txt_off_inf);
        assertEquals("Info: Meditation bells\n\nLength: 1:5\nGenre: Genre 5\nTotal: 3 songs", message());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Picking a row sets result 101; receiveResult passes it to the player, which must then
        // play Meditation bells offline.
        assertEquals(101, shadowOf(lists).getResultCode());
        shadowOf(player).receiveResult(open, 101, shadowOf(lists).getResultIntent());
        assertPlaysOffline(player, "Meditation bells", "bells");
    }
}
