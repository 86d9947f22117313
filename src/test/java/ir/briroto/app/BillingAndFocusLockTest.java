/*
 * Drives the billing and focus-lock plugins through AppHost as the page calls them and checks each
 * answer. Before each test the store's product and purchase lists are emptied and a fresh activity
 * is launched, so every test starts with nothing for sale and nothing bought. Within a test the
 * steps depend on order: availability is checked before and after the store package is installed,
 * and purchases are added, listed and consumed one after another.
 */
package ir.briroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import ir.cafebazaar.poolakey.StandInStore;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;
import ir.cafebazaar.poolakey.entity.PurchaseState;
import ir.cafebazaar.poolakey.entity.SkuDetails;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingAndFocusLockTest {
    private AppHost app;

    @Before
    public void startApp() {
        // The lists belong to a single INSTANCE shared across tests, so without clearing them
        // items added by an earlier test would still be there.
        StandInStore.INSTANCE.getProducts().clear();
        StandInStore.INSTANCE.getPurchases().clear();
        app = AppHost.start();
    }

    @Test
    public void billingAsksTheStoreOnlyOnceItIsInstalled() throws Exception {
        // No store package is installed yet, so the plugin reports it unavailable with the reason
        // not_installed.
        JSONObject absent = app.resolve("BazaarBilling", "isAvailable");
        assertFalse(absent.getBoolean("available"));
        assertEquals("not_installed", absent.getString("reason"));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.farsitel.bazaar";
        // Installing the package through the package-manager shadow is enough to flip the answer
        // to available.
        shadowOf(app.activity.getPackageManager()).installPackage(store);
        assertTrue(app.resolve("BazaarBilling", "isAvailable").getBoolean("available"));
        assertTrue(app.resolve("BazaarBilling", "capabilities").getBoolean("dynamicPrice"));
    }

    @Test
    public void storeSellsNothingUnpaidAndConsumesOnlyWhatItHolds() throws Exception {
        assertEquals(0, app.resolve("BazaarBilling", "getSkuDetails").getJSONArray("items").length());
        StandInStore.INSTANCE.getProducts().add(new SkuDetails("pro", "100", "Pro", "All features"));
        // Asking for pro and other returns one item: a sku missing from the product list is
        // dropped, not answered with an error.
        JSONArray skus = app.resolve("BazaarBilling", "getSkuDetails", new JSONObject().put("skus", new JSONArray().put("pro").put("other")))
            .getJSONArray("items");
        assertEquals(1, skus.length());
        assertEquals("100", skus.getJSONObject(0).getString("price"));

        assertEquals("sku is required", app.reject("BazaarBilling", "purchase", new JSONObject()));
        // With no paid purchase the store refuses, and the purchase list stays empty.
        assertTrue(app.reject("BazaarBilling", "purchase", new JSONObject().put("sku", "pro")).startsWith("not paid"));
        assertEquals(0, purchases().length());

        assertEquals("purchaseToken is required", app.reject("BazaarBilling", "consume", new JSONObject()));
        // Added straight to the store's purchases, so the plugin reads it back as a held PURCHASED
        // item.
        StandInStore.INSTANCE.getPurchases().add(new PurchaseInfo("pro", "token-1", "order-1", "", 5L, PurchaseState.PURCHASED));
        assertEquals("token-1", purchases().getJSONObject(0).getString("purchaseToken"));
        assertEquals("PURCHASED", purchases().getJSONObject(0).getString("state"));
        assertTrue(app.resolve("BazaarBilling", "consume", new JSONObject().put("purchaseToken", "token-1")).getBoolean("consumed"));
        assertEquals(0, purchases().length());
        // The token is gone after the first consume, so consuming it again is rejected.
        assertEquals("no purchase holds this token", app.reject("BazaarBilling", "consume", new JSONObject().put("purchaseToken", "token-1")));
    }

    @Test
    public void focusLockPinsReportsAndFollowsTheActivity() throws Exception {
        JSONObject state = app.resolve("FocusLock", "state");
        assertEquals("none", state.getString("state"));
        assertTrue(state.getBoolean("foreground"));
        // start answers locked and stop answers none again.
        assertEquals("locked", app.resolve("FocusLock", "start").getString("state"));
        assertEquals("none", app.resolve("FocusLock", "stop").getString("state"));
        app.resolve("FocusLock", "openSettings");
        // openSettings is checked by the activity it launched, the system security settings
        // screen.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app.activity.getApplication()).getNextStartedActivity().getAction());

        String changes = app.listen("FocusLock", "change");
        app.controller.pause();
        app.controller.resume();
        // Pausing and then resuming the controller gives two change events in that order,
        // foreground false then true.
        List<JSONObject> events = app.events(changes);
        assertFalse(events.get(0).getBoolean("foreground"));
        assertTrue(events.get(1).getBoolean("foreground"));
    }

    private JSONArray purchases() throws Exception {
        return app.resolve("BazaarBilling", "getPurchases").getJSONArray("items");
    }
}
