/*
 * Keeps one purchase item and its ad IDs in static fields and runs one billing request at a time
 * against the Google Play billing service. configure must run first; buyItem, consumeItem and
 * checkOwnedItems then bind the service with request code 501, 503 or 504. Once bound,
 * onServiceConnected checks support and dispatches by requestCode to the buy flow, a background
 * consume or a background owned-items query. Each path reports through the single BillingListener
 * and then calls disconnect. The buy flow ends in handleActivityResult, which the host activity
 * must forward its results to. The purchased flag is mirrored in the "inapp" shared preferences,
 * and while it is set every ad ID is blanked.
 */
package wali.picsimulator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BillingManager {

    /**
     * Single callback for every outcome. requestId is the code the request was started with (501
     * to 504). fromGoogle is true only for a completed query, a consume reply or a verified
     * purchase, and false for local setup or validation failures.
     */
    public interface BillingListener {
        void onPurchaseResult(int requestId, boolean success, boolean fromGoogle, String message);
    }

    /**
     * Set by configure; until then these shared static fields hold empty strings, false or 0.
     */
    private static String sku = "";
    private static String bannerAdId = "";
    private static String interstitialAdId = "";
    private static String rewardedAdId = "";
    private static String packageName = "";
    /**
     * Built by configure as "inapp:<package>:<sku>", e.g.
     * "inapp:com.example:android.test.purchased"; passed to the service both when starting the buy
     * flow and when consuming.
     */
    private static String purchaseId = "";
    private static boolean purchased = false;
    private static boolean testMode = false;
    private static boolean debugMode = false;
    /**
     * 0, 1 or 2 depending on how long ago the stored reward time was; computed in configure and
     * zeroed by resetRewardTime.
     */
    private static int rewardStatus = 0;

    private static ServiceConnection serviceConnection = null;
    /**
     * Assigned in onServiceConnected and cleared by disconnect, so it is only usable while a
     * request is in progress.
     */
    private static com.a.a.a.a billingService = null;
    private static BillingListener listener = null;
    /**
     * Needed for preference access and startIntentSenderForResult; disconnect sets it to null, so
     * savePurchaseState must run before disconnect on every path.
     */
    private static Activity activity = null;

    /**
     * Stays 0 from binding until onServiceConnected dispatches; handleActivityResult ignores
     * results while it is 0, and disconnect resets it.
     */
    private static int connectionState = 0;  //   0=Idle
    //   1=Performing purchase
    //   2=Performing purchase (request 502)
    //   3=Consuming purchase
    //   4=Querying purchased items

    private static int requestCode = 0;

    /**
     * Written by the query worker thread and read by the runnable posted back through the handler;
     * queryOwnedItems resets them before starting the thread.
     */
    private static boolean itemOwned = false;
    private static boolean querySucceeded = true;
    private static String statusMessage = "";

    /**
     * Same hand-off as the query fields, for the consume worker thread and its posted runnable.
     */
    private static boolean consumeSucceeded = false;
    private static String consumeMessage = "";

    // Bind the Google in-app billing service
    private static void bindBillingService(Activity act, final int requestId) {
        // A new request is refused while another one has been dispatched, and the refusal is
        // silent: the listener is not called.
        if (connectionState != 0)
            return;

        // Stored statically so the connection callbacks and handleActivityResult can tell which
        // request is pending.
        requestCode = requestId;
        activity = act;

        // Create the new service connection
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Reports only when a request had been dispatched; with state 0 there is no
                // pending request to fail.
                if (connectionState != 0) {
                    connectionState = 0;
                    listener.onPurchaseResult(requestCode, false, false, "Service disconnected !!!");
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    // Wraps the binder, then calls a with 3, the package name and "inapp"; any
                    // non-zero result ends the request as unsupported before any dispatch.
                    billingService = com.a.a.a.a.a_2.a(service);
                    int response = billingService.a(3, packageName, "inapp");
                    if (response != 0) {
                        connectionState = 0;
                        listener.onPurchaseResult(requestCode, false, false,
                                "Billing not supported for this device !!!");
                        return;
                    }
                } catch (Exception e) {
                    connectionState = 0;
                    listener.onPurchaseResult(requestCode, false, false,
                            "Billing setup error: " + e.getMessage());
                    return;
                }

                // Google in-app billing has been correctly setup

                if (requestCode == 501) {
                    // Requests 501 and 502 both start the buy flow but record different states.
                    // The state is set before the call because the flow's result arrives later
                    // through handleActivityResult, which needs a non-zero state.
                    connectionState = 1;
                    startBuyFlow();
                    return;
                }
                else if (requestCode == 502) {
                    connectionState = 2;
                    startBuyFlow();
                    return;
                }
                else if (requestCode == 503) {
                    connectionState = 3;
                    // The local purchased flag is cleared and persisted before the service call,
                    // so the stored state is false even if the consume later fails.
                    purchased = false;
                    savePurchaseState();
                    consumePurchase();
                    return;
                }
                else if (requestCode == 504) {
                    connectionState = 4;
                    queryOwnedItems();
                    return;
                }
            }
        };

        try {
            // Check if billing service exists
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Restricting the intent to the Play Store package and checking queryIntentServices
            // first means no bind is attempted when the service is absent; the listener gets a
            // failure at once instead.
            serviceIntent.setPackage("com.android.vending");
            List<ResolveInfo> intentServices = activity.getApplicationContext().getPackageManager().queryIntentServices(serviceIntent, 0);
            if (!intentServices.isEmpty())
                activity.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            else
                listener.onPurchaseResult(requestCode, false, false, "Billing unavailable for this device !!!");
        } catch (Exception e) {
            listener.onPurchaseResult(requestCode, false, false,
                    "Billing setup error: " + e.getMessage());
        }
    }

    // Disconnect billing service
    private static void disconnect() {
        // Unbind errors are swallowed so that the reset below always happens; the fields are
        // cleared even when no connection existed.
        try {
            if (serviceConnection != null && activity != null)
                activity.getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            // nothing
        }

        activity = null;
        serviceConnection = null;
        billingService = null;
        connectionState = 0;
    }

    // Initialize the Google in-app billing engine
    public static void configure(boolean developerMode, boolean debug, Activity act, BillingListener l,
                                 String pSku, String pBerId, String pIierId, String pRierId, int rewardDelayHours) {
        // Without an activity nothing is configured, and any earlier settings stay in place.
        if (act == null)
            return;

        debugMode = debug;
        // developerMode selects the caller's sku and ad IDs; otherwise fixed built-in values are
        // used and isTestMode reports true.
        testMode = !developerMode;
        listener = l;
        activity = act;
        packageName = activity.getApplicationContext().getPackageName();
        sku = developerMode ? pSku : "android.test.purchased";
        purchaseId = "inapp" + ":" + packageName + ":" + sku;
        bannerAdId = developerMode ? pBerId : "ca-app-pub-3940256099942544/6300978111";
        interstitialAdId = developerMode ? pIierId : "ca-app-pub-3940256099942544/1033173712";
        rewardedAdId = developerMode ? pRierId : "ca-app-pub-3940256099942544/5224354917";
        // The preference key is the sku with dots replaced by underscores, e.g.
        // "android.test.purchased" becomes "android_test_purchased"; any non-zero int means
        // purchased.
        purchased = activity.getApplicationContext().
                getSharedPreferences("inapp", Context.MODE_PRIVATE).getInt(sku.replace('.', '_'), 0) != 0;
        // A purchased item turns ads off by blanking every ad ID the getters return.
        if (purchased) {
            rewardedAdId = "";
            interstitialAdId = "";
            bannerAdId = "";
        }
        rewardStatus = 0;
        // On first run rewardtm is seeded with the current time, so a fresh install starts at
        // status 0.
        if (!purchased) {
            if (activity.getApplicationContext().getSharedPreferences("inapp", Context.MODE_PRIVATE).
                    getLong("rewardtm", 0) <= 0)
                resetRewardTime();
            long lastRewardTm = activity.getApplicationContext().getSharedPreferences("inapp", Context.MODE_PRIVATE).getLong("rewardtm", 0);
            long currentTm = System.currentTimeMillis() / 1000; // convert to seconds
            // Example: in developer mode with rewardDelayHours 6, delay is 21600 s, so 30000 s
            // since rewardtm gives status 1 and 43200 s or more gives 2. Outside developer mode
            // delay is 120 s. abs makes a clock set backwards count as elapsed time too.
            long diff = Math.abs(currentTm - lastRewardTm);
            long delay = developerMode ? rewardDelayHours * 3600 : 120;
            if (diff >= delay * 2)
                rewardStatus = 2;
            else if (diff >= delay)
                rewardStatus = 1;
        }
    }

    // Save the status of the current purchased item
    private static void savePurchaseState() {
        // Writes 1 or 0 under the same key configure reads, plus updatetm in milliseconds, whereas
        // rewardtm is kept in seconds.
        activity.getApplicationContext().getSharedPreferences("inapp", Context.MODE_PRIVATE)
                .edit().putInt(sku.replace('.', '_'), purchased ? 1 : 0).commit();
        activity.getApplicationContext().getSharedPreferences("inapp", Context.MODE_PRIVATE)
                .edit().putLong("updatetm", System.currentTimeMillis()).commit();
    }

    // Check if the current item has been purchased
    public static boolean isPurchased() {
        return purchased;
    }

    // Initiate the purchase
    public static void buyItem(Activity act) {
        // The outcome arrives later through handleActivityResult, which then calls the listener.
        bindBillingService(act, 501);
    }

    // Consume the purchase of the current item
    public static void consumeItem(Activity act) {
        // Clears purchased locally as soon as the service connects, then reports the consume
        // result.
        bindBillingService(act, 503);
    }

    // Check if the current item has been purchased
    public static void checkOwnedItems(Activity act) {
        // Reports itemOwned as the success flag; when the query succeeds it also overwrites the
        // stored purchased flag.
        bindBillingService(act, 504);
    }

    // Query owned items asynchronously
    private static void queryOwnedItems() {
        // The Handler is bound to the thread that runs onServiceConnected, so the posted result
        // runs back on that thread while the service calls run on a new thread.
        final Handler handler = new Handler();
        final Runnable queryRunnable = new Runnable() {
            public void run() {
                String continuationToken = null;
                // Pages through the owned list using the continuation token; the loop ends on a
                // match or when the returned token is null or empty.
                do {
                    try {
                        Bundle ownedItems = billingService.a(3, packageName, "inapp", continuationToken);
                        int response = getBundleResponseCode(ownedItems);
                        if (response != 0) {
                            querySucceeded = false;
                            statusMessage = "Invalid response code: " + String.valueOf(response);
                        } else {
                            // All three lists must be present or the page counts as a bad
                            // response; only the item list is read, and it is matched against sku
                            // ignoring case.
                            if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") && ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                                    && ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                for (int i = 0; i < ownedSkus.size(); ++i) {
                                    if (ownedSkus.get(i).equalsIgnoreCase(sku)) {
                                        itemOwned = true;
                                        querySucceeded = true;
                                        statusMessage = "Item already has been purchased !!!";
                                        break;
                                    }
                                }
                                // The break inside the for loop only ends the scan of one page;
                                // this second break ends the paging loop.
                                if (itemOwned)
                                    break;
                                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                            } else {
                                querySucceeded = false;
                                statusMessage = "Bad response !!!";
                            }
                        }
                    } catch (Exception e) {
                        querySucceeded = false;
                        statusMessage = e.getMessage();
                    }
                }
                while (!TextUtils.isEmpty(continuationToken));

                // Notify the UI thread asynchronously about the failure or success
                handler.post(new Runnable() {
                    public void run() {
                        // The stored flag is overwritten only after a successful query, so a
                        // failed query keeps the previous purchase state; the listener still
                        // receives itemOwned.
                        if (querySucceeded) {
                            purchased = itemOwned;
                            savePurchaseState();
                        }
                        listener.onPurchaseResult(requestCode, itemOwned, true, statusMessage);
                        disconnect();
                    }
                });
            }
        };

        // Reset before the thread starts so that a previous request's result cannot carry into
        // this one.
        itemOwned = false;
        querySucceeded = true;
        statusMessage = "";
        Thread thread = new Thread(queryRunnable);
        thread.start();
    }

    // Start a new purchase flow
    private static void startBuyFlow() {
        try {
            // Calls a with 3, the package name, sku, "inapp" and purchaseId. Any non-zero response
            // code ends the request, including -1 for an unexpected type.
            Bundle buyIntentBundle = billingService.a(3, packageName, sku, "inapp", purchaseId);
            if (getBundleResponseCode(buyIntentBundle) != 0) {
                listener.onPurchaseResult(requestCode, false, false,
                        "Unable to buy item. Unknown bundle response code !!!");
                disconnect();
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The activity result comes back with request code 501, which handleActivityResult
                // compares with requestCode. The three zeros are flagsMask, flagsValues and
                // extraFlags.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        501, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            }
        } catch (IntentSender.SendIntentException e) {
            listener.onPurchaseResult(requestCode, false, false,
                    "Failed to send intent !!!");
            disconnect();
        } catch (RemoteException e) {
            listener.onPurchaseResult(requestCode, false, false,
                    "Remote exception while starting purchase flow !!!");
            disconnect();
        } catch (Exception e) {
            listener.onPurchaseResult(requestCode, false, false,
                    e.getMessage());
        }
    }

    // Return Bundle response code as Integer
    private static int getBundleResponseCode(Bundle bundle) {
        // A missing RESPONSE_CODE counts as 0. Integer and Long values are accepted, with a Long
        // narrowed to int, and any other type gives -1.
        Object response = bundle.get("RESPONSE_CODE");
        if (response == null)
            return 0;
        if (response instanceof Integer)
            return ((Integer) response).intValue();
        if (response instanceof Long)
            return (int) ((Long) response).longValue();
        return -1;
    }

    // Return intent response code as Integer
    private static int getIntentResponseCode(Intent data) {
        // Applies the same conversion rules as getBundleResponseCode to the intent's extras.
        Object response = data.getExtras().get("RESPONSE_CODE");
        if (response == null)
            return 0;
        if (response instanceof Integer)
            return ((Integer) response).intValue();
        if (response instanceof Long)
            return (int) ((Long) response).longValue();
        return -1;
    }

    // Parse product ID from an intent purchase data
    private static String parseProductId(String data) {
        String productId = "";

        // Malformed JSON or a missing productId leaves the empty string, which the caller reports
        // as an empty sku.
        try {
            JSONObject obj = new JSONObject(data);
            productId = obj.optString("productId");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return productId;
    }

    // Method to be called from onActivityResult about purchase flow trigger
    // It returns true if the result belonged to the pending billing request
    public static boolean handleActivityResult(int requestId, int resultCode, Intent data) {
        // Check if the intent result request code is same as the request code supplied to service
        if (connectionState == 0 || requestId != requestCode)
            return false;

        String purchaseData, dataSignature;

        // A null result intent still ends the request; true is returned because the result
        // belonged to it.
        if (data == null) {
            listener.onPurchaseResult(requestCode, false, false,
                    "Null data in IAB result !!!");
            disconnect();
            return true;
        }

        int responseCode = getIntentResponseCode(data);
        purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Success needs RESULT_OK, a zero RESPONSE_CODE, non-null purchase data and signature, and
        // a productId equal to sku ignoring case. The signature is only checked for presence.
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            if (purchaseData == null || dataSignature == null) {
                listener.onPurchaseResult(requestCode, false, false,
                        "IAB returned null purchase data or signature !!!");
            } else {
                String productId = parseProductId(purchaseData);
                if (productId != null && productId.length() > 0) {
                    if (!productId.equalsIgnoreCase(sku)) {
                        listener.onPurchaseResult(requestCode, false, false,
                                "Received invalid sku: " + productId);
                    } else {
                        // Only this branch marks the item purchased, and it persists the flag
                        // before notifying the listener.
                        purchased = true;
                        savePurchaseState();
                        listener.onPurchaseResult(requestCode, true, true,
                                "Purchase successful !!!");
                    }
                } else {
                    listener.onPurchaseResult(requestCode, false, false,
                            "Failed to parse purchase data. Empty sku !!!");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            listener.onPurchaseResult(requestCode, false, false, "Problem purchasing item !!!");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseResult(requestCode, false, false, "User cancelled !!!");
        } else {
            // Unknown intent response
            listener.onPurchaseResult(requestCode, false, false, "Unknown purchase response !!!");
        }

        // Every path that matched the pending request unbinds here and resets the state to 0.
        disconnect();
        return true;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 0 before the first delay has passed, 1 after one delay and 2 after two; fixed when configure
     * runs.
     */
    public static int getRewardStatus() {
        return rewardStatus;
    }

    public static String getBannerAdId() {
        return bannerAdId;
    }

    public static String getInterstitialAdId() {
        return interstitialAdId;
    }

    public static String getRewardedAdId() {
        return rewardedAdId;
    }

    /**
     * Stores the current time in seconds as rewardtm; it reads the static activity, which must be
     * non-null at that point.
     */
    public static void resetRewardTime() {
        rewardStatus = 0;
        long currentTm = System.currentTimeMillis() / 1000; // seconds
        activity.getApplicationContext().getSharedPreferences("inapp", Context.MODE_PRIVATE)
                .edit().putLong("rewardtm", currentTm).commit();
    }

    // Consume purchase asynchronously
    private static void consumePurchase() {
        // Uses the same threading as queryOwnedItems: the service call runs on a worker thread and
        // the listener is notified through the handler on the creating thread.
        final Handler handler = new Handler();
        final Runnable consumeRunnable = new Runnable() {
            public void run() {
                try {
                    // Calls b with 3, the package name and purchaseId; 0 counts as consumed, and
                    // any other value or an exception counts as failure.
                    int response = billingService.b(3, packageName, purchaseId);
                    if (response == 0) {
                        consumeSucceeded = true;
                        consumeMessage = purchaseId + " consumed successfully !!!";
                    } else {
                        consumeSucceeded = false;
                        consumeMessage = "Error consuming item : " + purchaseId;
                    }
                } catch (Exception e) {
                    consumeSucceeded = false;
                    consumeMessage = e.getMessage();
                }

                // Notify the UI thread asynchronously about the failure or success
                handler.post(new Runnable() {
                    public void run() {
                        listener.onPurchaseResult(requestCode, consumeSucceeded, true, consumeMessage);
                        disconnect();
                    }
                });
            }
        };

        // Reset before the thread starts so that the posted result reflects only this call.
        consumeSucceeded = false;
        consumeMessage = "";
        Thread thread = new Thread(consumeRunnable);
        thread.start();
    }
}
