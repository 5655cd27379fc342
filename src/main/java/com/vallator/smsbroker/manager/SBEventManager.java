/*
 * Drives the broker's lifecycle from Spring context events. On context refresh it performs one
 * synchronous refresh and then schedules RefreshTask on the shared scheduler. A refresh calls
 * preRefresh, loads campaign configurations and SMSC accounts through the abstract loaders, syncs
 * the accounts before the campaigns and then calls postRefresh. On context close it stops the
 * scheduler first, then all campaigns, then the sending manager, and finally log4j.
 */
package com.vallator.smsbroker.manager;

import com.vallator.smsbroker.cache.PropertiesCache;
import com.vallator.smsbroker.defines.Defines;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.CampaignConfiguration;
import com.vallator.smsbroker.model.SmscAccountWrapper;
import com.vallator.smsbroker.task.RefreshTask;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

public abstract class SBEventManager<C, S extends AbstractSms> {
    /**
     * Created once with a reference to this manager and reused for every scheduled run.
     */
    private final RefreshTask<C, S> refreshCommand = new RefreshTask<>(this);

    private final ScheduledThreadPoolExecutor scheduledTasksPool;
    private final CampaignsBucket<C, S> campaignsBucket;
    private final SendingManager<C, S> sendingManager;
    private final PropertiesCache propertiesCache;

    public SBEventManager(ScheduledThreadPoolExecutor scheduledTasksPool, CampaignsBucket<C, S> campaignsBucket,
                          SendingManager<C, S> sendingManager, PropertiesCache propertiesCache) {
        this.scheduledTasksPool = scheduledTasksPool;
        this.campaignsBucket = campaignsBucket;
        this.sendingManager = sendingManager;
        this.propertiesCache = propertiesCache;
    }

    @EventListener
    public final void initialize(ContextRefreshedEvent contextRefreshedEvent) {
        SBLogger.business.info("Starting " + Defines.SMS_BROKER + " ...");
        try {
            refresh();
            // Both the initial delay and the period are the refresh interval in milliseconds;
            // example: 30000 makes the first scheduled run 30 s after startup, then 30 s after
            // each run ends.
            this.scheduledTasksPool.scheduleWithFixedDelay(refreshCommand,
                    propertiesCache.getRefreshInterval(), propertiesCache.getRefreshInterval(), TimeUnit.MILLISECONDS);
            SBLogger.business.info(Defines.SMS_BROKER + " Started Successfully...");
            postInit();
        } catch (Throwable th) {
            // Catching Throwable keeps a failed start from propagating out of the event listener;
            // in that case postInit is not called.
            SBLogger.monitor.error("Error While Initializing!", th);
        }
    }

    public abstract void preRefresh();

    public final void refresh() {
        try {
            long startTime = System.currentTimeMillis();
            preRefresh();
            HashMap<String, CampaignConfiguration<C>> newCampaignConfig = newCampaignConfigs();
            HashMap<String, SmscAccountWrapper> newSmscAccounts = newSmscAccounts();
            // Accounts are synced before campaigns because syncCampaigns dismisses any campaign
            // none of whose accounts the sending manager knows.
            sendingManager.syncAccounts(newCampaignConfig, newSmscAccounts);
            campaignsBucket.syncCampaigns(newCampaignConfig);
            postRefresh();
            SBLogger.monitor.debug("Finished refresh in [" + (System.currentTimeMillis() - startTime) + "]ms");
        } catch (Throwable th) {
            // Errors are only logged, so a failing refresh leaves the previous campaigns running
            // and the next scheduled run tries again.
            SBLogger.monitor.error("Error While Refreshing!", th);
        }
    }

    public abstract void postRefresh();

    @EventListener
    public final void destroy(ContextClosedEvent contextClosedEvent) throws InterruptedException {
        SBLogger.monitor.info("Application SHUTDOWN started...");

        // shutdown the scheduler
        this.scheduledTasksPool.shutdown();
        // Waiting for the scheduler first ensures that no refresh is still starting or restarting
        // campaigns while they are being shut down.
        this.scheduledTasksPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);

        // Campaigns are drained before the sending manager shuts down, and
        // campaignsBucket.shutdown returns only after each campaign's drain thread has finished.
        campaignsBucket.shutdown();
        sendingManager.shutdown();

        postDestroy();

        SBLogger.monitor.info("Finished shutdown for application");
        // Runs last so that the shutdown messages above are still logged.
        LogManager.shutdown();
    }

    public abstract HashMap<String, CampaignConfiguration<C>> newCampaignConfigs();

    public abstract HashMap<String, SmscAccountWrapper> newSmscAccounts();

    public abstract void postInit();

    public abstract void postDestroy();
}
