/*
 * Turns the callbacks of the dequeue, process and send stages into database writes through the
 * shared UpdateTask. Whole-sms hooks wrap the sms with its campaign entity and write it as a
 * one-element batch through updateBatch, storing whatever status the sms holds when the hook
 * fires. postSubmitPdu writes one concat row per part, and only for parts the SMSC answered with
 * STATUS_OK. Of the pre-hooks, only preDequeue can veto: it stops dequeuing once the campaign is
 * shutting down. The single-sms and single-pdu exception hooks write nothing.
 */
package com.vallator.smsbroker.handler;

import com.vallator.smsbroker.manager.CampaignManager;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.SentConcatSms;
import com.vallator.smsbroker.model.SmsEntityWrapper;
import com.vallator.smsbroker.model.SmsWrapper;
import com.vallator.smsbroker.task.UpdateTask;
import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.pdu.SubmitSmResp;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * The campaigns' events handler: writes each status the tasks set to the sms history table
 * and records every part the smsc accepted, so that its delivery receipt finds it.
 */
@Component
public class SmsStatusEventsHandler implements DequeuerEventsHandler, ProcessorEventsHandler, SenderEventsHandler {

    /**
     * The one writer behind every hook. updateBatch takes whole-sms rows and updateConcatBatch
     * takes per-part rows.
     */
    private final UpdateTask<Object, AbstractSms> updateTask;

    @Autowired
    public SmsStatusEventsHandler(UpdateTask<Object, AbstractSms> updateTask) {
        this.updateTask = updateTask;
    }

    /**
     * Builds a one-element batch, so each call is its own write. The status stored is whatever the
     * caller set on the sms beforehand; nothing here changes it.
     */
    private void updateStatus(CampaignManager<?, ?> campaignManager, AbstractSms sms) {
        ArrayList<SmsEntityWrapper<Object, AbstractSms>> smsList = new ArrayList<>();
        smsList.add(new SmsEntityWrapper<>(campaignManager.getCampaignEntity(), sms));
        updateTask.updateBatch(smsList);
    }

    @Override
    public boolean preDequeue(CampaignManager<?, ?> campaignManager) {
        // A false return vetoes the dequeue, so a campaign that is shutting down takes no more sms
        // from its queue.
        return !campaignManager.isCampaignShuttingdown();
    }

    @Override
    public boolean postSuccessfulDequeue(CampaignManager<?, ?> campaignManager, int batchSize) {
        // This handler never vetoes the remaining pre and post checks; each one returns true.
        return true;
    }

    @Override
    public void dequeuedNull(CampaignManager<?, ?> campaignManager) {
    }

    @Override
    public boolean singleSmsPreEnqueueToProcessCall(CampaignManager<?, ?> campaignManager, AbstractSms sms) {
        return true;
    }

    @Override
    public void singleSmsPostEnqueueToProcessCall(CampaignManager<?, ?> campaignManager, AbstractSms sms) {
        updateStatus(campaignManager, sms);
    }

    @Override
    public void handleSingleSmsException(Exception ex, CampaignManager<?, ?> campaignManager, AbstractSms sms) {
    }

    @Override
    public void postEnqueueToSendCall(CampaignManager<?, ?> campaignManager, AbstractSms sms) {
        updateStatus(campaignManager, sms);
    }

    @Override
    public void handleProcessingException(Exception ex, CampaignManager<?, ?> campaignManager, AbstractSms sms) {
        // The exception message becomes the stored description, written together with the status
        // in the same update.
        sms.setDescription(ex.getMessage());
        updateStatus(campaignManager, sms);
    }

    @Override
    public boolean preWholeSmsSend(CampaignManager<?, ?> campaignManager, AbstractSms sms, Object throttleEntity) {
        return true;
    }

    @Override
    public void postWholeSmsSend(CampaignManager<?, ?> campaignManager, AbstractSms sms, Object throttleEntity) {
        updateStatus(campaignManager, sms);
    }

    @Override
    public boolean preGetSessionForPdu(CampaignManager<?, ?> campaignManager, AbstractSms sms, int concatSeqNum, Object throttleEntity) {
        return true;
    }

    @Override
    public boolean postGetSessionForPdu(CampaignManager<?, ?> campaignManager, AbstractSms sms, int concatSeqNum, String sessionName, Object throttleEntity) {
        return true;
    }

    @Override
    public void postSubmitPdu(CampaignManager<?, ?> campaignManager, SubmitSm submit, SmsWrapper<?> smsWithPdus, int concatSeqNum, String sessionName, SubmitSmResp response, Object throttleEntity) {
        // A rejected part leaves no concat row, so a delivery receipt can only be matched to parts
        // the SMSC accepted.
        if (response.getCommandStatus() == SmppConstants.STATUS_OK) {
            ArrayList<SentConcatSms> sentParts = new ArrayList<>();
            // The last argument is the number of PDUs the sms was split into. For example, a
            // 300-character English text becomes 2 PDUs, so each of its two rows carries 2
            // together with its own concatSeqNum.
            sentParts.add(new SentConcatSms(submit, response, sessionName, campaignManager.getIdentifier(), concatSeqNum,
                    smsWithPdus.getSms().getMsgId(), smsWithPdus.getSubmitSmPdus().length));
            updateTask.updateConcatBatch(sentParts);
        }
    }

    @Override
    public void handleSinglePduException(Exception ex, CampaignManager<?, ?> campaignManager, SubmitSm submit, int concatSeqNum, String sessionName, Object throttleEntity) {
    }

    @Override
    public void handleException(Exception ex, CampaignManager<?, ?> campaignManager, SmsWrapper<?> smsWithPdus, Object throttleEntity) {
        // Unlike handleProcessingException, no description is set; only the status the sms already
        // carries is stored.
        updateStatus(campaignManager, smsWithPdus.getSms());
    }
}
