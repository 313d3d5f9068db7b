/*
 * Covers the splash screen's countdown and its shortcut for purchases, and the main screen's home
 * page and buttons. It also covers the link route from main to the player and the result coming
 * back, the player's label dialog, and main closing itself after staying in the background. next()
 * reads the activities started through the application, and idle() moves the main looper's clock
 * on by whole seconds. setUp zeroes static fields of Constants and MyApplication.countAd, so every
 * test starts from the same values. openPlayer returns only once the player's track list has
 * arrived.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;

import net.dorvidor.host.Host;
import net.dorvidor.host.HostRunner;
import net.dorvidor.music.fragment.HomeFragment;
import net.dorvidor.music.fragment.OffFragment;
import net.dorvidor.music.fragment.Played_Fragment;
import net.dorvidor.music.fragment.Playlist_Fragment;
import net.dorvidor.music.fragment.Search_Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, main screen, app lifecycle and the ads stand-in's no-fill routes. */
@RunWith(HostRunner.class)
public class StartupTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Static fields keep their values between tests run in one process, so they are reset
        // before each.
        Constants.coban = Constants.caocap = Constants.vip = 0;
        MyApplication.countAd = 0;
    }

    static Intent next() {
        // Each call removes one started intent from the queue and returns it, or null once the
        // queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle(int seconds) {
        // Moves the paused main looper's clock on by the given seconds, running every task that
        // falls due on the way.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Opens the player and lets its track list arrive, so that no fetch of it outlives the test. */
    static PlayerActivity openPlayer(Intent intent) throws InterruptedException {
        // Cleared so that the wait below sees the list this player loads, not one an earlier test
        // left behind.
        Contants.listMp3 = null;
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        OnlinePlayerTest.waitFor(() -> Contants.listMp3 != null);
        // One more second lets work posted after the list arrives run before the test goes on.
        idle(1);
        return player;
    }

    static String started(Intent intent) {
        // Gives the target class name, or null when nothing was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void unpaidSplashCountsDownAndGoesOnToMain() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.linLoading).getVisibility());
        idle(1);
        // One second into the countdown the label reads 4s or 5s; the pattern accepts either.
        assertTrue(((TextView) splash.findViewById(R.id.loadTime)).getText().toString().matches("[45]s"));
        // The app-open ad tried on coming to the foreground fails: from the splash that goes on to MainActivity.
        assertEquals(MainActivity.class.getName(), started(next()));
        // Six more seconds end the countdown: the next button shows, loading hides, and nothing
        // else starts until the button is tapped.
        idle(6);
        View linNext = splash.findViewById(R.id.linNext);
        assertEquals(View.VISIBLE, linNext.getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.linLoading).getVisibility());
        assertNull(next());
        linNext.performClick();
        assertEquals(MainActivity.class.getName(), started(next()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void boughtSplashGoesStraightOn() {
        // Both purchase flags are tried, and the preferences are cleared each round so only one
        // flag is set at a time.
        for (String bought : new String[]{"INAPP", "INAPPVIP"}) {
            RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit().clear().putBoolean(bought, true).commit();
            // Only create() runs, so the jump to MainActivity and the finish both happen inside
            // onCreate.
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).create().get();
            assertEquals(bought, MainActivity.class.getName(), started(next()));
            assertEquals(bought, View.GONE, splash.findViewById(R.id.linLoading).getVisibility());
            assertTrue(bought, splash.isFinishing());
        }
    }

    @Test
    public void leavingTheSplashStopsItsCountdown() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        View linNext = controller.get().findViewById(R.id.linNext);
        idle(1);
        // The activity is left and destroyed after one second; the six seconds that follow would
        // run past the countdown's end, so linNext staying GONE shows the countdown was stopped.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        idle(6);
        assertEquals(View.GONE, linNext.getVisibility());
    }

    @Test
    public void mainShowsHomeAndOpensTheOtherScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag(HomeFragment.ARG_ITEM_ID);
        assertTrue(home instanceof HomeFragment && home.isResumed());
        WebView web = home.getView().findViewById(R.id.webView);
        // The home page is a WebView whose loaded URL carries a lang query parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.tunes-site.example/app-android-v2/?lang="));
        // Buttons and screens are paired by index, and each click must start the screen at the
        // same position.
        int[] buttons = {R.id.btnSearch, R.id.btnSaved, R.id.btnHistory, R.id.btnLiked};
        Class<?>[] screens = {Search_Fragment.class, OffFragment.class, Played_Fragment.class, Playlist_Fragment.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), started(next()));
        }
    }

    @Test
    public void noFillKeepsBannerEmptyAndRoutesToPlayerAndBack() throws Exception {
        MyApplication.countAd = 1; // the next link makes it even: back from the player then loads an ad again
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle(1);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag(HomeFragment.ARG_ITEM_ID);
        ViewGroup banner = home.getView().findViewById(R.id.homeAds);
        // The banner holds an AdView with no children, so no ad content was added.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(0, ((AdView) banner.getChildAt(0)).getChildCount());
        // Run twice, so the route must still work after a first return from the player.
        for (int round = 0; round < 2; round++) {
            WebView web = home.getView().findViewById(R.id.webView);
            // Calls the WebView client's link hook directly, as if the page had followed this
            // link; the app answers by starting the player for a result.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "music://:::3:::Piano%20night:::Calm:::piano.jpg:::300:::10:::2:::Piano:::1");
            ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(PlayerActivity.class.getName(), started(open.intent));
            assertEquals("3", open.intent.getStringExtra("Id"));
            Activity player = openPlayer(open.intent);
            player.onBackPressed();
            // Back in the player finishes it with result code 111.
            assertEquals(111, shadowOf(player).getResultCode());
            assertTrue(player.isFinishing());
            // Robolectric does not return the result by itself, so it is handed to main explicitly
            // and a second of idle lets main handle it.
            shadowOf(main).receiveResult(open.intent, 111, shadowOf(player).getResultIntent());
            idle(1);
        }
    }

    @Test
    public void labelShowsThePageOfTheCurrentListAndCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("Id", "5").putExtra("Title", "Rain").putExtra("Check", "ONLIST").putExtra("Type", "URL");
        PlayerActivity player = openPlayer(intent);
        // The share button opens a dialog whose WebView loads the label page for this track's id 5
        // with lang=en.
        player.findViewById(R.id.btnShare).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.webView);
        assertEquals("https://www.labels.example/share/?lang=en&id=5", shadowOf(web).getLastLoadedUrl());
        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void leavingMainClosesTheTaskAfter180sUnlessItComesBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MyApplication app = (MyApplication) controller.get().getApplication();
        idle(1);
        // Coming to the foreground tried an app-open ad; it failed, and from MainActivity nothing else opens.
        assertTrue(app.appOpenAdManager.isErrorAd);
        assertNull(next());
        // saveInstanceState follows stop, as it does when a real task goes to the background.
        controller.pause().stop().saveInstanceState(new Bundle());
        idle(100);
        // Back after 100 s; the 200 s that follow without closing show the return cancelled the
        // pending close.
        controller.restart().resume();
        idle(200);
        assertFalse(controller.get().isFinishing());
        // Second time away: still open at 179 s and finishing at 180 s, so the delay counts from
        // this stop, not from the first one.
        controller.pause().stop().saveInstanceState(new Bundle());
        idle(179);
        assertFalse(controller.get().isFinishing());
        idle(1);
        assertTrue(controller.get().isFinishing());
    }
}
