/*
 * Declares abstract operations taking batches of sms entity wrappers, sent concatenated sms and
 * delivered concatenated sms, and keeps a campaign id for subclasses.
 */
package com.vallator.smsbroker.task;

import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.DeliveredConcatSms;
import com.vallator.smsbroker.model.SentConcatSms;
import com.vallator.smsbroker.model.SmsEntityWrapper;

import java.util.ArrayList;

public abstract class UpdateTask<C, S extends AbstractSms> implements DeliveryUpdateTask {

    /**
     * Stays null until setCampaignId is called.
     */
    protected String campaignId;

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public abstract void updateBatch(ArrayList<SmsEntityWrapper<C, S>> smsList);

    public abstract void updateConcatBatch(ArrayList<SentConcatSms> campaignSentConcatSmsList);

    public abstract void updateDeliveredSms(ArrayList<DeliveredConcatSms> campaignUpdatedSmsList);
}
