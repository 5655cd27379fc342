/*
 * Keeps the set of running campaign managers keyed by campaign identifier and brings it in line
 * with a new set of configurations. syncCampaigns starts managers for new identifiers, lets
 * existing ones check and update themselves, and asynchronously stops those whose configuration is
 * gone or that have no account known to the sending manager. The whole map is then replaced at
 * once, and shutdown stops every remaining campaign with draining, one at a time.
 */
package com.vallator.smsbroker.manager;

import com.vallator.smsbroker.cache.PropertiesCache;
import com.vallator.smsbroker.db.facade.DequeueFacade;
import com.vallator.smsbroker.db.facade.EnqueueFacade;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.CampaignConfiguration;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@SuppressWarnings("rawtypes")
@Component
public class CampaignsBucket<C, S extends AbstractSms> {

    /**
     * Replaced as a whole at the end of each sync rather than edited in place.
     */
    private HashMap<String, CampaignManager<C, S>> campaigns = new HashMap<>();

    private final SendingManager<C, S> sendingManager;
    private final PropertiesCache propertiesCache;
    private final DequeueFacade campaignQueueFacade;
    private final EnqueueFacade<S> campaignReEnqueueFacade;

    private final Class<S> smsTypeParameterClass;

    private final ApplicationContext appContext;

    @Autowired
    public CampaignsBucket(ApplicationContext appContext, SendingManager<C, S> sendingManager,
                           PropertiesCache propertiesCache, DequeueFacade campaignQueueFacade,
                           EnqueueFacade<S> campaignReEnqueueFacade, Class<S> smsTypeParameterClass) {
        this.campaignReEnqueueFacade = campaignReEnqueueFacade;
        this.sendingManager = sendingManager;
        this.propertiesCache = propertiesCache;
        this.campaignQueueFacade = campaignQueueFacade;

        this.smsTypeParameterClass = smsTypeParameterClass;

        this.appContext = appContext;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void syncCampaigns(HashMap<String, CampaignConfiguration<C>> newCampaignConfigs) {
        SBLogger.business.info("Syncing Campaigns....");

        HashMap<String, CampaignManager<C, S>> syncedBag = new HashMap<>();

        for (CampaignConfiguration<C> config : newCampaignConfigs.values()) {
            boolean hasAccounts = false;
            // A campaign is kept if at least one of its account keys is known to the sending
            // manager; with an empty account map it is always dismissed.
            for (String accountKey : config.getAccounts().keySet()) {
                if (sendingManager.hasAccount(accountKey)) {
                    hasAccounts = true;
                    break;
                }
            }
            if (!hasAccounts) {
                SBLogger.business.info("Dismissed Campaign[" + config.getIdentifier() + "]... No active smsc accounts found");
                continue;
            }
            CampaignManager<C, S> existingCampaign = campaigns.get(config.getIdentifier());
            if (existingCampaign == null) {
                // The manager comes from the Spring context and needs its configuration set before
                // startCampaign can run.
                CampaignManager<C, S> newCampaign = appContext.getBean(CampaignManager.class);
                newCampaign.setCampaignConfiguration(config);
                SBLogger.business.info("Adding new Campaign[" + config.getIdentifier() + "]...");
                newCampaign.startCampaign();
                syncedBag.put(config.getIdentifier(), newCampaign);
                SBLogger.business.info("Added new Campaign[" + config.getIdentifier() + "]...");
            } else {
                SBLogger.business.info("Refreshing Campaign[" + config.getIdentifier() + "]...");
                existingCampaign.checkAndUpdate(config);
                // Removing it from the old map leaves only campaigns that were not matched;
                // example: old {A,B}, configs {A,C} with C lacking accounts gives {A}, and B is
                // shut down.
                campaigns.remove(config.getIdentifier());
                syncedBag.put(config.getIdentifier(), existingCampaign);
                SBLogger.business.info("Refreshed Campaign[" + config.getIdentifier() + "]");
            }
        }

        // Everything left here was dropped or dismissed; the containsKey check keeps any campaign
        // that is also in the new map from being stopped.
        HashMap<String, CampaignManager<C, S>> obsouleteCampaigns = campaigns;
        campaigns = syncedBag;

        for (CampaignManager<C, S> campaign : obsouleteCampaigns.values()) { //skip processing current campaigns
            if (!syncedBag.containsKey(campaign.getIdentifier())) {
                SBLogger.business.info("Shutting down Campaign[" + campaign.getIdentifier() + "]");
                // Starts a shutdown thread and returns without waiting for it.
                campaign.shutdown();
            }
        }
    }

    public void shutdown() {
        SBLogger.monitor.info("Started SHUTDOWN for ALL CAMPAIGNS...");
        // Campaigns are stopped one after another: each drain is joined before the next one
        // starts.
        for (String campaignKey : campaigns.keySet()) {
            campaigns.get(campaignKey).shutdownImmediately();
            campaigns.get(campaignKey).awaitTermination();
        }
        SBLogger.monitor.info("Finished SHUTDOWN for ALL CAMPAIGNS");
    }
}
