/*
 * Checks that the history and liked buttons on MainActivity each open a list screen built from the
 * played ids in preferences, and that tapping a row opens the player. setUp stores "5,9" as
 * played. The shared helper expects exactly two rows, Meditation bells then Baby lullabies,
 * matching ids 5 and 9. Both tests run that helper and reuse startNext, waitFor and prefs from
 * OnlinePlayerTest.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.dorvidor.host.Host;
import net.dorvidor.host.HostRunner;
import net.dorvidor.music.fragment.Played_Fragment;
import net.dorvidor.music.fragment.Playlist_Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static net.dorvidor.music.OnlinePlayerTest.prefs;
import static net.dorvidor.music.OnlinePlayerTest.startNext;
import static net.dorvidor.music.OnlinePlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** History and liked lists, opened from MainActivity: the playlists of the played ids, a tap opens the player. */
@RunWith(HostRunner.class)
public class ListsTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
        prefs().edit().putString("played", "5,9").commit();
    }

    /**
     * button is the MainActivity view to tap, screen the activity class it must start, and title
     * the string resource expected in that screen's txtCatagory header.
     */
    void listsPlayedAndOpensThePlayer(int button, Class<? extends Activity> screen, int title) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        // startNext asserts the started component and builds the screen from that same intent, so
        // it receives whatever extras MainActivity passed.
        Activity list = startNext(main, screen);
        assertEquals(list.getString(title), ((TextView) list.findViewById(R.id.txtCatagory)).getText().toString());
        RecyclerView grid = list.findViewById(R.id.recyclerView);
        // Rows arrive asynchronously; waitFor idles the main looper until the adapter is set and
        // exactly two children are laid out.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2);
        assertEquals("Meditation bells", ((TextView) grid.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertEquals("Baby lullabies", ((TextView) grid.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
        // The second row is id 9, so the player must get Id "9" and its title.
        grid.getChildAt(1).performClick();
        // A row tap starts the player for a result, so the intent comes from the for-result queue,
        // not from getNextStartedActivity.
        Intent player = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("9", player.getStringExtra("Id"));
        assertEquals("Baby lullabies", player.getStringExtra("Title"));
        assertEquals("ONLIST", player.getStringExtra("Check"));
    }

    @Test
    public void historyListsThePlayedPlaylists() throws Exception {
        listsPlayedAndOpensThePlayer(R.id.btnHistory, Played_Fragment.class, R.string.menu_left_played);
    }

    @Test
    public void likedListsThePlayedPlaylists() throws Exception {
        listsPlayedAndOpensThePlayer(R.id.btnLiked, Playlist_Fragment.class, R.string.txt_play_like_title);
    }
}
