/*
 * Pairs an SMS entity with the submit_sm PDUs built for it, and both can be replaced through
 * setters. The array is stored and returned as given, not copied, so changes to its elements are
 * seen by every holder.
 */
package com.vallator.smsbroker.model;

import com.cloudhopper.smpp.pdu.SubmitSm;

/**
 * This wraps the sms entity and its submit_sm pdus.
 */

public class SmsWrapper<S extends AbstractSms> {
    private S sms;
    private SubmitSm[] submitSmPdus;

    public SmsWrapper(S sms, SubmitSm[] submitSmPdus) {
        this.sms = sms;
        this.submitSmPdus = submitSmPdus;
    }

    public S getSms() {
        return sms;
    }

    public void setSms(S sms) {
        this.sms = sms;
    }

    public SubmitSm[] getSubmitSmPdus() {
        return submitSmPdus;
    }

    public void setSubmitSmPdus(SubmitSm[] submitSmPdus) {
        this.submitSmPdus = submitSmPdus;
    }
}
