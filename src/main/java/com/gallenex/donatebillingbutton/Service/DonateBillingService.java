/*
 * startSetup binds to Play's billing service and reports whether in-app billing v3 is supported.
 * The shared service field is set only in that connection callback, and every later call depends
 * on it. Inventory queries and consumption run on new threads with a copy of that field taken at
 * call time, then post their results through mainHandler. launchPurchaseFlow calls Play directly
 * and stores the request code, item type and listener, so handleActivityResult can finish the
 * purchase when the activity result arrives. Purchases are reported only after verifyPurchase
 * accepts their signature, and dispose unbinds and clears the shared state.
 */
package com.gallenex.donatebillingbutton.Service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.gallenex.donatebillingbutton.DOM.DonateBillingPurchase;
import com.gallenex.donatebillingbutton.DOM.DonateBillingResult;
import com.gallenex.donatebillingbutton.DOM.Inventory;
import com.gallenex.donatebillingbutton.DOM.SkuDetails;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper. It binds to Google Play's billing service (API version 3), queries the
 * inventory, launches and consumes purchases, and verifies purchase signatures with the app's
 * Base64 X.509 public key. Listeners are called on the main thread.
 */
public class DonateBillingService {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(DonateBillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(DonateBillingResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(DonateBillingResult result, DonateBillingPurchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(DonateBillingPurchase purchase, DonateBillingResult result);
    }

    private static final int API_VERSION = 3;
    // Google Play's billing-unavailable response, then the helper's own codes.
    private static final int BILLING_UNAVAILABLE = 3, REMOTE_ERROR = -1001, VERIFICATION_FAILED = -1003,
            USER_CANCELLED = -1005, UNKNOWN_PURCHASE_RESPONSE = -1006;

    private final Context context;
    private final String packageName;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private String tag;
    /**
     * Null until onServiceConnected runs, and again after a disconnect or dispose; a call made
     * then fails inside its try and reports REMOTE_ERROR (-1001).
     */
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Pending-purchase state shared by launchPurchaseFlow and handleActivityResult; only one
     * purchase can be pending, and a second launch overwrites the first.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public DonateBillingService(Context context, String base64PublicKey) {
        // The application context keeps the service binding from holding on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        packageName = context.getPackageName();
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debug = enable;
        this.tag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // If no installed service answers the bind action, the listener is called at once with
        // BILLING_UNAVAILABLE (3). Nothing is bound then, so connection stays null and dispose has
        // nothing to unbind.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new DonateBillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Any exception from the support check becomes REMOTE_ERROR instead of
                    // escaping the connection callback; otherwise Play's code is passed on as it
                    // is.
                    response = service.isBillingSupported(API_VERSION, packageName, "inapp");
                } catch (Exception e) {
                    response = REMOTE_ERROR;
                }
                listener.onIabSetupFinished(new DonateBillingResult(response, "Checked in-app billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener) {
        // Read once on the calling thread, so the worker keeps this instance even if dispose
        // clears the field meanwhile; if setup has not finished it is null and the worker ends
        // with REMOTE_ERROR.
        IInAppBillingService billing = service;
        new Thread(() -> {
            Inventory inventory = new Inventory();
            int response;
            try {
                // A null continuation token asks for the first page, and only this one call is
                // made.
                Bundle owned = billing.getPurchases(API_VERSION, packageName, "inapp", null);
                response = owned.getInt("RESPONSE_CODE");
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Runs only while the code is 0 and pairs data and signatures by index. A purchase
                // whose signature fails is left out without error; with an empty public key every
                // owned purchase is dropped.
                for (int i = 0; response == 0 && i < data.size(); i++) {
                    if (verifyPurchase(data.get(i), signatures.get(i))) inventory.addPurchase(new DonateBillingPurchase("inapp", data.get(i)));
                }
                // SKU details are fetched only when asked and when the purchase query succeeded.
                // The list is copied because the Bundle needs an ArrayList.
                if (response == 0 && querySkuDetails) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
                    Bundle details = billing.getSkuDetails(API_VERSION, packageName, "inapp", query);
                    response = details.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        // One SkuDetails per returned JSON; SKUs that Play does not know simply do
                        // not appear.
                        for (String json : details.getStringArrayList("DETAILS_LIST")) inventory.addSkuDetails(new SkuDetails(json));
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing list, bad JSON or a null skus argument, becomes
                // REMOTE_ERROR, and the inventory built so far is still delivered.
                response = REMOTE_ERROR;
            }
            DonateBillingResult result = new DonateBillingResult(response, "Inventory refresh finished.");
            mainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (debug) Log.d(tag, "Constructing buy intent for " + sku + ", item type: " + itemType);
        int response;
        try {
            // extraData goes to Play as the developer payload; a null service throws here and ends
            // as REMOTE_ERROR.
            Bundle buy = service.getBuyIntent(API_VERSION, packageName, sku, itemType, extraData);
            response = buy.getInt("RESPONSE_CODE");
            if (response == 0) {
                // Pending state is stored only when Play returns a buy intent, and before the
                // purchase screen starts.
                purchaseRequestCode = requestCode;
                purchaseItemType = itemType;
                purchaseListener = listener;
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // requestCode must come back to handleActivityResult unchanged; the empty fill-in
                // Intent and zero flags add nothing to the sender.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            response = REMOTE_ERROR;
        }
        // Reached for a non-zero code or an exception: the listener is called synchronously with a
        // null purchase, and no pending state is stored.
        listener.onIabPurchaseFinished(new DonateBillingResult(response, "Unable to buy item."), null);
    }

    /** Handles the purchase screen's answer; returns false for another request code. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also returns false when no purchase is pending, for example on a second delivery of the
        // same result, because the listener is cleared before it is called.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // RESULT_CANCELED gives USER_CANCELLED (-1005); any other non-OK result, or no data, gives
        // UNKNOWN_PURCHASE_RESPONSE (-1006). RESULT_OK with data takes Play's RESPONSE_CODE, which
        // is 0 when the extra is absent.
        int response = resultCode == Activity.RESULT_CANCELED ? USER_CANCELLED
                : resultCode != Activity.RESULT_OK || data == null ? UNKNOWN_PURCHASE_RESPONSE
                : data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = response == 0 ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        // A code of 0 still becomes VERIFICATION_FAILED (-1003) unless the data verifies against
        // the public key.
        if (response == 0 && !verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) response = VERIFICATION_FAILED;
        DonateBillingPurchase purchase = null;
        try {
            if (response == 0) purchase = new DonateBillingPurchase(purchaseItemType, purchaseData);
        } catch (Exception e) {
            // Purchase JSON that was signed correctly but cannot be parsed is reported as -1006
            // with a null purchase.
            response = UNKNOWN_PURCHASE_RESPONSE;
        }
        listener.onIabPurchaseFinished(new DonateBillingResult(response, "Purchase finished."), purchase);
        return true;
    }

    public void consumeAsync(DonateBillingPurchase purchase, OnConsumeFinishedListener listener) {
        IInAppBillingService billing = service;
        new Thread(() -> {
            int response;
            try {
                // A purchase whose JSON had no purchaseToken sends an empty token.
                response = billing.consumePurchase(API_VERSION, packageName, purchase.getToken());
            } catch (Exception e) {
                response = REMOTE_ERROR;
            }
            DonateBillingResult result = new DonateBillingResult(response, "Consumed " + purchase.getSku() + ".");
            mainHandler.post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    public void dispose() {
        // Unbinds only when a bind was made. Clearing the fields makes a repeated call do nothing,
        // and handleActivityResult then ignores a pending purchase.
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /** Checks a SHA1withRSA signature of purchase data; an empty key, data or signature fails. */
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) return false;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is decoded from Base64 as an X.509 public key on every call. A malformed key
            // or signature throws, and the catch turns that into false.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // The JSON string is checked exactly as received, so it must reach this method
            // unchanged.
            verifier.update(purchaseData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
