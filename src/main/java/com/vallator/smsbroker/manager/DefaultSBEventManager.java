/*
 * Supplies SBEventManager with campaigns and SMSC accounts read through CampaignSettingsFacade,
 * and writes monitor-log lines around refresh, init and destroy. The scheduling pool, campaigns
 * bucket, sending manager and properties cache go to the superclass, which calls these overrides.
 * The only state this class holds is the facade and the events handler.
 */
package com.vallator.smsbroker.manager;

import com.vallator.smsbroker.cache.PropertiesCache;
import com.vallator.smsbroker.db.facade.CampaignSettingsFacade;
import com.vallator.smsbroker.handler.SmsStatusEventsHandler;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.CampaignConfiguration;
import com.vallator.smsbroker.model.Sms;
import com.vallator.smsbroker.model.SmscAccountWrapper;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * Reads the campaigns and smsc accounts from the database on every refresh.
 */
@Component
public class DefaultSBEventManager extends SBEventManager<Integer, Sms> {

    private final CampaignSettingsFacade campaignSettingsFacade;
    /**
     * The single SmsStatusEventsHandler that is handed to every campaign configuration built on a
     * refresh.
     */
    private final SmsStatusEventsHandler eventsHandler;

    @Autowired
    public DefaultSBEventManager(ScheduledThreadPoolExecutor scheduledTasksPool, CampaignsBucket<Integer, Sms> campaignsBucket,
                                 SendingManager<Integer, Sms> sendingManager, PropertiesCache propertiesCache,
                                 CampaignSettingsFacade campaignSettingsFacade, SmsStatusEventsHandler eventsHandler) {
        super(scheduledTasksPool, campaignsBucket, sendingManager, propertiesCache);
        this.campaignSettingsFacade = campaignSettingsFacade;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void preRefresh() {
        // Refresh lines are logged at debug and the init and destroy lines at info, so routine
        // refreshes stay hidden at info level.
        SBLogger.monitor.debug("Refreshing campaigns and smsc accounts...");
    }

    @Override
    public void postRefresh() {
        SBLogger.monitor.debug("Refreshed campaigns and smsc accounts");
    }

    @Override
    public HashMap<String, CampaignConfiguration<Integer>> newCampaignConfigs() {
        return campaignSettingsFacade.getCampaignConfigurations(eventsHandler);
    }

    @Override
    public HashMap<String, SmscAccountWrapper> newSmscAccounts() {
        // The accounts come keyed by the wrapper id that CampaignSettingsDao uses.
        return campaignSettingsFacade.getSmscAccounts();
    }

    @Override
    public void postInit() {
        SBLogger.monitor.info("Campaigns and smsc accounts are refreshed on a timer from now on");
    }

    @Override
    public void postDestroy() {
        SBLogger.monitor.info("All campaigns and smsc accounts are shut down");
    }
}
