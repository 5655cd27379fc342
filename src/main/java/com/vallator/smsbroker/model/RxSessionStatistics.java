/*
 * Adds nothing to SessionStatistics; it gives receive-side session statistics their own type.
 */
package com.vallator.smsbroker.model;

public class RxSessionStatistics extends SessionStatistics {

    public RxSessionStatistics(String serverSessionId) {
        super(serverSessionId);
    }
}
