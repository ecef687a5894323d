/*
 * Contract for obtaining the device's IP address details.
 */
package com.gallenex.whatsmyip.Service;

import com.gallenex.whatsmyip.DOM.IpInformation;

public interface IpService {
    IpInformation getIpInformation();
}
