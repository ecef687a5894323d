/*
 * Pairs a response code with a message. isSuccess treats only 0 as success, so Play's positive
 * error codes and the helper's negative codes both count as failure.
 */
package com.gallenex.donatebillingbutton.DOM;

/**
 * Outcome of a billing operation: Google Play's response code (0 is success) and a message.
 */
public class DonateBillingResult {
    private final int response;
    private final String message;

    public DonateBillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "DonateBillingResult: " + message + " (response: " + response + ")";
    }
}
