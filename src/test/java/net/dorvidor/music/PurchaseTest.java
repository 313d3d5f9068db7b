/*
 * Checks the two billing screens, buying through them from Home's WebView links, and the restore
 * that MainActivity runs at start. BillingClient.purchases is a static list that bought() fills
 * before a screen queries it. Constants.coban, caocap and vip are static counters, and setUp and
 * tearDown both clear these so no test sees another's purchases. products() idles the main looper
 * first, so work posted during setup has run before the product buttons are read.
 */
package net.dorvidor.music;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import net.dorvidor.host.Host;
import net.dorvidor.host.HostRunner;
import net.dorvidor.music.fragment.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The billing screens, the purchase saved and returned to Home, and Home's restore. */
@RunWith(HostRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Clears the static purchases and counters before each test as well as after it.
        tearDown();
    }

    @After
    public void tearDown() {
        BillingClient.purchases.clear();
        Constants.coban = Constants.caocap = Constants.vip = 0;
    }

    static Purchase bought(String product) throws Exception {
        // A purchase with one product id, state 1 and token t-<product>, added to the list the
        // billing client returns.
        Purchase purchase = new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseState\":1,\"purchaseToken\":\"t-" + product + "\"}", "");
        BillingClient.purchases.add(purchase);
        return purchase;
    }

    static List<Button> products(Activity billing) {
        // Lets posted work run so the product buttons are in listProduct before they are read.
        ShadowLooper.idleMainLooper();
        ViewGroup list = billing.findViewById(R.id.listProduct);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            buttons.add((Button) list.getChildAt(i));
        }
        return buttons;
    }

    /**
     * Each label is followed by ';', e.g. "VIP - $9.99;" for a single button.
     */
    static String texts(List<Button> buttons) {
        StringBuilder b = new StringBuilder();
        for (Button button : buttons) {
            b.append(button.getText()).append(';');
        }
        return b.toString();
    }

    static SharedPreferences myPref(Activity activity) {
        return activity.getSharedPreferences("MyPref", 0);
    }

    static HomeFragment home(MainActivity main) {
        // HomeFragment is looked up by its ARG_ITEM_ID tag.
        return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag(HomeFragment.ARG_ITEM_ID);
    }

    @Test
    public void unpaidScreensListTheirProductsAndTheFlowEndsWithoutPurchase() {
        Activity basic = Robolectric.buildActivity(BillingInappActivity.class).setup().get();
        assertEquals("Basic - $1.99;Advanced - $4.99;", texts(products(basic)));
        Activity vip = Robolectric.buildActivity(BillingInappVIPActivity.class).setup().get();
        List<Button> buttons = products(vip);
        assertEquals("VIP - $9.99;", texts(buttons));
        // With no purchase queued, clicking VIP must leave the screen open and MyPref empty.
        buttons.get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(vip.isFinishing());
        assertTrue(myPref(vip).getAll().isEmpty());
    }

    @Test
    public void purchaseIsAcknowledgedSavedAndHomeReloadsPaid() throws Exception {
        // Each case: the home link, the product id bought, the MyPref key it must set, and the
        // billing activity the link must open.
        String[][] cases = {{"product://", "pn_caocap", "pn_cc", BillingInappActivity.class.getName()},
                {"productvip://", "pn_vip", "INAPPVIP", BillingInappVIPActivity.class.getName()}};
        for (String[] c : cases) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView web = home(main).getView().findViewById(R.id.webView);
            // The link goes through the Home WebView's client, which must start the billing screen
            // for a result.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c[0]);
            ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
            // Queued before the billing screen is built, so the purchase is there when the screen
            // asks for it.
            Purchase purchase = bought(c[1]);
            Activity billing = Robolectric.buildActivity(Class.forName(c[3]).asSubclass(Activity.class), open.intent).setup().get();
            assertEquals(c[3], open.intent.getComponent().getClassName());
            List<Button> buttons = products(billing);
            // The last button is bought: Advanced on the basic screen, VIP on the VIP screen,
            // going by the labels checked in the first test.
            buttons.get(buttons.size() - 1).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(c[1], purchase.isAcknowledged());
            assertTrue(c[1], myPref(billing).getBoolean(c[2], false));
            // 555 is the result code after a purchase; handing it to MainActivity must make Home
            // reload with rv=false.
            assertEquals(c[1], 555, shadowOf(billing).getResultCode());
            assertTrue(billing.isFinishing());
            shadowOf(main).receiveResult(open.intent, 555, null);
            assertTrue(c[1], shadowOf(web).getLastLoadedUrl().endsWith("&vp=1&rv=false"));
            // State is cleared between cases so the second one starts unpaid.
            tearDown();
            myPref(main).edit().clear().commit();
        }
    }

    @Test
    public void restoreOfOnePurchaseSetsVipAndHidesTheBanner() throws Exception {
        bought("pn_vip");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With only pn_vip queued, start-up must set vip to 1, leave the other two counters at 0,
        // store INAPPVIP and hide homeAds.
        assertEquals(1, Constants.vip);
        assertEquals(0, Constants.coban + Constants.caocap);
        assertTrue(myPref(main).getBoolean("INAPPVIP", false));
        assertEquals(View.GONE, home(main).getView().findViewById(R.id.homeAds).getVisibility());
    }

    @Test
    public void restoreOfTwoPurchasesSetsBothAndHidesTheBanner() throws Exception {
        bought("pn_coban");
        bought("pn_caocap");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Two products give a counter sum of 2 and store INAPP; the banner is hidden here too.
        assertEquals(2, Constants.coban + Constants.caocap);
        assertTrue(myPref(main).getBoolean("INAPP", false));
        assertEquals(View.GONE, home(main).getView().findViewById(R.id.homeAds).getVisibility());
    }
}
