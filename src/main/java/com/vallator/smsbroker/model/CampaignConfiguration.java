/*
 * Holds one campaign's sizing settings (worker counts, queue sizes and the dequeue rate), along
 * with its entity, queue name, event handlers and per-account session capacities. checkAndUpdate
 * merges a newer configuration with the same identifier into this one. It reports whether the
 * sizing changed enough to rebuild the campaign. The entity and the account map are always taken
 * from the newer configuration. The eight sizing values are copied only when at least one of them
 * differs.
 */
package com.vallator.smsbroker.model;

import com.vallator.smsbroker.defines.Defines;
import com.vallator.smsbroker.handler.DequeuerEventsHandler;
import com.vallator.smsbroker.handler.ProcessorEventsHandler;
import com.vallator.smsbroker.handler.SenderEventsHandler;
import com.vallator.smsbroker.logger.SBLogger;

import java.util.HashMap;
import java.util.Objects;

/**
 * C is the campaign entity type; it is stored and returned here but never inspected.
 */
public class CampaignConfiguration<C> {

    private C campaignEntity;
    private final String identifier;
    private final String campaignQueueName;

    private Integer dequeuersCount;
    private Integer processorsCount;
    private Integer sendersCount;
    private Integer jsonObjectMappersCount;

    private Integer processorsQueueSize;
    private Integer sendersQueueSize;
    private Integer jsonObjectMappersQueueSize;
    private Integer dequeuedSmsPerSec; // this is at the campaign, not account level

    private DequeuerEventsHandler dequeuerTaskEventsHandler;
    private ProcessorEventsHandler processorTaskEventsHandler;
    private SenderEventsHandler senderTaskEventsHandler;

    /**
     * Maps account identifier to its capacity. addSmscAccount fills it, and checkAndUpdate
     * replaces it as a whole.
     */
    private HashMap<String, CampaignCapacity> accounts = new HashMap<>();

    /**
     * Sets only the senders count and the rate. The other counts, queue sizes and handlers stay
     * null, and requiresRefresh treats null as equal to null.
     */
    public CampaignConfiguration(String identifier, C campaignEntity, Integer senderPoolSize, Integer smsRatePerSec, String campaignQueueName) {
        this.identifier = identifier;
        this.campaignEntity = campaignEntity;
        this.sendersCount = senderPoolSize;
        this.dequeuedSmsPerSec = smsRatePerSec;
        this.campaignQueueName = campaignQueueName;
    }

    /**
     * Sets every sizing value and all three event handlers.
     */
    public CampaignConfiguration(String identifier, C campaignEntity,
                                 Integer dequeuerCount, Integer processorsCount, Integer sendersCount,
                                 Integer jsonObjectMappersCount, Integer processorsQueueSize, Integer sendersQueueSize,
                                 Integer jsonObjectMappersQueueSize, Integer dequeuedSmsPerSec,
                                 String campaignQueueName, DequeuerEventsHandler dequeuerTaskEventsHandler,
                                 ProcessorEventsHandler processorTaskEventsHandler, SenderEventsHandler senderTaskEventsHandler) {
        this.identifier = identifier;
        this.campaignEntity = campaignEntity;
        this.dequeuersCount = dequeuerCount;
        this.processorsCount = processorsCount;
        this.sendersCount = sendersCount;
        this.jsonObjectMappersCount = jsonObjectMappersCount;
        this.processorsQueueSize = processorsQueueSize;
        this.sendersQueueSize = sendersQueueSize;
        this.jsonObjectMappersQueueSize = jsonObjectMappersQueueSize;
        this.dequeuedSmsPerSec = dequeuedSmsPerSec;
        this.campaignQueueName = campaignQueueName;
        this.dequeuerTaskEventsHandler = dequeuerTaskEventsHandler;
        this.processorTaskEventsHandler = processorTaskEventsHandler;
        this.senderTaskEventsHandler = senderTaskEventsHandler;
    }

    /**
     * Returns FailedUpdate and changes nothing when the identifiers differ. The new
     * configuration's identifier must be non-null, since equals is called on it.
     */
    public Defines.CampaignRefresh checkAndUpdate(CampaignConfiguration<C> newConfiguration) {
        if(!newConfiguration.getIdentifier().equals(this.identifier)){
            SBLogger.business.error("Incompatible identifier used... current: " + this.identifier + ", requestedUpdate: " + newConfiguration.getIdentifier());
            return Defines.CampaignRefresh.FailedUpdate;
        }

        // Taken on every call that passes the identifier check, even when no refresh follows. The
        // map is then shared by reference with newConfiguration rather than copied.
        this.campaignEntity = newConfiguration.getCampaignEntity();
        this.accounts = newConfiguration.getAccounts();
        // The queue name and the handlers are neither compared nor copied, so they keep their
        // first values.
        if(requiresRefresh(newConfiguration)){

            this.dequeuersCount = newConfiguration.getDequeuersCount();
            this.processorsCount = newConfiguration.getProcessorsCount();
            this.sendersCount = newConfiguration.getSendersCount();
            this.jsonObjectMappersCount = newConfiguration.getJsonObjectMappersCount();
            this.processorsQueueSize = newConfiguration.getProcessorsQueueSize();
            this.sendersQueueSize = newConfiguration.getSendersQueueSize();
            this.jsonObjectMappersQueueSize = newConfiguration.getJsonObjectMappersQueueSize();
            this.dequeuedSmsPerSec = newConfiguration.getDequeuedSmsPerSec();

            // Example: if only sendersCount goes from 4 to 6, requiresRefresh is true, all eight
            // values are copied and RefreshCampaign is returned.
            return Defines.CampaignRefresh.RefreshCampaign;
        } else {
            return Defines.CampaignRefresh.NoRefreshNeeded;
        }
    }

    /**
     * True when any of the eight sizing values differs. Objects.equals treats two nulls as equal
     * and a null against a number as different.
     */
    private boolean requiresRefresh(CampaignConfiguration newConfiguration){
        if(  Objects.equals(this.dequeuersCount, newConfiguration.getDequeuersCount()) &&
                Objects.equals(this.processorsCount, newConfiguration.getProcessorsCount()) &&
                Objects.equals(this.sendersCount, newConfiguration.getSendersCount()) &&
                Objects.equals(this.jsonObjectMappersCount, newConfiguration.getJsonObjectMappersCount()) &&
                Objects.equals(this.processorsQueueSize, newConfiguration.getProcessorsQueueSize()) &&
                Objects.equals(this.sendersQueueSize, newConfiguration.getSendersQueueSize()) &&
                Objects.equals(this.jsonObjectMappersQueueSize, newConfiguration.getJsonObjectMappersQueueSize()) &&
                Objects.equals(this.dequeuedSmsPerSec, newConfiguration.getDequeuedSmsPerSec())){
            // no configuration changes, no updating
            return false;
        } else {
            return true;
        }
    }

    public C getCampaignEntity() {
        return campaignEntity;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Integer getSendersCount() {
        return sendersCount;
    }

    public Integer getDequeuedSmsPerSec() {
        return dequeuedSmsPerSec;
    }

    public String getCampaignQueueName() {
        return campaignQueueName;
    }

    /**
     * Adds or replaces one account's capacity in whatever map the field holds now. After
     * checkAndUpdate, that map is the one shared with the newer configuration.
     */
    public void addSmscAccount(String accountIdentifier, CampaignCapacity campaignCapacity) {
        this.accounts.put(accountIdentifier, campaignCapacity);
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect this configuration.
     */
    public HashMap<String, CampaignCapacity> getAccounts() {
        return accounts;
    }

    public Integer getDequeuersCount() {
        return dequeuersCount;
    }

    public Integer getProcessorsCount() {
        return processorsCount;
    }

    public Integer getJsonObjectMappersCount() {
        return jsonObjectMappersCount;
    }

    public Integer getProcessorsQueueSize() {
        return processorsQueueSize;
    }

    public Integer getSendersQueueSize() {
        return sendersQueueSize;
    }

    public Integer getJsonObjectMappersQueueSize() {
        return jsonObjectMappersQueueSize;
    }

    public DequeuerEventsHandler getDequeuerEventsHandler() {
        return dequeuerTaskEventsHandler;
    }

    public ProcessorEventsHandler getProcessorEventsHandler() {
        return processorTaskEventsHandler;
    }

    public SenderEventsHandler getSenderTaskEventsHandler() {
        return senderTaskEventsHandler;
    }
}
