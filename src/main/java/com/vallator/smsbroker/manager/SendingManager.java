/*
 * Picks an SMPP session for a campaign from the accounts assigned to it, and tracks how each
 * campaign uses them. getSession first calls the subclass's throttle. It then asks the campaign's
 * CampaignAccounts for an account id and borrows a session from that account's TxSessionManager.
 * releaseSession gives the session back to the same account, updates the campaign counters and
 * releases the account in the campaign. syncAccounts rebuilds the account and campaign maps from
 * new configuration, reusing and refreshing existing objects, and swaps them in by reference,
 * while campaignStats is kept across syncs.
 */
package com.vallator.smsbroker.manager;

import com.vallator.smsbroker.cache.PropertiesCache;
import com.vallator.smsbroker.defines.Defines;
import com.vallator.smsbroker.exception.CampaignAccountsEmpty;
import com.vallator.smsbroker.exception.NoSmscAccountsFoundForCampaign;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.CampaignAccounts;
import com.vallator.smsbroker.model.CampaignConfiguration;
import com.vallator.smsbroker.model.CampaignStatistics;
import com.vallator.smsbroker.model.SmscAccountWrapper;
import com.vallator.smsbroker.task.DeliveryUpdateTask;
import com.cloudhopper.smpp.impl.DefaultSmppSession;

import java.util.HashMap;
import java.util.Map;

public abstract class SendingManager<C, S extends AbstractSms> {
    /**
     * Keyed by account id, which is the same id that prefixes every session name.
     */
    protected HashMap<String, TxSessionManager<C, S>> accounts;
    /**
     * Keyed by campaign id; each entry picks accounts for that campaign and has them released
     * again.
     */
    protected HashMap<String, CampaignAccounts> campaignAccounts;
    /**
     * Keyed by campaign id; an entry is created on the campaign's first successful take and is
     * never removed by syncAccounts.
     */
    protected HashMap<String, CampaignStatistics> campaignStats;
    private final DeliveryUpdateTask deliveryUpdateTask;
    private final PropertiesCache propertiesCache;

    public SendingManager(DeliveryUpdateTask deliveryUpdateTask, PropertiesCache propertiesCache) {
        this.deliveryUpdateTask = deliveryUpdateTask;
        this.accounts = new HashMap<>();
        this.campaignAccounts = new HashMap<>();
        this.campaignStats = new HashMap<>();
        this.propertiesCache = propertiesCache;
    }

    /**
     * Loops until it returns a session or throws. A campaign with no entry throws
     * CampaignAccountsEmpty. When the chosen account exists but has no free session, the account
     * is released and the loop retries after 50 ms, with no limit on retries. When the chosen id
     * has no manager, the miss is counted, and the count resets whenever a manager is found.
     */
    public DefaultSmppSession getSession(String campaignIdentifier, C throtteIdentifier) throws NoSmscAccountsFoundForCampaign, CampaignAccountsEmpty, InterruptedException {
        throttle(campaignIdentifier, throtteIdentifier);

        int maxNoAccounts = 0;
        DefaultSmppSession session = null;
        while (true) {
            CampaignAccounts ca = campaignAccounts.get(campaignIdentifier);
            if (ca == null) {
                throw new CampaignAccountsEmpty("Campaign[" + campaignIdentifier + "] has no accounts...");
            }

            String selectedAccount = ca.getAccount();
            TxSessionManager<C, S> tsm = accounts.get(selectedAccount);
            if (tsm != null) {
                maxNoAccounts = 0;
                session = tsm.getSession();
                if (session != null) {
                    CampaignStatistics cs = campaignStats.get(campaignIdentifier);
                    if (cs == null) {
                        cs = new CampaignStatistics(campaignIdentifier);
                        campaignStats.put(campaignIdentifier, cs);
                    }
                    // The concurrent count is decremented again in releaseSession; takes only ever
                    // grows.
                    cs.incrementAndGetConcurrent();
                    cs.incrementAndGetTakes();
                    return session;
                } else {
                    SBLogger.ops.info("Failed to get session from account[" + selectedAccount + "]");
                    // The account is handed back before the retry so that the next pass selects an
                    // account afresh.
                    ca.release(selectedAccount);
                    Thread.sleep(50L);
                }
            } else {
                ca.release(selectedAccount);
                // For example, with 3 accounts the counter goes 0, 1, 2, 3 over three misses in a
                // row, and the fourth miss in a row throws.
                if (maxNoAccounts < ca.getAccountsCount()) {
                    ++maxNoAccounts;
                } else {
                    throw new NoSmscAccountsFoundForCampaign("Campaign[" + campaignIdentifier + "] requested");
                }
            }
        }
    }

    /**
     * Runs before any account is chosen; subclasses decide what throttling means for the campaign
     * and the C identifier.
     */
    abstract public void throttle(String campaignIdentifier, C throtteIdentifier);

    public void releaseSession(String campaignIdentifier, DefaultSmppSession session, Defines.SendingStatus status) {
        SBLogger.ops.info("Releasing session[" + session.getName() + "] for campaign[" + campaignIdentifier + "]");
        // Session names have the form "<accountId>_<sequence>", as built by
        // TxSessionManager.createNewSession, so cutting at the last underscore recovers the id;
        // for example, "acc_1_7" gives "acc_1". A name with no underscore makes substring throw.
        String id = session.getName().substring(0, session.getName().lastIndexOf("_"));
        TxSessionManager<C, S> account = accounts.get(id);
        // If a sync removed the account in the meantime, the session is not returned to any pool.
        if (account != null) {
            account.releaseSession(session, status);
        }

        CampaignStatistics cs = campaignStats.get(campaignIdentifier);
        if (cs != null) {
            cs.decrementAndGetConcurrent();
            if (status == Defines.SendingStatus.Success) {
                cs.incrementAndGetSucess();
            } else {
                cs.incrementAndGetFailed();
            }
        }

        // Mirrors the getAccount call that getSession made for this campaign.
        CampaignAccounts ca = campaignAccounts.get(campaignIdentifier);
        if (ca != null) {
            ca.release(id);
        }
    }

    /**
     * Replaces the account and campaign maps with maps built from the new configuration. Ids
     * present both before and after keep their existing objects, which are refreshed in place, so
     * sessions already handed out still find their manager.
     */
    public void syncAccounts(HashMap<String, CampaignConfiguration<C>> newCampaignConfigs,
                             HashMap<String, SmscAccountWrapper> newAccounts) {
        SBLogger.business.debug("Started Syncing Accounts...");
        HashMap<String, TxSessionManager<C, S>> newAccountsMap = new HashMap<>();
        for (SmscAccountWrapper newConfig : newAccounts.values()) {
            TxSessionManager<C, S> existingAccount = accounts.get(newConfig.getId());
            if (existingAccount == null) {
                SBLogger.business.debug("Creating new Account[" + newConfig.getId() + "]...");
                TxSessionManager<C, S> newAccount = new TxSessionManager<>(newConfig, deliveryUpdateTask, propertiesCache);
                newAccountsMap.put(newConfig.getId(), newAccount);
                SBLogger.business.debug("Created new Account[" + newConfig.getId() + "] " +
                        "with max no. of sessions[" + newConfig.getMaximumNumberOfSessions() + "]");
            } else {
                SBLogger.business.debug("Refreshing Account[" + newConfig.getId() + "]");
                newAccountsMap.put(newConfig.getId(), existingAccount);
                existingAccount.refresh(newConfig);
                SBLogger.business.debug("Refreshed Account[" + newConfig.getId() + "] " +
                        "with max no. of sessions[" + newConfig.getMaximumNumberOfSessions() + "]");
            }
        }
        // The new map is installed before obsolete managers are shut down, so later lookups no
        // longer reach a manager that is being closed.
        HashMap<String, TxSessionManager<C, S>> obsoleteAccounts = accounts;
        this.accounts = newAccountsMap;
        for (Map.Entry<String, TxSessionManager<C, S>> ob : obsoleteAccounts.entrySet()) {
            if (!accounts.containsKey(ob.getKey())) {
                SBLogger.business.debug("Shutting down Account[" + ob.getKey() + "]...");
                ob.getValue().shutdown();
            }
        }

        // Campaigns missing from newCampaignConfigs are dropped here, but their statistics remain
        // in campaignStats.
        HashMap<String, CampaignAccounts> newCampaignAccounts = new HashMap<>();
        for (Map.Entry<String, CampaignConfiguration<C>> entry : newCampaignConfigs.entrySet()) {
            CampaignAccounts existingCampaignAccounts = campaignAccounts.get(entry.getKey());
            if (existingCampaignAccounts == null) {
                SBLogger.business.debug("Assigning Accounts " + entry.getValue().getAccounts() + " for Campaign [" + entry.getKey() + "]...");
                newCampaignAccounts.put(entry.getKey(), new CampaignAccounts(entry.getValue().getAccounts()));
            } else {
                SBLogger.business.debug("Refreshing Accounts " + entry.getValue().getAccounts() + " for Campaign [" + entry.getKey() + "]...");
                existingCampaignAccounts.refresh(entry.getValue().getAccounts());
                newCampaignAccounts.put(entry.getKey(), existingCampaignAccounts);
            }
        }
        this.campaignAccounts = newCampaignAccounts;
    }

    /**
     * The managers are shut down but the maps are left unchanged, so hasAccount still reports
     * these accounts.
     */
    public void shutdown() {
        SBLogger.ops.info("Shutting down SendingManager...");
        for (String accountKey : accounts.keySet()) {
            SBLogger.ops.info("Shutting down SessionManager For account[" + accountKey + "] ");
            accounts.get(accountKey).shutdown();
        }
        SBLogger.ops.info("SendingManager shutdown complete");
    }

    public boolean hasAccount(String accountId) {
        return accounts.containsKey(accountId);
    }
}
