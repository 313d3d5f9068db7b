/*
 * Checks the home screen's WebView: the URL MainActivity loads at start, the custom-scheme links
 * its WebViewClient intercepts, and the error and reload path. setUp commits two preference files
 * and then builds MainActivity. It takes the WebView and its client from the Robolectric shadow,
 * so each test drives the same client object the activity installed. Link tests call
 * shouldOverrideUrlLoading directly and read the next started activity or the latest toast. The
 * error test calls the page callbacks in the order a real load would.
 */
package net.dorvidor.music;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.dorvidor.host.Host;
import net.dorvidor.host.HostRunner;
import net.dorvidor.music.fragment.OffFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home page in MainActivity's HomeFragment and the links it hands on. */
@RunWith(HostRunner.class)
public class HomeTest {
    /**
     * Rebuilt by setUp for each test; client is the WebViewClient that MainActivity set on web.
     */
    MainActivity main;
    WebView web;
    WebViewClient client;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Context app = RuntimeEnvironment.getApplication();
        // TypePre key "7" is seeded with 3 before the activity exists, so the music-link test can
        // check that it moves to 4.
        app.getSharedPreferences("TypePre", Context.MODE_PRIVATE).edit().putInt("4", 2).putInt("7", 3).commit();
        // commit() writes synchronously, so both preference files hold these values before
        // buildActivity runs the activity's setup.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("INAPP", true).putBoolean("REVIEW", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = main.findViewById(R.id.webView);
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Rebuilt at call time: time is the current hour of day, 0 to 23, e.g. 14 at 14:05, so it
     * matches the loaded URL unless the hour rolls over between page load and this call.
     */
    String homeUrl() {
        return "https://www.tunes-site.example/app-android-v2/?lang=en&time=" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                + "&played=7&v=2.3.6&va=35&vp=1&rv=true";
    }

    @Test
    public void musicLinkOfTheHomePageOpensThePlayer() throws Exception {
        assertEquals(homeUrl(), shadowOf(web).getLastLoadedUrl());
        String page;
        // The page is read from the URL the WebView loaded, so the link tested is one that page
        // really contains.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href='(music://[^']*)'").matcher(page);
        assertTrue(link.find());
        // true means the client handled the link itself instead of letting the WebView navigate to
        // it.
        assertTrue(client.shouldOverrideUrlLoading(web, link.group(1)));
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("9", player.getStringExtra("Id"));
        assertEquals("Baby lullabies", player.getStringExtra("Title"));
        assertEquals("ONLIST", player.getStringExtra("Check"));
        SharedPreferences types = main.getSharedPreferences("TypePre", Context.MODE_PRIVATE);
        // Opening a music link also raises the TypePre counter under "7" from the seeded 3 to 4.
        assertEquals(4, types.getInt("7", 0));
    }

    @Test
    public void shortMusicLinkShowsTheToast() {
        // A music link with fewer values than the page's link must give the txt_off_none_music
        // toast and start no activity.
        client.shouldOverrideUrlLoading(web, "music://:::9:::Baby%20lullabies:::Gentle:::x.jpg:::52:::1340:::76");
        assertEquals(main.getString(R.string.txt_off_none_music), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void musicoffLinkOpensTheSavedLists() {
        client.shouldOverrideUrlLoading(web, "musicoff://");
        assertEquals(OffFragment.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadErrorShowsTheErrorPageAndTheReloadBoxLoadsAgain() {
        View boxLoad = main.findViewById(R.id.boxLoad), error = main.findViewById(R.id.nonvalue);
        // onPageFinished first, then two seconds of main-looper time, so any posted or delayed
        // hiding of the loading box has run before it is checked.
        client.onPageFinished(web, homeUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, boxLoad.getVisibility());
        // A host-lookup failure must show the error view and load local HTML containing the
        // no-connection text.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", homeUrl());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(shadowOf(web).getLastLoadData().data.contains(main.getString(R.string.no_internet_connection)));
        // The reload button must hide the error view, show the loading box again and load the same
        // home URL.
        main.findViewById(R.id.reloading).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, boxLoad.getVisibility());
        assertEquals(homeUrl(), shadowOf(web).getLastLoadedUrl());
    }
}
