/*
 * Callbacks for a campaign's senders at two levels: the whole sms, and each of its submit_sm pdus,
 * identified by concatSeqNum. Each callback also receives the campaign's throttle entity as an
 * Object. postGetSessionForPdu and the later pdu hooks also receive the name of the session used.
 */
package com.vallator.smsbroker.handler;

import com.vallator.smsbroker.manager.CampaignManager;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.SmsWrapper;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.pdu.SubmitSmResp;

/**
 * Hooks of a campaign's senders; returning false skips the step.
 */
public interface SenderEventsHandler {

    boolean preWholeSmsSend(CampaignManager<?, ?> campaignManager, AbstractSms sms, Object throttleEntity);

    void postWholeSmsSend(CampaignManager<?, ?> campaignManager, AbstractSms sms, Object throttleEntity);

    boolean preGetSessionForPdu(CampaignManager<?, ?> campaignManager, AbstractSms sms, int concatSeqNum, Object throttleEntity);

    boolean postGetSessionForPdu(CampaignManager<?, ?> campaignManager, AbstractSms sms, int concatSeqNum, String sessionName, Object throttleEntity);

    /**
     * Receives both the cloudhopper SubmitSm sent and its SubmitSmResp, so an implementation can
     * read the message id the SMSC returned.
     */
    void postSubmitPdu(CampaignManager<?, ?> campaignManager, SubmitSm submit, SmsWrapper<?> smsWithPdus, int concatSeqNum, String sessionName, SubmitSmResp response, Object throttleEntity);

    void handleSinglePduException(Exception ex, CampaignManager<?, ?> campaignManager, SubmitSm submit, int concatSeqNum, String sessionName, Object throttleEntity);

    void handleException(Exception ex, CampaignManager<?, ?> campaignManager, SmsWrapper<?> smsWithPdus, Object throttleEntity);
}
