/*
 * Each run dequeues one batch of sms for a campaign from its database queue and hands the sms one
 * by one to the campaign manager for processing. The batch comes back as futures mapped on
 * mappingExecutor, and they are read in order. A DequeuerEventsHandler is consulted before the
 * dequeue, after it, and before and after each sms, and it also receives errors. If the thread is
 * interrupted before an sms is handed on, that sms and the rest of the batch go back to the
 * database queue and the interrupt flag is restored. setEventsHandler must be called before run.
 */
package com.vallator.smsbroker.task;

import com.vallator.smsbroker.db.facade.DequeueFacade;
import com.vallator.smsbroker.db.facade.EnqueueFacade;
import com.vallator.smsbroker.defines.Defines;
import com.vallator.smsbroker.handler.DequeuerEventsHandler;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.manager.CampaignManager;
import com.vallator.smsbroker.model.AbstractSms;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.ThreadContext;

/**
 * clone is Object.clone, a shallow copy, so clones share the manager, both facades, the type class
 * and the handler. setMappingExecutor and setEventsHandler can then point a clone at its own
 * executor or handler.
 */
public class DequeuingTask<C, S extends AbstractSms> implements Runnable, Cloneable {

    private final CampaignManager<C, S> campaignManager;
    private final DequeueFacade campaignQueueFacade;
    private final EnqueueFacade<S> campaignReEnqueueFacade;
    private final Class<S> typeParameterClass;
    private ThreadPoolExecutor mappingExecutor;
    private DequeuerEventsHandler eventsHandler;

    /**
     * <p>
     * Constructor for DequeuingTask.</p>
     *
     * @param runningCampaign a {@link com.vallator.smsbroker.manager.CampaignManager} object.
     * @param campaignQueueFacade a {@link com.vallator.smsbroker.db.facade.DequeueFacade} object.
     * @param campaignReEnqueueFacade a {@link com.vallator.smsbroker.db.facade.EnqueueFacade} object.
     * @param mappingExecutor a {@link java.util.concurrent.ThreadPoolExecutor} object.
     * @param typeParameterClass a {@link java.lang.Class} object.
     */
    public DequeuingTask(CampaignManager<C, S> runningCampaign, DequeueFacade campaignQueueFacade, EnqueueFacade<S> campaignReEnqueueFacade, ThreadPoolExecutor mappingExecutor, Class<S> typeParameterClass) {
        this.campaignManager = runningCampaign;
        this.campaignQueueFacade = campaignQueueFacade;
        this.campaignReEnqueueFacade = campaignReEnqueueFacade;
        this.mappingExecutor = mappingExecutor;
        this.typeParameterClass = typeParameterClass;
    }

    @Override
    public void run() {

        Future<S>[] smsBatch = null;
        boolean continueFlowExecution = false;
        try {

            // A false from a handler ends that stage only. preDequeue skips the dequeue,
            // postSuccessfulDequeue drops the whole batch unprocessed, and
            // singleSmsPreEnqueueToProcessCall skips a single sms.
            continueFlowExecution = eventsHandler.preDequeue(campaignManager);
            if (continueFlowExecution) {
                //dequeue batch from database
                long dequeueStartTime = System.currentTimeMillis();
                // getSmsRatePerSec is passed in and is what the log line below reports as the
                // configured maximum batch size. A null result means nothing was returned and is
                // reported to dequeuedNull.
                smsBatch = campaignQueueFacade.dequeueSmsBatch(campaignManager.getCampaignQueueName(), campaignManager.getSmsRatePerSec(), 0L, mappingExecutor, typeParameterClass);
                SBLogger.monitor.debug("Finished dequeuing in [" + (System.currentTimeMillis() - dequeueStartTime) + "]ms");
                if (smsBatch != null) {
                    SBLogger.ops.info("Dequeued batch size= " + smsBatch.length + ", max configured= " + campaignManager.getSmsRatePerSec());
                    continueFlowExecution = eventsHandler.postSuccessfulDequeue(campaignManager, smsBatch.length);
                    if (continueFlowExecution) {
                        //loop on the batch & add sms to process queue
                        for (int i = 0; i < smsBatch.length; i++) {
                            // Per-sms logging keys. The finally block clears the whole map, so
                            // they don't carry over into the next sms or into later work on this
                            // thread.
                            ThreadContext.put("SmsNumInBatch", i + "");
                            S sms = null;
                            boolean smsEnqueueToProcessing = false;
                            try {
                                // Blocks until the mapping future completes. A failed mapping
                                // throws here with sms still null, and that null is what
                                // handleSingleSmsException then receives.
                                sms = smsBatch[i].get();
                                ThreadContext.put("msgId", sms.getMsgId());
                                continueFlowExecution = eventsHandler.singleSmsPreEnqueueToProcessCall(campaignManager, sms);
                                if (continueFlowExecution) {
                                    SBLogger.ops.info("Adding sms to processing queue");
                                    sms.setStatus(Defines.SmsStatus.DequeuedFromDatabase.id); // before the processor can move it on
                                    campaignManager.processSms(sms);
                                    // Set only after processSms returns. The catch below reads it
                                    // so that an sms already handed to the manager is not also put
                                    // back in the database queue.
                                    smsEnqueueToProcessing = true;
                                    eventsHandler.singleSmsPostEnqueueToProcessCall(campaignManager, sms);
                                } else {
                                    SBLogger.ops.info("singleSmsPreEnqueueToProcessCall handler returned false. [Skipping SMS]");
                                }
                            } catch (Exception ex) {
                                SBLogger.logOpsException(ex);
                                // Example: an interrupt while processSms blocks on sms 3 of a
                                // 10-sms batch leaves the flag false. handleReEnqueue(smsBatch, 3)
                                // returns sms 3 to 9 for the database queue, and the rethrow
                                // leaves the loop so none of them is also processed. Any other
                                // exception goes to handleSingleSmsException, and the loop moves
                                // on to the next sms.
                                if (!smsEnqueueToProcessing && ((ex instanceof RuntimeException && ex.getCause() instanceof InterruptedException) || ex instanceof InterruptedException)) {//when the thread is interrupted while this thread is putting messages in ProcessTask array blocking queue, a RuntimeException is thrown with cause InterruptedException so the InterruptedException handeling mix with that chained excpetion
                                    SBLogger.ops.info("ReEnqueuing sms batch to database queue");
                                    campaignReEnqueueFacade.reEnqueueSmsBatch(handleReEnqueue(smsBatch, i), campaignManager.getCampaignQueueName());
                                    throw ex;
                                }
                                SBLogger.ops.trace("Calling handlerException handler for single sms");
                                eventsHandler.handleSingleSmsException(ex, campaignManager, sms);
                                SBLogger.ops.trace("Finished handlerException handler for single sms");
                            } finally {
                                ThreadContext.clearMap();
                            }
                        }
                    } else {
                        SBLogger.ops.info("postSuccessfulDequeue handler returned false.[Skipping SMS Batch]");
                    }
                } else {
                    SBLogger.ops.info("smsBatch is null");
                    eventsHandler.dequeuedNull(campaignManager);
                }
            } else {
                SBLogger.ops.info("preDequeue handler returned false.[Skipping Dequeue]");
            }

        } catch (Exception ex) {
            SBLogger.logOpsException("Exception encountered in dequeuerTask for campaign[" + campaignManager.getIdentifier() + "]", ex);
            // Tests the plain and the wrapped InterruptedException, as the inner catch does. This
            // covers both the rethrown case and an interrupt during the dequeue itself.
            if (ex instanceof InterruptedException || ex.getCause() instanceof InterruptedException) {
                Thread.currentThread().interrupt(); // keep the stop the pool asked for
            }
        }
    }

    /**
     * <p>
     * Setter for the field <code>mappingExecutor</code>.</p>
     *
     * @param mappingExecutor a
     * {@link java.util.concurrent.ThreadPoolExecutor} object.
     */
    public void setMappingExecutor(ThreadPoolExecutor mappingExecutor) {
        this.mappingExecutor = mappingExecutor;
    }

    /**
     * @return a {@link java.lang.Object} object.
     * @throws java.lang.CloneNotSupportedException if any.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     *
     * @param smsBatch
     * @param index
     * @return list of the remaining sms from index on to be re-enqueued
     */
    private ArrayList<S> handleReEnqueue(Future<S>[] smsBatch, int index) {
        // Starts at index, so the sms whose handling was interrupted is included. Each get may
        // block, and a future that fails is logged and left out, so the list can be shorter than
        // length minus index.
        ArrayList<S> messagesToReEnqueue = new ArrayList<>();
        for (int i = index; i < smsBatch.length; i++) {
            try {
                S sms = smsBatch[i].get();
                sms.setDescription("ReEnqueued at dequeuer.");
                messagesToReEnqueue.add(sms);
            } catch (Exception ex) {
                SBLogger.logOpsException(ex);
            }
        }
        return messagesToReEnqueue;
    }

    public void setEventsHandler(DequeuerEventsHandler eventsHandler) {
        this.eventsHandler = eventsHandler;
    }
}
