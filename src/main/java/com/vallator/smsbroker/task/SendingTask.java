/*
 * Sends one sms, held as its already built submit_sm PDUs, to an SMSC as a Runnable. run hands
 * each PDU in order to submitWithRetries, which borrows an SMPP session from the SendingManager,
 * submits on it, and returns the session flagged Success or Failed. The SenderEventsHandler is
 * asked before and after the whole sms and around each PDU. The shared sms object records the
 * outcome in its status and description, and run reads that status to stop after a failed part.
 * setSms and setEventsHandler must be called before run.
 */
package com.vallator.smsbroker.task;

import com.vallator.smsbroker.db.facade.EnqueueFacade;
import com.vallator.smsbroker.defines.Defines;
import com.vallator.smsbroker.exception.CampaignAccountsEmpty;
import com.vallator.smsbroker.exception.NoSmscAccountsFoundForCampaign;
import com.vallator.smsbroker.handler.SenderEventsHandler;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.manager.CampaignManager;
import com.vallator.smsbroker.manager.SendingManager;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.SmsWrapper;
import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.impl.DefaultSmppSession;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.pdu.SubmitSmResp;
import com.cloudhopper.smpp.type.RecoverablePduException;
import com.cloudhopper.smpp.type.SmppChannelException;
import com.cloudhopper.smpp.type.SmppTimeoutException;
import com.cloudhopper.smpp.type.UnrecoverablePduException;

import org.apache.logging.log4j.ThreadContext;

public class SendingTask<C, S extends AbstractSms> implements Runnable, Cloneable {

    private SmsWrapper<S> smsWithPdus;
    private C throttleEntity;
    private final CampaignManager<C, S> campaignManager;
    private final SendingManager<C, S> sendingManager;
    private final EnqueueFacade<S> campaignReEnqueueFacade;
    private SenderEventsHandler eventsHandler;

    /**
     * Leaves smsWithPdus null, so setSms must supply it before run, whose first line dereferences
     * it outside the try.
     */
    public SendingTask(CampaignManager<C, S> runningCampaign, EnqueueFacade<S> campaignReEnqueueFacade, SendingManager<C, S> sendingManager) {
        this.campaignManager = runningCampaign;
        this.campaignReEnqueueFacade = campaignReEnqueueFacade;
        this.sendingManager = sendingManager;
    }

    public SendingTask(SmsWrapper<S> smsWithPdus, CampaignManager<C, S> runningCampaign, EnqueueFacade<S> campaignReEnqueueFacade, SendingManager<C, S> sendingManager) {
        this.smsWithPdus = smsWithPdus;
        this.campaignManager = runningCampaign;
        this.campaignReEnqueueFacade = campaignReEnqueueFacade;
        this.sendingManager = sendingManager;
    }

    @Override
    public void run() {
        S sms = smsWithPdus.getSms();
        ThreadContext.put("msgId", sms.getMsgId());
        SubmitSm[] pdus = smsWithPdus.getSubmitSmPdus();
        boolean smsSentToSmsc = false;
        try {
            // A false answer skips the sms entirely: its status is not changed and nothing is
            // re-enqueued.
            if(eventsHandler.preWholeSmsSend(campaignManager, sms, throttleEntity)) {
                long startTime = System.currentTimeMillis();
                for (int i = 0; i < pdus.length; i++) {
                    ThreadContext.put("concatNum", i + "");
                    // Each part gets a 10000 ms submit timeout, and i is passed on so the handler
                    // callbacks know which concatenated part is in flight.
                    submitWithRetries(sms, pdus[i], 10000, i);
                    if (sms.getStatus() == Defines.SmsStatus.FailedAtSending.id) {
                        break; // the parts after a failed one are not sent
                    }
                }
                ThreadContext.remove("concatNum");
                SBLogger.monitor.debug("Finished sending sms in [" + (System.currentTimeMillis() - startTime) + "]ms");
                // Marks that every part was attempted; from here on the catch block no longer
                // re-enqueues.
                smsSentToSmsc = true;
                // Raises the status only if its id is below SentToSmsc's, so a status with an
                // equal or higher id set during submission is kept.
                if (sms.getStatus() < Defines.SmsStatus.SentToSmsc.id) {
                    sms.setStatus(Defines.SmsStatus.SentToSmsc.id);
                }
                eventsHandler.postWholeSmsSend(campaignManager, sms, throttleEntity);
            }
            else {
                SBLogger.ops.info("preWholeSmsSend handler returned false.[Skipping SMS]");
            }
        } catch (Exception ex) {
            SBLogger.logOpsException("Error while trying to send sms", ex);
            sms.setStatus(Defines.SmsStatus.FailedAtSending.id);
            // Only an interrupt before all parts were attempted puts the sms back on the campaign
            // queue, though its status was just set to FailedAtSending either way; every other
            // exception goes to handleException with the whole wrapper.
            if (!smsSentToSmsc && ex instanceof InterruptedException) {
                SBLogger.ops.info("ReEnqueuing sms", ex);
                sms.setDescription("ReEnqueued at Sending");
                campaignReEnqueueFacade.reEnqueueSingleSms(sms, campaignManager.getCampaignQueueName());
            } else {
                sms.setDescription("Failed at Sending");
                eventsHandler.handleException(ex, campaignManager, smsWithPdus, throttleEntity);
            }
        } finally {
            // Cleared on every path so a pooled thread does not tag the next sms's log lines with
            // this id.
            ThreadContext.remove("msgId");
        }
    }

    /**
     * Submits one PDU in at most five attempts, and finally counts each one, including attempts
     * ending in continue. Recoverable, unrecoverable and channel errors retry without touching the
     * status; a timeout or missing accounts fail the sms and stop; other exceptions fail it,
     * notify the handler and retry. A status set by an earlier attempt stays even if a later
     * attempt succeeds.
     */
    private void submitWithRetries(S sms, SubmitSm submit, long timeout, int concatSeqNum) throws InterruptedException {
        int numberOfRetries = 0;
        boolean sessionSuccess = false;
        long startTime = System.currentTimeMillis();
        while (numberOfRetries < 5) {
            DefaultSmppSession smppSession = null;
            try {
                // A false answer from either hook ends the loop without a retry or status change,
                // unless it happens on the fifth attempt.
                if(eventsHandler.preGetSessionForPdu(campaignManager, smsWithPdus.getSms(), concatSeqNum, throttleEntity)) {
                    SBLogger.ops.info("Attempting to get session...");
                    long sessionStartTime = System.currentTimeMillis();
                    smppSession = sendingManager.getSession(campaignManager.getIdentifier(), throttleEntity);
                    SBLogger.monitor.debug("Finished getting session in [" + (System.currentTimeMillis() - sessionStartTime) + "]ms");
                    if(eventsHandler.postGetSessionForPdu(campaignManager, smsWithPdus.getSms(), concatSeqNum, smppSession.getName(), throttleEntity)) {
                        long sendingStartTime = System.currentTimeMillis();
                        SBLogger.ops.info("Sending submitSm PDU on session[" + smppSession.getName() + "]");
                        // Blocks up to timeout ms for the response; a non-OK command status is not
                        // retried but marks the sms failed and still counts as a completed
                        // attempt.
                        SubmitSmResp response = smppSession.submit(submit, timeout);
                        SBLogger.monitor.debug("Finished submitting sms in [" + (System.currentTimeMillis() - sendingStartTime) + "]ms");
                        if (response.getCommandStatus() != SmppConstants.STATUS_OK) {
                            SBLogger.ops.error("Received status= " + response.getCommandStatus());
                            sms.setStatus(Defines.SmsStatus.FailedAtSending.id);
                            sms.setDescription("SmppCommandStatus:" + response.getCommandStatus());
                        }
                        eventsHandler.postSubmitPdu(campaignManager, submit, smsWithPdus, concatSeqNum, smppSession.getName(), response, throttleEntity);
                        // Set only here, just before the loop ends, so it decides how the session
                        // is released and blocks the retries-exceeded marking.
                        sessionSuccess = true;
                    }
                    else {
                        SBLogger.ops.info("postGetSessionForPdu handler returned false.");
                    }
                }
                else {
                    SBLogger.ops.info("preGetSessionForPdu handler returned false.");
                }
            } catch (RecoverablePduException ex) {
                SBLogger.logOpsException("RecoverablePduException received for submitting submitSm: " + submit + ".", ex);
                continue;
            } catch (UnrecoverablePduException ex) {
                SBLogger.logOpsException("UnrecoverablePduException received for submitting submitSm: " + submit + ".", ex);
                continue;
            } catch (SmppTimeoutException ex) {
                SBLogger.logOpsException("Timeout while submitting submitSm: " + submit + ".", ex);
                sms.setStatus(Defines.SmsStatus.FailedAtSending.id);
                sms.setDescription("SMSC Timeout");
                break;
            } catch (SmppChannelException ex) {
                SBLogger.logOpsException("SmppChannelException error while submitting submitSm: " + submit + ".", ex);
                continue;
            } catch (NoSmscAccountsFoundForCampaign | CampaignAccountsEmpty ex) {
                SBLogger.ops.error(ex.getMessage());
                sms.setStatus(Defines.SmsStatus.FailedAtSending.id);
                sms.setDescription(ex.getMessage());
                SBLogger.ops.info("Initiating campaign shutdown...");
                // Instead of retrying, the whole campaign is shut down immediately.
                campaignManager.shutdownImmediately();
                break;
            } catch (InterruptedException ex) {
                // Rethrown so run can re-enqueue the sms; finally still counts the attempt and
                // releases any session as Failed.
                throw ex;
            } catch (Exception ex) {
                SBLogger.ops.error(ex.getMessage());
                sms.setStatus(Defines.SmsStatus.FailedAtSending.id);
                sms.setDescription(ex.getMessage());
                // smppSession is null when getSession itself threw, so the handler then gets a
                // null session name.
                eventsHandler.handleSinglePduException(ex, campaignManager, submit, concatSeqNum, smppSession == null ? null : smppSession.getName(), throttleEntity);
                continue;
            } finally {
                // Example: five SmppChannelExceptions in a row make attempts 1 to 5; after the
                // fifth, numberOfRetries is 5, the sms is marked "Number of retries exceeded" and
                // the while condition ends the loop.
                numberOfRetries++;
                if (numberOfRetries >= 5 && !sessionSuccess) {
                    sms.setStatus(Defines.SmsStatus.FailedAtSending.id);
                    sms.setDescription("Number of retries exceeded");
                }
                // A session borrowed in this attempt is returned even when the attempt threw,
                // flagged Failed unless it succeeded.
                if (smppSession != null) {
                    if (!sessionSuccess) {
                        sendingManager.releaseSession(campaignManager.getIdentifier(), smppSession, Defines.SendingStatus.Failed);
                    } else {
                        sendingManager.releaseSession(campaignManager.getIdentifier(), smppSession, Defines.SendingStatus.Success);
                    }
                }
                SBLogger.monitor.debug("Finished sending concat in [" + (System.currentTimeMillis() - startTime) + "]ms");
            }
            // Only failed submissions are retried; any completed attempt ends the loop
            break;
        }
    }

    /**
     * Returns this so the call can be chained, for example on a copy made by clone.
     */
    public SendingTask setSms(SmsWrapper<S> smsWithPdus) {
        this.smsWithPdus = smsWithPdus;
        return this;
    }

    public S getSms() {
        return smsWithPdus.getSms();
    }

    public void setThrottleEntity(C throttleEntity) {
        this.throttleEntity = throttleEntity;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares the managers, facade, handler,
     * throttle entity and wrapper until setSms or setThrottleEntity replace them.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setEventsHandler(SenderEventsHandler eventsHandler) {
        this.eventsHandler = eventsHandler;
    }
}
