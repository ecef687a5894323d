package com.gallenex.donatebillingbutton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.gallenex.donatebillingbutton.DOM.DonateBillingPurchase;
import com.gallenex.donatebillingbutton.DOM.DonateBillingResult;
import com.gallenex.donatebillingbutton.DOM.DonateInputParams;
import com.gallenex.donatebillingbutton.DOM.Inventory;
import com.gallenex.donatebillingbutton.DOM.SkuDetails;
import com.gallenex.donatebillingbutton.Service.DonateBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Donation screen. It fills the spinner from the inventory query, launches the purchase for the
 * chosen entry, then consumes the purchase so the same item can be donated again.
 */
public class DonateBillingActivity extends AppCompatActivity {
    private static final String TAG = "Donations Library";
    /**
     * Used instead of the configured SKUs when debug is on. Spinner positions index this array
     * directly, so the adapter and the purchase launch must both use it.
     */
    private static final String[] CATALOG_DEBUG = new String[]{
            "android.test.purchased",
            "android.test.canceled",
            "android.test.refunded",
            "android.test.item_unavailable"};

    private DonateBillingService billingService;

    private Spinner cmbBillingItems;
    private Button btnBillingDonate;

    private DonateInputParams mParams;
    /** SKUs the spinner shows outside debug, in spinner order. */
    private final List<String> mShownSkus = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_billing);

        // Every callback below reads mParams.getDebug(), so this extra must be present with its
        // debug flag set. A missing extra or a null Boolean throws on first use.
        mParams = getIntent().getParcelableExtra("input.params");

        cmbBillingItems = findViewById(R.id.cmbBillingItems);
        btnBillingDonate = findViewById(R.id.btnBillingDonate);
        // Stays disabled until setCmbDonationItemsAdapter shows at least one entry, so a click
        // cannot arrive before the spinner is filled.
        btnBillingDonate.setEnabled(false);
        btnBillingDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDonationClickEvent();
            }
        });

        // Create the helper, passing it our context and the public key to verify signatures with
        if(mParams.getDebug()) Log.d(TAG, "Creating IAB helper.");
        billingService = new DonateBillingService(this, mParams.getGooglePublicKey());

        // enable debug logging (for a production application, you should set this to false).
        billingService.enableDebugLogging(mParams.getDebug(), TAG);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        if(mParams.getDebug()) Log.d(TAG, "Starting setup.");
        // Chain: setup, then inventory query, then spinner fill, then enabling the button.
        billingService.startSetup(mSetupFinishedListener);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    DonateBillingService.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new DonateBillingService.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(DonateBillingResult result, Inventory inventory) {
            if(mParams.getDebug()) Log.d(TAG, "Query inventory finished.");

            // On failure nothing happens. The spinner stays empty and the button stays disabled.
            if (result.isSuccess()) {
                if(mParams.getDebug()) Log.d(TAG, "Query inventory success.");

                setCmbDonationItemsAdapter(inventory);
            }
        }
    };

    DonateBillingService.OnIabSetupFinishedListener mSetupFinishedListener = new DonateBillingService.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(DonateBillingResult result) {
            if(mParams.getDebug()) Log.d(TAG, "Setup finished.");
            if (billingService == null) return;

            if (!result.isSuccess()) {
                // Setup failed: billing is not supported on this device.
                openDialog(R.string.google_android_market_not_supported_title, getString(R.string.google_android_market_not_supported));
             } else {
                // Passing true asks for SKU details, which provide the prices the spinner shows.
                billingService.queryInventoryAsync(true, Arrays.asList(mParams.getSkuItems()), mQueryInventoryFinishedListener);
            }
        }
    };

    // Callback for when a purchase is finished
    DonateBillingService.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new DonateBillingService.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(DonateBillingResult result, DonateBillingPurchase info) {
            if(mParams.getDebug()) Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);

            // if we were disposed of in the meantime, quit.
            if (billingService == null) return;

            if (result.isSuccess()) {
                if(mParams.getDebug()) Log.d(TAG, "Purchase successful.");

                // Consuming lets the same SKU be bought again. The thank-you dialog does not wait
                // for consumption to finish.
                billingService.consumeAsync(info, mConsumeFinishedListener);
                openDialog(R.string.thanks_dialog_title, getString(R.string.thanks_dialog));
            }
        }
    };

    // Called when consumption is complete
    DonateBillingService.OnConsumeFinishedListener mConsumeFinishedListener = new DonateBillingService.OnConsumeFinishedListener() {

        public void onConsumeFinished(DonateBillingPurchase purchase, DonateBillingResult result) {
            if(mParams.getDebug()) Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (billingService == null) return;

            if (result.isSuccess()) {
                if(mParams.getDebug()) Log.d(TAG, "Consumption successful. Provisioning.");
            }

            if(mParams.getDebug()) Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Debug mode lists the test IDs. Otherwise it lists prices in getSkuItems() order and keeps
     * their SKUs in mShownSkus, which startDonationClickEvent indexes by spinner position. SKUs
     * without details are left out.
     */
    private void setCmbDonationItemsAdapter(Inventory inventory) {
        ArrayAdapter<String> adapter;
        if(mParams.getDebug()) adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CATALOG_DEBUG);
        else {
            HashMap<String, SkuDetails> skus = new HashMap<>();
            // A null inventory leaves the map empty, so no items appear and the button stays
            // disabled.
            if(inventory != null) skus = inventory.getAllSkusItems("inapp");

            List<String> items = new ArrayList<>();

            for(String sku : mParams.getSkuItems()) {
                if(skus.containsKey(sku)) { items.add(skus.get(sku).getPrice()); mShownSkus.add(sku); }
            }

            adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items.toArray(new String[items.size()]));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbBillingItems.setAdapter(adapter);
        if(cmbBillingItems.getAdapter().getCount() > 0) btnBillingDonate.setEnabled(true);
    }

    /**
     * Maps the spinner position back to a SKU, using the SKUs the adapter was built from.
     */
    private void startDonationClickEvent() {
        int which = cmbBillingItems.getSelectedItemPosition();
        if(mParams.getDebug()) Log.d(TAG, "selected item in spinner: " + which);
        if(which == Spinner.INVALID_POSITION) return;
        if(billingService == null) return;

        // Request code 0 and null extra data are passed on every launch.
        if(mParams.getDebug()) billingService.launchPurchaseFlow(this, CATALOG_DEBUG[which], "inapp", 0, mPurchaseFinishedListener, null);
        else billingService.launchPurchaseFlow(this, mShownSkus.get(which), "inapp", 0, mPurchaseFinishedListener, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mParams.getDebug()) Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        if(billingService == null) return;

        // Pass on the activity result to the helper for handling
        if(!billingService.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd perform any handling of activity results not related to in-app billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            if(mParams.getDebug()) Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(billingService != null) {
            // Releases the billing service connection when the activity goes away.
            billingService.dispose();
        }
    }

    /**
     * Shows a cancelable dialog whose only button closes it.
     */
    private void openDialog(int title, String message){

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setNeutralButton(R.string.button_close,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            }
        );
        builder.show();
    }
}
