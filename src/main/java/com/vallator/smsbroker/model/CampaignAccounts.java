/*
 * Hands out SMSC account identifiers for one campaign in round-robin order, returning only an
 * account whose session count is below its cap, and takes sessions back through release. refresh
 * rebuilds the map, the array and the scheduler together under the write lock, while getAccount
 * holds the read lock, so a selection never sees a half-built array. A release wakes a waiting
 * getAccount so it rechecks capacity before its 50 ms timeout.
 */
package com.vallator.smsbroker.model;

import com.vallator.smsbroker.logger.SBLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.StampedLock;

public final class CampaignAccounts {
    /**
     * Keyed by identifier for release; volatile because release reads it without taking sLock.
     */
    private volatile HashMap<String, CampaignAccountStatus> accountsMap = new HashMap<>();
    /**
     * Holds the same statuses as accountsMap, in the map's iteration order, and is indexed by the
     * scheduler.
     */
    private CampaignAccountStatus[] accounts;
    private RoundRobin scheduler;
    private final StampedLock sLock = new StampedLock();
    /**
     * Monitor used only for the wait/notify hand-off between getAccount and release.
     */
    private final Object noCapacitySemaphore = new Object();

    public CampaignAccounts(HashMap<String, CampaignCapacity> newAccounts) {
        this.refresh(newAccounts);
    }

    /**
     * Blocks until some account has a free session and reserves it. It never returns null, so each
     * returned identifier has to be given back through release.
     */
    public String getAccount() throws InterruptedException {
        long stamp = sLock.readLock();
        try {
            SBLogger.ops.info("Selecting account");
            // Acts as a retry budget of one full turn around the accounts before waiting.
            int accountsCount = accounts.length;
            String name;
            SBLogger.ops.info("accounts count is [" + accountsCount + "]");
            // trying to get an account that has capacity

            while (true) {
                // Reached when every account refused during this turn, or when there are no
                // accounts. Example: with two accounts both at cap, two refused picks take the
                // count from 2 to 0 and the thread waits.
                if (accountsCount <= 0) {
                    // no accounts are available stand by till one gets released and retry
                    SBLogger.ops.info("Accounts count is 0 will wait 50 ms and recheck.");
                    // The read lock is retaken in finally even on interrupt, so the outer finally
                    // always has a valid stamp to unlock.
                    sLock.unlockRead(stamp); // a refresh may come in while waiting
                    try {
                        synchronized (noCapacitySemaphore){
                            noCapacitySemaphore.wait(50);
                        }
                    } finally {
                        stamp = sLock.readLock();
                    }
                    // Re-read because a refresh may have replaced the array while waiting; this
                    // also resets the budget to a full turn.
                    accountsCount = accounts.length;
                    continue;
                }

                // getIdentifier both checks and reserves: it returns the identifier only after
                // incrementing that account's session count.
                name = accounts[scheduler.newSequence()].getIdentifier();
                SBLogger.ops.info("Got account [" + name + "]. there are[" + accounts.length + "] accounts for this campaign");
                if (name != null) {
                    return name;
                }

                accountsCount--;
            }
        } finally {
            sLock.unlockRead(stamp);
        }
    }

    /**
     * If refresh has dropped the account since it was handed out, the lookup fails and nothing is
     * decremented.
     */
    public void release(String accountIdentifier){
        SBLogger.ops.info("Attempting to release account [" + accountIdentifier + "]");
        CampaignAccountStatus accountStatus = accountsMap.get(accountIdentifier);
        if(accountStatus != null){
            accountStatus.release();

            synchronized (noCapacitySemaphore){
                // notify wakes at most one waiter; any others resume on their 50 ms timeout.
                noCapacitySemaphore.notify();
            }

            SBLogger.ops.info("Account [" + accountIdentifier + "] released successfully");
        } else {
            SBLogger.ops.info("Couldn't release [" + accountIdentifier + "]");
        }

    }

    public int getAccountsCount(){
        return this.accounts.length;
    }

    /**
     * Accounts already known keep their status object, so sessions in flight stay counted and only
     * the cap changes. Accounts missing from newAccounts are dropped, and new ones start at zero
     * sessions.
     */
    public void refresh(HashMap<String, CampaignCapacity> newAccounts){
        long stamp = sLock.writeLock();
        try {
            HashMap<String, CampaignAccountStatus> finalMap = new HashMap<>();
            //new or update
            for(Map.Entry<String, CampaignCapacity> entry:newAccounts.entrySet()){
                CampaignAccountStatus existingAccount = accountsMap.get(entry.getKey());
                if(existingAccount == null){
                    //this is a new account
                    CampaignAccountStatus newAccount = new CampaignAccountStatus(entry.getKey(), entry.getValue().getMaxSessions());
                    finalMap.put(entry.getKey(), newAccount);
                } else {
                    existingAccount.setTotal(entry.getValue().getMaxSessions());
                    finalMap.put(entry.getKey(), existingAccount);
                }
            }

            //rebuild accounts array and scheduler
            this.accountsMap = finalMap;
            this.accounts = new CampaignAccountStatus[finalMap.size()];
            int i = 0;
            for(CampaignAccountStatus value: finalMap.values()){
                this.accounts[i] = value;
                i++;
            }
            // A new RoundRobin starts at -1, so the next pick is index 0; for three accounts the
            // cap is 2 and picks run 0, 1, 2, 0.
            this.scheduler = new RoundRobin(this.accounts.length - 1); //zero based
        } finally {
            sLock.unlockWrite(stamp);
        }
    }

    /**
     * Represents the status for a smsc account
     */
    private class CampaignAccountStatus {
        private final String accountIdentifier;
        private final CappedLong concurrentSessionsCount;

        public CampaignAccountStatus(String accountIdentifier, int maxNumOfSessions) {
            this.accountIdentifier = accountIdentifier;
            this.concurrentSessionsCount = new CappedLong(maxNumOfSessions);
        }

        public String getIdentifier() {
            // With a cap of 2 the first two calls return the identifier and a third returns null
            // until a release.
            if (this.concurrentSessionsCount.incrementIfLessThanCap()) {
                return this.accountIdentifier;
            } else {
                return null;
            }
        }

        /**
         * Lowering the cap below the current count drops no sessions; new ones are refused until
         * releases bring the count under the cap.
         */
        public void setTotal(int maxNumOfSessions) {
            this.concurrentSessionsCount.setCap(maxNumOfSessions);
        }

        public void release() {
            this.concurrentSessionsCount.decrement();
        }
    }
}
