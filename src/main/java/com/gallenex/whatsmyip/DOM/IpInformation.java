/*
 * Jackson fills publicIp from the JSON key "ip" through the annotated field. privateIp is left for
 * the caller to set, and either value may stay null.
 */
package com.gallenex.whatsmyip.DOM;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The device's public and private IP. The web service's JSON reply, {"ip": "..."}, maps onto it.
 */
public class IpInformation {
    @JsonProperty("ip")
    private String publicIp;
    private String privateIp;

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public String getPrivateIp() {
        return privateIp;
    }

    public void setPrivateIp(String privateIp) {
        this.privateIp = privateIp;
    }
}
