/*
 * Concrete campaign manager for Integer throttle entities and Sms. Its only addition to
 * CampaignManager is a business-log line at each start, shutdown and drain hook. All of its
 * dependencies arrive through the constructor and go straight to the superclass.
 */
package com.vallator.smsbroker.manager;

import com.vallator.smsbroker.cache.PropertiesCache;
import com.vallator.smsbroker.db.facade.DequeueFacade;
import com.vallator.smsbroker.db.facade.EnqueueFacade;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.Sms;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/*
 * One per campaign: CampaignsBucket asks the context for a new one.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DefaultCampaignManager extends CampaignManager<Integer, Sms> {

    /**
     * Spring resolves every argument, including the Class<Sms> token, so a bean of that type must
     * exist for a new instance to be created.
     */
    @Autowired
    public DefaultCampaignManager(DequeueFacade campaignQueueFacade, EnqueueFacade<Sms> campaignReEnqueueFacade,
                                  SendingManager<Integer, Sms> sendingManager, PropertiesCache propertiesCache, Class<Sms> smsTypeParameterClass) {
        super(campaignQueueFacade, campaignReEnqueueFacade, sendingManager, propertiesCache, smsTypeParameterClass);
    }

    /**
     * Each hook only writes an info line naming the campaign's identifier; none of them changes
     * any state.
     */
    @Override
    protected void beforeStart() {
        SBLogger.business.info("Starting Campaign[" + getIdentifier() + "] on queue[" + getCampaignQueueName() + "]...");
    }

    @Override
    protected void afterStart() {
        // Also logs the rate read from getSmsRatePerSec at the moment the campaign has started.
        SBLogger.business.info("Started Campaign[" + getIdentifier() + "] at [" + getSmsRatePerSec() + "] sms per sec");
    }

    @Override
    protected void beforeShutdown() {
        SBLogger.business.info("Shutting down Campaign[" + getIdentifier() + "]...");
    }

    @Override
    protected void afterShutdown() {
        SBLogger.business.info("Campaign[" + getIdentifier() + "] shut down");
    }

    @Override
    protected void beforeShutdownAndDrain() {
        // The drain hooks log different text from the plain shutdown hooks, so the business log
        // tells the two ways of stopping apart.
        SBLogger.business.info("Shutting down Campaign[" + getIdentifier() + "] with drain...");
    }

    @Override
    protected void afterShutdownAndDrain() {
        SBLogger.business.info("Campaign[" + getIdentifier() + "] shut down and drained");
    }
}
