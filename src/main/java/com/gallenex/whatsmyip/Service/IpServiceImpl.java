/*
 * Builds an IpInformation holding the device's public address, fetched over HTTP as JSON, and its
 * first non-loopback IPv4 interface address. getInstance hands out one shared instance. Each
 * getIpInformation call runs both lookups afresh, and either field stays null when its lookup
 * fails.
 */
package com.gallenex.whatsmyip.Service;

import android.util.Log;

import com.gallenex.whatsmyip.DOM.IpInformation;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class IpServiceImpl implements IpService {

    private static IpServiceImpl instance = null;

    private IpServiceImpl() {
    }

    public static IpServiceImpl getInstance() {
        // Created lazily on the first call; later calls return the same object.
        if (instance == null) {
            instance = new IpServiceImpl();
        }
        return instance;
    }

    @Override
    public IpInformation getIpInformation() {
        IpInformation ipInformation = new IpInformation();
        // Public lookup runs first, then the private one; neither uses the other's result.
        ipInformation.setPublicIp(getPublicIpInformation());
        ipInformation.setPrivateIp(getPrivateIpInformation());
        return ipInformation;
    }

    private String getPublicIpInformation() {
        try {
            // The system property "whatsmyip.url" points the lookup at another service.
            String url = System.getProperty("whatsmyip.url", "http://api.ipify.org?format=json");
            final RestTemplate restTemplate = new RestTemplate();
            // Adds Jackson so the JSON response body can be mapped onto IpInformation, whose
            // publicIp is then read.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            return restTemplate.getForObject(url, IpInformation.class).getPublicIp();
        } catch (Exception e) {
            // Any failure, including a null response body, is logged and yields null instead of
            // propagating.
            Log.e("getPublicIpInformation", e.getMessage(), e);
            return null;
        }
    }

    // Returns the first non-loopback IPv4 address found on any interface.
    private String getPrivateIpInformation() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {

                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("getPrivateIpInformation", e.getMessage(), e);
            return null;
        }
        // Reached when no interface offers a qualifying address.
        return null;
    }
}
