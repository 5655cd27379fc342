/*
 * Immutable holder of an account's maximum number of concurrent sessions, which CampaignAccounts
 * uses as that account's cap.
 */
package com.vallator.smsbroker.model;

public class CampaignCapacity {
    private final Integer maxSessions;

    public CampaignCapacity(Integer maxSessions){
        this.maxSessions = maxSessions;
    }

    public Integer getMaxSessions() {
        return maxSessions;
    }
}
