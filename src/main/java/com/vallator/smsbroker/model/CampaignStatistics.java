/*
 * Per-campaign counters of takes, successes, failures and concurrent items. Each counter is an
 * AtomicLong, so threads update it without locks, and each method changes one counter and returns
 * its new value.
 */
package com.vallator.smsbroker.model;

import java.util.concurrent.atomic.AtomicLong;

public class CampaignStatistics {
    private final String campaginIdentifier;
    private final AtomicLong takes = new AtomicLong(0);
    private final AtomicLong success = new AtomicLong(0);
    private final AtomicLong failed = new AtomicLong(0);
    private final AtomicLong concurrent = new AtomicLong(0);

    public CampaignStatistics(String campaginIdentifier) {
        this.campaginIdentifier = campaginIdentifier;
    }

    public String getCampaginIdentifier() {
        return campaginIdentifier;
    }

    public Long incrementAndGetSucess(){
        return this.success.incrementAndGet();
    }

    public Long incrementAndGetTakes(){
        return this.takes.incrementAndGet();
    }

    public Long incrementAndGetFailed(){
        return this.failed.incrementAndGet();
    }

    public Long incrementAndGetConcurrent(){
        return this.concurrent.incrementAndGet();
    }

    /**
     * concurrent goes both up and down, so each increment needs a matching decrement to stay
     * accurate.
     */
    public Long decrementAndGetConcurrent(){
        return this.concurrent.decrementAndGet();
    }
}
