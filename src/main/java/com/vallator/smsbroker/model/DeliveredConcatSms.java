/*
 * Pairs a received deliver_sm PDU with the identifier of the session it arrived on, and keeps the
 * sender's address as the MSISDN.
 */
package com.vallator.smsbroker.model;

import com.cloudhopper.smpp.pdu.DeliverSm;

public class DeliveredConcatSms{

    private final DeliverSm deliverSm;
    private final String sessionIdentifier;
    private final String msisdn;

    public DeliveredConcatSms(DeliverSm deliverSm, String sessionIdentifier) {
        this.deliverSm = deliverSm;
        this.sessionIdentifier = sessionIdentifier;

        // Read once at construction, so the PDU's source address must already be set.
        this.msisdn = deliverSm.getSourceAddress().getAddress();
    }

    public DeliverSm getDeliverSm() {
        return deliverSm;
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public String getMsisdn() {
        return msisdn;
    }
}
