/*
 * Robolectric tests of the Remove ad purchase flow against billing services made up in the test.
 * register makes the billing bind intent resolve to the Play Store package and binds it to the
 * given service object. Menu taps start the work, and answers come back as toasts of the form
 * success or failure, CR LF, then a message. A successful purchase hides banner view 3292322, and
 * the next start shows neither the banner nor the Remove ad menu item.
 */
package wali.picsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.view.View;

import com.a.a.a.a;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /** A billing service of this test's own: it supports billing, owns the given items and sells the ad removal. */
    private static class Store extends a.a_2 {
        /**
         * Returned by the support check; 0 lets the flow go on, while 3 makes it fail with Billing
         * not supported.
         */
        int supported = 0;
        ArrayList<String> owned = new ArrayList<String>();

        public int a(int apiVersion, String packageName, String type) {
            return supported;
        }

        public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
            // The default answer is kept for its other keys, and only the owned item list is
            // replaced.
            Bundle answer = super.a(apiVersion, packageName, type, continuationToken);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned);
            return answer;
        }

        public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            // A buy intent makes the purchase start; its result is delivered later by calling
            // onActivityResult directly.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(Screen.form, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    private static void register(a.a_2 service) {
        // The bind intent must name the Vending package, or it would not match the registered
        // resolve info.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "Billing";
        shadowOf(Screen.form.getPackageManager()).addResolveInfoForIntent(bind, info);
        // The component name must match the resolve info above so that binding hands back this
        // service object.
        shadowOf(Screen.form.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), service);
    }

    /** Taps a Remove ad choice and waits for the toast that answers it. */
    private static String removeAd(String choice) throws Exception {
        // Toasts are cleared first so that the wait sees only the answer to this choice.
        ShadowToast.reset();
        Screen.menu("Remove ad");
        Screen.tap(choice);
        // Polls up to 50 times, 20 ms apart, about one second, running queued UI work each round;
        // null means no toast came.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            Screen.idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent purchase(String productId) {
        // A result with response code 0, a signature and purchase data naming the product.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "signed")
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + productId + "\"}");
    }

    @Test
    public void purchaseAndRestoreAnswerUnpaid() throws Exception {
        Screen.start();
        Screen.menu("Remove ad");
        assertTrue(Screen.find("Restore") != null && Screen.find("Consume") == null);
        Screen.tap("Restore");
        // With no billing service registered, Restore fails at once.
        assertEquals("failure\r\nBilling unavailable for this device !!!", ShadowToast.getTextOfLatestToast());

        register(new a.a_2());
        // A plain a.a_2 gives no usable purchase answer and an empty restore failure, and the
        // banner stays visible.
        assertEquals("failure\r\nUnable to buy item. Unknown bundle response code !!!", removeAd("Purchase"));
        assertEquals("failure\r\n", removeAd("Restore"));
        assertEquals(View.VISIBLE, Screen.form.findViewById(3292322).getVisibility());
    }

    @Test
    public void aPurchaseFlowEndsOnlyWithTheRightItemPaid() throws Exception {
        Screen.start();
        Store store = new Store();
        register(store);
        store.supported = 3;
        assertEquals("failure\r\nBilling not supported for this device !!!", removeAd("Purchase"));
        store.supported = 0;
        removeAd("Purchase");
        // Request code 501 carries the purchase result; a cancel with response code 1 reports User
        // cancelled.
        Screen.form.onActivityResult(501, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("failure\r\nUser cancelled !!!", ShadowToast.getTextOfLatestToast());
        removeAd("Purchase");
        // Only the product ad.remove counts; any other sku is refused by name and the banner
        // stays.
        Screen.form.onActivityResult(501, Activity.RESULT_OK, purchase("other"));
        assertEquals("failure\r\nReceived invalid sku: other", ShadowToast.getTextOfLatestToast());
        removeAd("Purchase");
        Screen.form.onActivityResult(501, Activity.RESULT_OK, purchase("ad.remove"));
        assertEquals("success\r\nPurchase successful !!!", ShadowToast.getTextOfLatestToast());
        // Success hides the banner at once, without a restart.
        assertEquals(View.GONE, Screen.form.findViewById(3292322).getVisibility());

        Screen.start();
        assertNull(Screen.form.findViewById(3292322));
        // View 9233421 holds the button tagged menu; after the purchase its menu has no Remove ad
        // entry.
        Screen.form.findViewById(9233421).findViewWithTag("menu").performClick();
        assertNull(Screen.find("Remove ad"));
    }

    @Test
    public void restoreFindsAnOwnedItem() throws Exception {
        Screen.start();
        Store store = new Store();
        store.owned.add("ad.remove");
        register(store);
        // Restore finds ad.remove in the owned list, and the next start drops the banner.
        assertEquals("success\r\nItem already has been purchased !!!", removeAd("Restore"));
        Screen.start();
        assertNull(Screen.form.findViewById(3292322));
    }
}
