/*
 * Runs one campaign's SMS pipeline as four thread pools: scheduled dequeuers that poll the
 * campaign queue, a mapping pool handed to them, and bounded processor and sender pools fed
 * through processSms and sendSms. Each unit of work is a clone of a prototype task configured once
 * per start, and the clone then gets the message. startCampaign builds fresh pools every time and
 * shutdownInternal or shutdownAndDrain stops them in pipeline order, with campaignRunning and
 * shutdownThread as the shared lifecycle state. shutdown and shutdownImmediately run those stops
 * on a separate thread that awaitTermination joins, and setCampaignConfiguration must be called
 * before any of them.
 */
package com.vallator.smsbroker.manager;

import com.vallator.smsbroker.cache.PropertiesCache;
import com.vallator.smsbroker.db.facade.DequeueFacade;
import com.vallator.smsbroker.db.facade.EnqueueFacade;
import com.vallator.smsbroker.defines.Defines;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.CampaignConfiguration;
import com.vallator.smsbroker.model.SmsWrapper;
import com.vallator.smsbroker.task.DequeuingTask;
import com.vallator.smsbroker.task.ProcessingTask;
import com.vallator.smsbroker.task.SendingTask;
import com.vallator.smsbroker.utils.BackPressurePolicy;
import com.vallator.smsbroker.utils.BackPressureWithDelayPolicy;
import com.vallator.smsbroker.utils.CustomThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * Each campaign has its own dequeuing, mapping, processing & sending pools.
 */
public abstract class CampaignManager<C, S extends AbstractSms> {

    /**
     * Replaced as a whole by setCampaignConfiguration; almost every public method dereferences it,
     * so it must be set before the campaign is started, queried or stopped.
     */
    protected CampaignConfiguration<C> configuration;
    /**
     * All four pools stay null until the first startCampaign and are rebuilt on every start, so
     * the shutdown and submit methods need a prior start.
     */
    private ScheduledThreadPoolExecutor dequeuerPool;
    private ThreadPoolExecutor processorPool, senderPool, mappingPool;
    /**
     * Non-null from the moment shutdown or shutdownImmediately starts a thread until startCampaign
     * or awaitTermination clears it; while set, further shutdown requests are ignored.
     */
    private volatile Thread shutdownThread;

    private final DequeueFacade campaignQueueFacade;
    private final EnqueueFacade<S> campaignReEnqueueFacade;

    /**
     * Prototypes: each dequeuer, processing and sending job is a clone of one of these, so
     * handlers set on them in startCampaign reach every later copy.
     */
    private final DequeuingTask<C, S> dequeuingTask;
    private final ProcessingTask<C, S> processingTask;
    private final SendingTask<C, S> sendingTask;
    private final SendingManager<C, S> sendingManager;
    private final PropertiesCache propertiesCache;

    private final Class<S> smsTypeParameterClass;

    /**
     * Volatile because checkAndUpdate and isCampaignShutdownFinished read it without holding the
     * monitor, while the shutdown thread clears it.
     */
    private volatile boolean campaignRunning = false;

    public CampaignManager(DequeueFacade campaignQueueFacade, EnqueueFacade<S> campaignReEnqueueFacade,
                           SendingManager<C, S> sendingManager, PropertiesCache propertiesCache, Class<S> smsTypeParameterClass) {
        this.campaignQueueFacade = campaignQueueFacade;
        this.campaignReEnqueueFacade = campaignReEnqueueFacade;

        this.sendingManager = sendingManager;
        this.propertiesCache = propertiesCache;

        this.smsTypeParameterClass = smsTypeParameterClass;

        // mappingPool is still null at this point; startCampaign passes the real executor through
        // setMappingExecutor before any dequeuer is cloned from this prototype.
        this.dequeuingTask = new DequeuingTask<>(this, campaignQueueFacade, campaignReEnqueueFacade, mappingPool, smsTypeParameterClass);
        this.processingTask = new ProcessingTask<>(this, campaignReEnqueueFacade, propertiesCache);
        this.sendingTask = new SendingTask<>(this, campaignReEnqueueFacade, sendingManager);

    }

    public void setCampaignConfiguration(CampaignConfiguration<C> configuration) {
        this.configuration = configuration;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void startCampaign() {
        if (!campaignRunning) { //idempotent
            campaignRunning = true;

            // Cleared so that after a restart a later shutdown or shutdownImmediately can start a
            // new thread instead of seeing the old one.
            shutdownThread = null;

            beforeStart();

            this.dequeuerPool = new ScheduledThreadPoolExecutor(configuration.getDequeuersCount(), new CustomThreadFactory(configuration.getIdentifier(), "Dequeuer"), new BackPressurePolicy());
            SBLogger.business.info("Dequeuer Pool initialized with config= " + dequeuerPool.toString());

            // Core and maximum size are both processorsCount and keep-alive is 0, so the pool has
            // a fixed size; once all threads are busy and processorsQueueSize tasks are waiting,
            // execute hands the task to BackPressurePolicy.
            this.processorPool = new ThreadPoolExecutor(configuration.getProcessorsCount(), configuration.getProcessorsCount(), 0L, TimeUnit.DAYS, new ArrayBlockingQueue<Runnable>(configuration.getProcessorsQueueSize()), new CustomThreadFactory(configuration.getIdentifier(), "Processor"), new BackPressurePolicy());
            SBLogger.business.info("Processor Pool initialized with config= " + processorPool.toString());

            // Same fixed-size, bounded layout for senders, but overflow goes to
            // BackPressureWithDelayPolicy instead.
            this.senderPool = new ThreadPoolExecutor(configuration.getSendersCount(), configuration.getSendersCount(), 0L, TimeUnit.DAYS, new ArrayBlockingQueue<Runnable>(configuration.getSendersQueueSize()), new CustomThreadFactory(configuration.getIdentifier(), "Sender"), new BackPressureWithDelayPolicy());
            SBLogger.business.info("Sender Pool initialized with config= " + senderPool.toString());

            this.mappingPool = new ThreadPoolExecutor(configuration.getJsonObjectMappersCount(), configuration.getJsonObjectMappersCount(), 0L, TimeUnit.DAYS, new ArrayBlockingQueue<Runnable>(configuration.getJsonObjectMappersQueueSize()), new CustomThreadFactory(configuration.getIdentifier(), "Mapper"), new BackPressurePolicy());
            SBLogger.business.info("Mapper Pool initialized with config= " + mappingPool.toString());

            // The prototypes are configured before the loop below clones the dequeuer, so every
            // scheduled copy is made from an already configured task.
            dequeuingTask.setMappingExecutor(mappingPool);
            dequeuingTask.setEventsHandler(configuration.getDequeuerEventsHandler());

            processingTask.setEventsHandler(configuration.getProcessorEventsHandler());

            sendingTask.setThrottleEntity(configuration.getCampaignEntity());
            sendingTask.setEventsHandler(configuration.getSenderTaskEventsHandler());

            // Example: with dequeuersCount 3, three clones are scheduled, each first runs one
            // second after start and then every second; a run longer than a second delays that
            // clone's next run instead of overlapping it.
            for (int i = 0; i < configuration.getDequeuersCount(); i++) {
                dequeuerPool.scheduleAtFixedRate(createNewDequeuer(), 1, 1, TimeUnit.SECONDS); //once every second
                SBLogger.business.info("Started dequeuer #" + i);
            }
            afterStart();
        }
    }

    //events
    protected abstract void beforeStart();

    protected abstract void afterStart();

    public DequeuingTask createNewDequeuer() {
        try {
            // Falls back to the constructor when cloning is refused; the fallback receives the
            // mapping pool current at call time.
            return (DequeuingTask) dequeuingTask.clone();
        } catch (CloneNotSupportedException ex) {
            SBLogger.business.info("Dequeuer clone failed... using normal creation");
            return new DequeuingTask(this, this.campaignQueueFacade,
                    campaignReEnqueueFacade, mappingPool, this.smsTypeParameterClass);
        }
    }

    /*
     * hands a dequeued sms to the processor pool
     * */
    public void processSms(S smsModel) {
        try {
            // Runs on the caller's thread; if the processor queue is full, BackPressurePolicy
            // decides what happens to the task.
            processorPool.execute(((ProcessingTask) processingTask.clone()).setSms(smsModel));
        } catch (CloneNotSupportedException ex) {
            SBLogger.business.info("Processor clone failed... using normal creation");
            processorPool.execute(new ProcessingTask(smsModel, this, campaignReEnqueueFacade, propertiesCache));
        }
    }

    //direct sending
    public void sendSms(SmsWrapper<S> smsWithPdus) {
        try {
            // Same clone-or-construct pattern as processSms, so a full sender queue is handled by
            // BackPressureWithDelayPolicy on the caller's thread.
            senderPool.execute(((SendingTask) sendingTask.clone()).setSms(smsWithPdus));
        } catch (CloneNotSupportedException ex) {
            SBLogger.business.info("Sender clone failed... using normal creation");
            senderPool.execute(new SendingTask(smsWithPdus, this, campaignReEnqueueFacade, sendingManager));
        }
    }

    /*
     * compares the running configuration with the new one and restarts the campaign
     * when a refresh is required or the campaign isn't running
     * */

    public void checkAndUpdate(CampaignConfiguration campaignConfiguration) {
        // A restart runs synchronously on the caller's thread and calls shutdownInternal directly,
        // so beforeShutdown and afterShutdown are not invoked, while startCampaign still runs
        // beforeStart and afterStart.
        if (configuration.checkAndUpdate(campaignConfiguration) == Defines.CampaignRefresh.RefreshCampaign || !campaignRunning) { //second operand to start the server without issues if the campaign is not running
            if (campaignRunning) { // a campaign never started or already stopped has nothing to shut down
                shutdownInternal();
            }
            startCampaign();
        }
    }

    /*
     * shutdown campaign only used in case of determenistic shutdown for all campaigns
     * or shutdown for a specific campaign
     * */
    public synchronized void shutdown() {
        // Only the first call creates a thread; later calls, including after shutdownImmediately,
        // do nothing until the field is cleared.
        if (shutdownThread == null) {
            shutdownThread = new Thread(new ShutdownTask(this), configuration.getIdentifier() + "-Shutdown");
            shutdownThread.start();
            SBLogger.business.info("Started shutdown thread for Campaign[" + configuration.getIdentifier() + "]");
        }
    }

    /*
    * init shutdown and drain thread
    * */
    public synchronized void shutdownImmediately() {
        // Shares the shutdownThread guard with shutdown, so whichever of the two runs first
        // decides whether the stop is graceful or a drain.
        if (shutdownThread == null) {
            shutdownThread = new Thread(new ShutdownNowTask(this), configuration.getIdentifier() + "-ShutdownNow");
            shutdownThread.start();
            SBLogger.business.info("Started shutdown thread for Campaign[" + configuration.getIdentifier() + "]");
        }
    }

    public void awaitTermination() {
        // Blocks until the current shutdown thread ends and then clears the field; with no thread
        // it only logs and returns.
        if (shutdownThread != null) {
            try {
                SBLogger.business.info("Waiting for shutdown to end ... Campaign[" + configuration.getIdentifier() + "]");
                shutdownThread.join();
                shutdownThread = null; //ensure re-running shutdown is possible at any time
            } catch (InterruptedException ex) {
                SBLogger.business.error("Exception while waiting for shutdown thread to end for Campaign[" + configuration.getIdentifier() + "]...");
                // Restores the interrupt status for the caller; shutdownThread stays set, so the
                // campaign still counts as shutting down.
                Thread.currentThread().interrupt();
            }
        } else {
            SBLogger.business.info("Campaign[" + configuration.getIdentifier() + "] is already shutting down...");
        }
    }

    public String getIdentifier() {
        return configuration.getIdentifier();
    }

    public int getSmsRatePerSec() {
        return configuration.getDequeuedSmsPerSec();
    }

    protected abstract void beforeShutdown();

    protected abstract void afterShutdown();

    /**
     * Graceful stop: shutdown lets each pool finish its queued tasks, and pools are stopped in
     * pipeline order dequeuer, mapper, processor, sender.
     */
    public void shutdownInternal() {
        SBLogger.business.info("Initiated shutdown for Campaign[" + configuration.getIdentifier() + "]...");
        dequeuerPool.shutdown();
        try {
            // Long.MAX_VALUE days makes this an effectively unbounded wait; an interrupt is only
            // logged and the next pool is still shut down.
            dequeuerPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            SBLogger.logBusinessException("Error while waiting for dequeuerPool to shutdown", ex);
        }
        SBLogger.business.info("Dequeuers stopped for Campaign[" + configuration.getIdentifier() + "]");

        mappingPool.shutdown();
        try {
            mappingPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            SBLogger.logBusinessException("Error while waiting for mappingPool to shutdown", ex);
        }
        SBLogger.business.info("Mappers stopped for Campaign[" + configuration.getIdentifier() + "]");

        processorPool.shutdown();
        try {
            processorPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            SBLogger.logBusinessException("Error while waiting for processorPool to shutdown", ex);
        }
        SBLogger.business.info("Processors stopped for Campaign[" + configuration.getIdentifier() + "]");

        senderPool.shutdown();
        try {
            senderPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            SBLogger.logBusinessException("Error while waiting for senderPool to shutdown", ex);
        }
        SBLogger.business.info("Senders stopped for Campaign[" + configuration.getIdentifier() + "]");

        // Cleared only after all four pools have ended, so isCampaignShutdownFinished turns true
        // only when the pipeline is idle.
        campaignRunning = false;

        SBLogger.business.info("Shutdown for Campaign[" + configuration.getIdentifier() + "] completed successfully");
    }


    protected abstract void beforeShutdownAndDrain();

    protected abstract void afterShutdownAndDrain();

    /*
     * forcefully stops the campaign; messages still waiting in the processor and sender
     * pools are drained and re-enqueued to the campaign queue
     * */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void shutdownAndDrain() {
        SBLogger.business.info("Initiated shutdown with drain for Campaign[" + configuration.getIdentifier() + "]...");

        // shutdownNow cancels the periodic dequeuer runs and interrupts running ones, while the
        // mapping pool below is allowed to finish its already accepted work.
        dequeuerPool.shutdownNow();
        try {
            dequeuerPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            SBLogger.logBusinessException("Interrupted while waiting for dequeuerPool to shutdown", ex);
        }
        mappingPool.shutdown();
        try {
            mappingPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            SBLogger.logBusinessException("Interrupted while waiting for mappingPool to shutdown", ex);
        }

        //drain the processor pool to campaignQueue
        List<Runnable> drainedTasks = processorPool.shutdownNow();
        try {
            processorPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            SBLogger.logBusinessException("Interrupted while waiting for processorPool to shutdown", ex);
        }

        ArrayList<S> drainedMessages = new ArrayList<>();
        for (Runnable drainedProcessingTask : drainedTasks) {
            // shutdownNow returns only tasks that never started, and the cast holds because
            // processorPool receives only ProcessingTask instances; tasks already running were
            // interrupted and awaited, not returned.
            drainedMessages.add(((ProcessingTask<C, S>) drainedProcessingTask).getSms());
        }
        // An empty drain makes no re-enqueue call.
        if (!drainedMessages.isEmpty()) {
            campaignReEnqueueFacade.reEnqueueSmsBatch(drainedMessages, getCampaignQueueName());
        }

        SBLogger.business.info("Processors stopped and drained [" + drainedMessages.size() +
                "] messages for Campaign[" + configuration.getIdentifier() + "]");

        // The sender pool is drained only after the processor pool has terminated, so no task can
        // be submitted to it once its queue has been taken.
        drainedTasks = senderPool.shutdownNow();
        try {
            senderPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            SBLogger.logBusinessException("Interrupted while waiting for senderPool to shutdown", ex);
        }

        drainedMessages = new ArrayList<>();
        for (Runnable drainedSendingTask : drainedTasks) {
            // As with processors, only SendingTask instances are submitted to senderPool through
            // sendSms, so each drained runnable can be cast back to obtain its message.
            drainedMessages.add(((SendingTask<C, S>) drainedSendingTask).getSms());
        }
        if (!drainedMessages.isEmpty()) {
            campaignReEnqueueFacade.reEnqueueSmsBatch(drainedMessages, getCampaignQueueName());
        }

        SBLogger.business.info("Senders stopped and drained[" + drainedMessages.size() +
                "] messages for Campaign[" + configuration.getIdentifier() + "]");

        // Set after both drains, so a failed re-enqueue throws past this line and leaves the
        // campaign reported as running.
        campaignRunning = false;

        SBLogger.business.info("Shutdown with drain for Campaign[" + configuration.getIdentifier()
                + "] completed successfully");
    }

    public String getCampaignQueueName() {
        return configuration.getCampaignQueueName();
    }

    public C getCampaignEntity() {
        return configuration.getCampaignEntity();
    }

    /**
     * Each step has its own try, so a failing beforeShutdown hook still lets the pools stop and
     * afterShutdown still runs.
     */
    private class ShutdownTask<C, S extends AbstractSms> implements Runnable {

        private final CampaignManager<C, S> campaignManager;

        public ShutdownTask(CampaignManager<C, S> runningCampaignToShutdown) {
            this.campaignManager = runningCampaignToShutdown;
        }

        @Override
        public void run() {
            try {
                campaignManager.beforeShutdown();
            } catch (Exception ex) {
                SBLogger.exception.error("Exception in shutdown task![beforeShutdown]", ex);
            }
            try {
                campaignManager.shutdownInternal();
            } catch (Exception ex) {
                SBLogger.exception.error("Exception in shutdown task![shutdownInternal]", ex);
            }
            try {
                campaignManager.afterShutdown();
            } catch (Exception ex) {
                SBLogger.exception.error("Exception in shutdown task![afterShutdown]", ex);
            }
        }
    }

    /**
     * Drain counterpart of ShutdownTask with the same isolated steps, started by
     * shutdownImmediately.
     */
    public class ShutdownNowTask<C, S extends AbstractSms> implements Runnable {

        private final CampaignManager<C, S> campaignManager;

        public ShutdownNowTask(CampaignManager<C, S> runningCampaignToShutdown) {
            this.campaignManager = runningCampaignToShutdown;
        }

        @Override
        public void run() {
            try {
                campaignManager.beforeShutdownAndDrain();
            } catch (Exception ex) {
                SBLogger.exception.error("Exception in shutdown task![beforeShutdownAndDrain]", ex);
            }
            try {
                campaignManager.shutdownAndDrain();
            } catch (Exception ex) {
                SBLogger.exception.error("Exception in shutdown task![shutdownAndDrain]", ex);
            }
            try {
                campaignManager.afterShutdownAndDrain();
            } catch (Exception ex) {
                SBLogger.exception.error("Exception in shutdown task![afterShutdownAndDrain]", ex);
            }
        }

    }

    /**
     * Stays true after the shutdown has finished until awaitTermination or a new startCampaign
     * clears shutdownThread.
     */
    public boolean isCampaignShuttingdown() {
        return shutdownThread != null;
    }

    /**
     * Also true before the first startCampaign, since campaignRunning starts as false.
     */
    public boolean isCampaignShutdownFinished() {
        return !campaignRunning;
    }

}
