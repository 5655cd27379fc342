/*
 * Callback contract that a campaign's dequeuers call around dequeuing a batch and handing each sms
 * on. Every method receives the CampaignManager of the campaign involved, and the per-sms methods
 * also receive the sms.
 */
package com.vallator.smsbroker.handler;

import com.vallator.smsbroker.manager.CampaignManager;
import com.vallator.smsbroker.model.AbstractSms;

/**
 * Hooks of a campaign's dequeuers; returning false skips the step.
 */
public interface DequeuerEventsHandler {

    boolean preDequeue(CampaignManager<?, ?> campaignManager);

    boolean postSuccessfulDequeue(CampaignManager<?, ?> campaignManager, int batchSize);

    void dequeuedNull(CampaignManager<?, ?> campaignManager);

    boolean singleSmsPreEnqueueToProcessCall(CampaignManager<?, ?> campaignManager, AbstractSms sms);

    void singleSmsPostEnqueueToProcessCall(CampaignManager<?, ?> campaignManager, AbstractSms sms);

    void handleSingleSmsException(Exception ex, CampaignManager<?, ?> campaignManager, AbstractSms sms);
}
