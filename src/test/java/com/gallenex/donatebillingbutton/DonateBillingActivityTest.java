/*
 * Robolectric tests drive the donation screen against PlayBillingStandIn. installBilling registers
 * it where the helper's bind intent resolves, launch builds DonateBillingActivity from parcelled
 * params, and await pumps the main looper so results posted by worker threads arrive. The tests
 * cover the missing-service dialog, which catalog SKUs reach the spinner and in what order,
 * signature checks on a paid result, the Parcel round trip of the params, and Inventory's
 * filtering by type. MainActivityTest reuses the static helpers.
 */
package com.gallenex.donatebillingbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;
import android.widget.Spinner;

import com.android.vending.billing.PlayBillingStandIn;
import com.gallenex.donatebillingbutton.DOM.DonateBillingPurchase;
import com.gallenex.donatebillingbutton.DOM.DonateInputParams;
import com.gallenex.donatebillingbutton.DOM.Inventory;
import com.gallenex.donatebillingbutton.DOM.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DonateBillingActivityTest {

    /** Makes the Play billing stand-in the service that the billing helper binds to. */
    public static void installBilling(Map<String, String> catalog) {
        Application app = RuntimeEnvironment.getApplication();
        String bind = "com.android.vending.billing.InAppBillingService.BIND";
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // All three registrations are needed. The service entry and its intent filter make
        // queryIntentServices non-empty, so startSetup does not report billing unavailable, and
        // the bind mapping hands PlayBillingStandIn's binder to onServiceConnected.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setPackage("com.android.vending"), service, new PlayBillingStandIn(app, catalog));
    }

    /** Runs the main looper until the condition holds, for work done on background threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 500 rounds of 20 ms, about 10 s. It returns without failing when time runs
        // out, so the caller's next assertion reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling runs whatever the worker threads posted through the main Handler since the
            // last round.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static List<String> spinnerItems(Activity activity) throws InterruptedException {
        Spinner spinner = activity.findViewById(R.id.cmbBillingItems);
        // The adapter is set only after the inventory query finishes, so its presence marks the
        // list as loaded.
        await(() -> spinner.getAdapter() != null);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add((String) spinner.getAdapter().getItem(i));
        return items;
    }

    private static DonateBillingActivity launch(boolean debug, String key, String... skus) {
        DonateInputParams params = new DonateInputParams();
        params.setDebug(debug);
        params.setGooglePublicKey(key);
        params.setSkuItems(skus);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DonateBillingActivity.class).putExtra("input.params", params);
        // setup() drives the activity through create, start and resume, so startSetup has already
        // run when this returns.
        return Robolectric.buildActivity(DonateBillingActivity.class, intent).setup().get();
    }

    private static String dialogTitle() {
        // Null when no dialog has been shown since the last reset.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Chooses the spinner's last item, clicks Donate and returns the purchase screen's intent. */
    private static Intent donateLast(DonateBillingActivity activity) throws InterruptedException {
        ((Spinner) activity.findViewById(R.id.cmbBillingItems)).setSelection(spinnerItems(activity).size() - 1);
        assertTrue(activity.findViewById(R.id.btnBillingDonate).performClick());
        // The buy intent's sender is recorded as the next activity started for result, with the
        // extras PlayBillingStandIn put in, such as sku.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void withoutBillingServiceShowsNotSupported() {
        // installBilling is not called, so nothing answers the bind action and setup fails at once
        // with BILLING_UNAVAILABLE.
        DonateBillingActivity activity = launch(false, "", "a");
        assertEquals(activity.getString(R.string.google_android_market_not_supported_title), dialogTitle());
        assertFalse(activity.findViewById(R.id.btnBillingDonate).isEnabled());
    }

    @Test
    public void listsKnownSkusInOrderAndBuysTheChosenOneUnpaid() throws Exception {
        installBilling(Map.of("a", "$1", "c", "$3"));
        // b is not in the catalog, so getSkuDetails drops it. That method walks the requested
        // list, so the prices keep the order of a and c.
        DonateBillingActivity activity = launch(false, "", "a", "b", "c");
        assertEquals(List.of("$1", "$3"), spinnerItems(activity));
        Intent purchaseScreen = donateLast(activity);
        assertEquals("c", purchaseScreen.getStringExtra("sku"));
        // PURCHASE_SCREEN_ANSWER is RESULT_CANCELED, which maps to USER_CANCELLED, so no dialog is
        // shown.
        shadowOf(activity).receiveResult(purchaseScreen, PlayBillingStandIn.PURCHASE_SCREEN_ANSWER, null);
        assertEquals(null, dialogTitle());

        installBilling(Map.of());
        // With debug on, the spinner shows the four android.test products, even though the catalog
        // is empty and only a was asked for.
        assertEquals(List.of("android.test.purchased", "android.test.canceled", "android.test.refunded",
                "android.test.item_unavailable"), spinnerItems(launch(true, "", "a")));
    }

    @Test
    public void thanksOnlyForAPurchaseWithAValidSignature() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String purchase = "{\"productId\":\"a\",\"purchaseToken\":\"t\"}";
        // The first round signs the exact data returned and expects thanks. The second signs other
        // JSON, so verification fails and no dialog appears.
        for (String signed : new String[]{purchase, "{\"productId\":\"b\"}"}) {
            // Clears the previous round's dialog, so dialogTitle sees only this round.
            ShadowAlertDialog.reset();
            installBilling(Map.of("a", "$1"));
            // Base64 flag 0 is DEFAULT, the same flag verifyPurchase decodes with.
            DonateBillingActivity activity = launch(false, Base64.encodeToString(keys.getPublic().getEncoded(), 0), "a");
            Intent purchaseScreen = donateLast(activity);
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(signed.getBytes());
            // Paid, as only a test may say: the stand-in's purchase screen answers unpaid.
            shadowOf(activity).receiveResult(purchaseScreen, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), 0)));
            // The reference comparison is true only in the first round, whose element is the same
            // String object as purchase.
            assertEquals(signed == purchase ? activity.getString(R.string.thanks_dialog_title) : null, dialogTitle());
        }
    }

    @Test
    public void inputParamsSurviveAParcelAndInventoryFiltersByType() throws Exception {
        DonateInputParams params = new DonateInputParams();
        params.setDebug(true);
        params.setSkuItems(new String[]{"a", "b"});
        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        // Rewinds to the start, so CREATOR reads back what writeToParcel wrote.
        parcel.setDataPosition(0);
        DonateInputParams copy = DonateInputParams.CREATOR.createFromParcel(parcel);
        assertTrue(copy.getDebug());
        assertEquals(List.of("a", "b"), List.of(copy.getSkuItems()));

        Inventory inventory = new Inventory();
        inventory.addSkuDetails(new SkuDetails("{\"productId\":\"s\",\"type\":\"subs\"}"));
        inventory.addPurchase(new DonateBillingPurchase("inapp", "{\"productId\":\"a\"}"));
        inventory.addPurchase(new DonateBillingPurchase("subs", "{\"productId\":\"s\"}"));
        // s is registered as a subs SKU, so asking for inapp gives an empty map.
        assertEquals(Map.of(), inventory.getAllSkusItems("inapp"));
        inventory.erasePurchase("a");
        // Erasing a SKU that was never added must not throw.
        inventory.erasePurchase("missing");
        assertEquals(List.of("s"), inventory.getAllOwnedSkus("subs"));
        assertEquals(List.of(), inventory.getAllOwnedSkus("inapp"));
    }
}
