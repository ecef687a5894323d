/*
 * On start, the screen fetches the address pair on a worker thread, then writes both lines on the
 * UI thread, showing the unknown text for a null address. The Donate button packs debug off, the
 * Play public key and the SKU list from resources into DonateInputParams. It then starts the
 * donation screen with them.
 */
package com.gallenex.whatsmyip;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallenex.donatebillingbutton.DOM.DonateInputParams;
import com.gallenex.donatebillingbutton.DonateBillingActivity;
import com.gallenex.whatsmyip.DOM.IpInformation;
import com.gallenex.whatsmyip.Service.IpServiceImpl;

/**
 * Start screen: shows the device's public and private IP, and opens the donation screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView txtPublicIp = findViewById(R.id.txtPublicIp);
        TextView txtPrivateIp = findViewById(R.id.txtPrivateIp);
        // The lookup uses the network, which Android refuses on the main thread.
        new Thread(() -> {
            IpInformation ipInformation = IpServiceImpl.getInstance().getIpInformation();
            // Views may be touched only on the UI thread, so both lines are set together in one
            // posted task.
            runOnUiThread(() -> {
                txtPublicIp.setText(getString(R.string.public_ip, orUnknown(ipInformation.getPublicIp())));
                txtPrivateIp.setText(getString(R.string.private_ip, orUnknown(ipInformation.getPrivateIp())));
            });
        }).start();

        findViewById(R.id.btnDonate).setOnClickListener(view -> {
            DonateInputParams params = new DonateInputParams();
            // Debug off keeps the real SKU list; the tests show that debug on lists android.test
            // products instead.
            params.setDebug(false);
            params.setGooglePublicKey(getString(R.string.google_public_key));
            params.setSkuItems(getResources().getStringArray(R.array.donation_skus));
            // The extra key "input.params" must match the key the donation screen reads; the tests
            // build their intents with the same key.
            startActivity(new Intent(this, DonateBillingActivity.class).putExtra("input.params", params));
        });
    }

    /**
     * Only null becomes the unknown text; an empty string is shown as it is.
     */
    private String orUnknown(String ip) {
        return ip == null ? getString(R.string.unknown) : ip;
    }
}
