/*
 * Robolectric tests run the start screen against a local PublicIpServer and follow the hand-off to
 * the donation screen with the helpers from DonateBillingActivityTest. startAt points the lookup
 * at a port through the system property whatsmyip.url before the activity exists, then waits until
 * the addresses are shown. The second test points it at a closed port so the public address comes
 * back as unknown.
 */
package com.gallenex.whatsmyip;

import static com.gallenex.donatebillingbutton.DonateBillingActivityTest.await;
import static com.gallenex.donatebillingbutton.DonateBillingActivityTest.installBilling;
import static com.gallenex.donatebillingbutton.DonateBillingActivityTest.spinnerItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.gallenex.donatebillingbutton.DOM.DonateInputParams;
import com.gallenex.donatebillingbutton.DonateBillingActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import publicip.PublicIpServer;

/** Also the app's start under Robolectric: it prints what the screens show. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app with the public-IP lookup pointed at the port, once it shows both addresses. */
    private static MainActivity startAt(int port) throws InterruptedException {
        // Must be set before setupActivity, because onCreate starts the lookup right away.
        System.setProperty("whatsmyip.url", "http://127.0.0.1:" + port + "/?format=json");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Waiting on the private line is enough, because both lines are set in the same UI-thread
        // task.
        await(() -> text(activity, R.id.txtPrivateIp).length() > 0);
        System.out.println(text(activity, R.id.txtPublicIp) + "\n" + text(activity, R.id.txtPrivateIp));
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBothAddressesAndOpensTheDonationScreen() throws Exception {
        HttpServer server = PublicIpServer.start();
        MainActivity activity = startAt(server.getAddress().getPort());
        // stop(0) closes at once; the address has already been fetched.
        server.stop(0);
        // PublicIpServer reports the caller's address, and over loopback that is 127.0.0.1.
        assertEquals("Public IP: 127.0.0.1", text(activity, R.id.txtPublicIp));
        String privateIp = text(activity, R.id.txtPrivateIp);
        // The private line must be a dotted IPv4 address outside 127.x, or the unknown text when
        // none is found.
        assertTrue(privateIp, privateIp.matches("Private IP: (unknown|(?!127\\.)\\d+\\.\\d+\\.\\d+\\.\\d+)"));

        String[] skus = activity.getResources().getStringArray(R.array.donation_skus);
        Map<String, String> catalog = new LinkedHashMap<>();
        // Gives prices in SKU order; for SKUs x and y the catalog is {x=$1.00, y=$2.00}.
        // LinkedHashMap keeps that order, so values() can be compared with the spinner.
        for (String sku : skus) catalog.put(sku, "$" + (catalog.size() + 1) + ".00");
        installBilling(catalog);
        activity.findViewById(R.id.btnDonate).performClick();
        Intent donate = shadowOf(activity).getNextStartedActivity();
        // The SKU array comes through the Parcelable extra unchanged and in order.
        assertEquals(List.of(skus), List.of(((DonateInputParams) donate.getParcelableExtra("input.params")).getSkuItems()));
        // The donation screen is built from the very intent MainActivity started, not from a new
        // one.
        List<String> items = spinnerItems(Robolectric.buildActivity(DonateBillingActivity.class, donate).setup().get());
        System.out.println("Donation items: " + items);
        assertEquals(new ArrayList<>(catalog.values()), items);
    }

    @Test
    public void publicIpIsUnknownWhenNothingListens() throws Exception {
        // Binding to port 0 gets a free port, and closing it leaves nothing listening there, so
        // the lookup fails and the public address stays null.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals("Public IP: unknown", text(startAt(closed.getLocalPort()), R.id.txtPublicIp));
    }
}
