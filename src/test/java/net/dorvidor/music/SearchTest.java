/*
 * Drives the search screen with Robolectric and reads what its list ends up showing. A test either
 * opens the screen from MainActivity's search button or builds it directly. It then types a
 * keyword and presses Enter, and waits for the loading spinner to go away before reading rows from
 * the list adapter. All helpers read views from the shared `search` field, so it must be assigned
 * before enter, find, rows or shown are called. The tests cover the first list with ads mixed in,
 * how a keyword is turned into the query, a search typed before the first load ends, the no-match
 * and error states, and the clear button.
 */
package net.dorvidor.music;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.dorvidor.host.Host;
import net.dorvidor.host.HostRunner;
import net.dorvidor.music.fragment.Search_Fragment;
import net.dorvidor.music.model.ViewAds;
import net.dorvidor.music.model.ViewBody;
import net.dorvidor.stubserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static net.dorvidor.music.OnlinePlayerTest.startNext;
import static net.dorvidor.music.OnlinePlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The search screen, opened from MainActivity. */
@RunWith(HostRunner.class)
public class SearchTest {
    /**
     * Assigned by open() or directly by a test; each helper looks its views up here.
     */
    Search_Fragment search;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    void open() throws Exception {
        // setup() takes the activity through create, start and resume, so its buttons are laid out
        // and respond to clicks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSearch).performClick();
        // The search screen started by the click is taken as `search`, and loaded() then waits for
        // its first load.
        search = startNext(main, Search_Fragment.class);
        loaded();
    }

    void loaded() throws Exception {
        // The spinner reaching GONE marks the end of a load, whether it brought rows, no rows or
        // an error.
        waitFor(() -> search.findViewById(R.id.progressbar_loading).getVisibility() == View.GONE);
    }

    void find(String keyword) throws Exception {
        enter(keyword);
        loaded();
    }

    void enter(String keyword) {
        EditText input = search.findViewById(R.id.inputSearch);
        input.setText(keyword);
        // The search is submitted by dispatching an Enter key-down to the field after its text is
        // set.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    ListAdapter rows() {
        // A ListView wraps its adapter in a HeaderViewListAdapter once it has header or footer
        // views, so the data rows are counted on the wrapped adapter.
        return ((HeaderViewListAdapter) ((ListView) search.findViewById(android.R.id.list)).getAdapter()).getWrappedAdapter();
    }

    int shown(int id) {
        return search.findViewById(id).getVisibility();
    }

    @Test
    public void suggestsThenFindsAKeyword() throws Exception {
        // Writes an int under key "8" into the PRE_TYPE preferences before the screen opens, so
        // its first load already sees the value.
        RuntimeEnvironment.getApplication().getSharedPreferences(Search_Fragment.PRE_TYPE, 0).edit().putInt("8", 1).commit();
        open();
        // 14 rows with 2 of them ViewAds (counted below) leaves 12 results, and the first ad sits
        // at index 2.
        assertEquals(14, rows().getCount());
        assertEquals("Ocean waves", ((ViewBody) rows().getItem(0)).tvModelTitle);
        assertTrue(rows().getItem(2) instanceof ViewAds);
        int ads = 0;
        for (int i = 0; i < rows().getCount(); i++) ads += rows().getItem(i) instanceof ViewAds ? 1 : 0;
        assertEquals(2, ads);
        // Spaces at both ends, a doubled inner space and diacritics are all present, and keyString
        // shows them trimmed, collapsed, stripped of accents and URL-encoded, with the joining '+'
        // as %2B.
        find("  Nhạc   thiền ");
        assertEquals("Nhac%2Bthien", Search_Fragment.keyString);
        assertEquals(1, rows().getCount());
        assertEquals("Thiền định buổi sáng", ((ViewBody) rows().getItem(0)).tvModelTitle);
        // A broader keyword gives 6 rows with an ad again at index 2, so ads are mixed into search
        // results too.
        find("nhạc");
        assertEquals(6, rows().getCount());
        assertTrue(rows().getItem(2) instanceof ViewAds);
    }

    @Test
    public void aSearchBeforeTheFirstLoadEndsShowsOnlyItsOwnRows() throws Exception {
        List<Runnable> waiting = new ArrayList<>();
        // Background tasks are collected in `waiting` instead of running, which holds the first
        // load back until after the search is entered.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        // Built directly, not through MainActivity, so the first load queued at creation is still
        // pending when enter() runs.
        search = Robolectric.buildActivity(Search_Fragment.class).setup().get();
        enter("Nhạc thiền");
        // Runs the held tasks in the order they were queued; the one row expected afterwards shows
        // that the late first load does not replace or add to the search's rows.
        waiting.forEach(Runnable::run);
        loaded();
        assertEquals(1, rows().getCount());
        assertEquals("Thiền định buổi sáng", ((ViewBody) rows().getItem(0)).tvModelTitle);
    }

    @Test
    public void noMatchShowsTheNoDataText() throws Exception {
        open();
        find("rock");
        // The no-data text and the error text are checked separately, so "no match" is not
        // reported as an error.
        assertEquals(View.VISIBLE, shown(R.id.txtNodata));
        assertEquals(View.GONE, shown(R.id.textError));
    }

    @Test
    public void serverErrorShowsTheErrorTextAndATapLoadsAgain() throws Exception {
        // The server is down only for the first load; finally restarts it even if open() throws,
        // so the retry below and later tests find it running.
        ContentServer.stop();
        try {
            open();
        } finally {
            ContentServer.start();
        }
        assertEquals(View.VISIBLE, shown(R.id.textError));
        // Tapping the error text loads again, and with the server back it brings the full 14-row
        // list.
        search.findViewById(R.id.textError).performClick();
        loaded();
        assertEquals(View.GONE, shown(R.id.textError));
        assertEquals(14, rows().getCount());
    }

    @Test
    public void clearButtonShowsOnlyWithTextAndEmptiesTheField() throws Exception {
        open();
        EditText input = search.findViewById(R.id.inputSearch);
        assertEquals(View.GONE, shown(R.id.btnClear));
        // The clear button follows the field's text as it changes, without Enter being pressed.
        input.setText("rain");
        assertEquals(View.VISIBLE, shown(R.id.btnClear));
        search.findViewById(R.id.btnClear).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, shown(R.id.btnClear));
    }
}
