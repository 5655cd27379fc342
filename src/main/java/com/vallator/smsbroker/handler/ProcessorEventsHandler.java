/*
 * Two callbacks for a campaign's processors. Both return nothing, so neither can skip a step.
 */
package com.vallator.smsbroker.handler;

import com.vallator.smsbroker.manager.CampaignManager;
import com.vallator.smsbroker.model.AbstractSms;

/**
 * Hooks of a campaign's processors.
 */
public interface ProcessorEventsHandler {

    void postEnqueueToSendCall(CampaignManager<?, ?> campaignManager, AbstractSms sms);

    void handleProcessingException(Exception ex, CampaignManager<?, ?> campaignManager, AbstractSms sms);
}
