/*
 * Immutable pairing of an SMS with the campaign entity it belongs to, exposed as public final
 * fields.
 */
package com.vallator.smsbroker.model;

public class SmsEntityWrapper<C, S extends AbstractSms> {
    public final C campaignEntity;
    public final S sms;

    public SmsEntityWrapper(C campaignEntity, S sms) {
        this.campaignEntity = campaignEntity;
        this.sms = sms;
    }
}
