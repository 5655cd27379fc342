/*
 * Loads campaign configurations and SMSC accounts from the database into HashMaps keyed by id,
 * filling each map inside row callbacks. Campaigns are built in two passes. The CAMPAIGN query
 * creates one configuration per row. Each CAMPAIGN_ACCOUNT row is then looked up by CAMPAIGN_ID
 * and its account added to that configuration, so the campaign query must run first. Accounts are
 * read together with their server through an inner join.
 */
package com.vallator.smsbroker.db.dao;

import com.vallator.smsbroker.handler.SmsStatusEventsHandler;
import com.vallator.smsbroker.model.CampaignCapacity;
import com.vallator.smsbroker.model.CampaignConfiguration;
import com.vallator.smsbroker.model.SmscAccount;
import com.vallator.smsbroker.model.SmscAccountWrapper;
import com.vallator.smsbroker.model.SmscServer;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class CampaignSettingsDao extends BaseDao {

    @Autowired
    public CampaignSettingsDao(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate);
    }

    /*
     * campaigns by id, each with its accounts keyed as SmscAccountWrapper keys them (account id-server id);
     * the campaign entity is its sms per second
     */
    public HashMap<String, CampaignConfiguration<Integer>> getCampaignConfigurations(SmsStatusEventsHandler eventsHandler) {
        HashMap<String, CampaignConfiguration<Integer>> campaigns = new HashMap<>();
        // SMS_PER_SEC is read into two of the constructor arguments, and the same events handler
        // is passed for all three handler arguments.
        jdbcTemplate.query("Select ID, QUEUE_NAME, DEQUEUERS_COUNT, PROCESSORS_COUNT, SENDERS_COUNT, MAPPERS_COUNT, " +
                "PROCESSORS_QUEUE_SIZE, SENDERS_QUEUE_SIZE, MAPPERS_QUEUE_SIZE, SMS_PER_SEC From CAMPAIGN", rs -> {
            String id = rs.getString("ID");
            // A repeated ID replaces the earlier configuration, since put overwrites.
            campaigns.put(id, new CampaignConfiguration<>(id, rs.getInt("SMS_PER_SEC"),
                    rs.getInt("DEQUEUERS_COUNT"), rs.getInt("PROCESSORS_COUNT"), rs.getInt("SENDERS_COUNT"),
                    rs.getInt("MAPPERS_COUNT"), rs.getInt("PROCESSORS_QUEUE_SIZE"), rs.getInt("SENDERS_QUEUE_SIZE"),
                    rs.getInt("MAPPERS_QUEUE_SIZE"), rs.getInt("SMS_PER_SEC"), rs.getString("QUEUE_NAME"),
                    eventsHandler, eventsHandler, eventsHandler));
        });
        jdbcTemplate.query("Select CA.CAMPAIGN_ID, CA.ACCOUNT_ID, A.SERVER_ID, CA.MAX_SESSIONS " +
                "From CAMPAIGN_ACCOUNT CA Join SMSC_ACCOUNT A On A.ID = CA.ACCOUNT_ID", rs -> {
            // Every CAMPAIGN_ID here must already be a key from the first query, or get returns
            // null.
            CampaignConfiguration<Integer> campaign = campaigns.get(rs.getString("CAMPAIGN_ID"));
            // Example: ACCOUNT_ID 12 on SERVER_ID 3 is added under key 12-3, with a capacity of
            // that row's MAX_SESSIONS.
            campaign.addSmscAccount(rs.getString("ACCOUNT_ID") + "-" + rs.getString("SERVER_ID"),
                    new CampaignCapacity(rs.getInt("MAX_SESSIONS")));
        });
        return campaigns;
    }

    public HashMap<String, SmscAccountWrapper> getSmscAccounts() {
        HashMap<String, SmscAccountWrapper> accounts = new HashMap<>();
        // The server id is aliased to SERVER_ID so it does not clash with the account's ID column.
        // An account whose server row is missing drops out of the join.
        jdbcTemplate.query("Select A.ID, A.USERNAME, A.PASSWORD, A.CONNECTION_TIMEOUT, A.MAX_SESSIONS, " +
                "S.ID As SERVER_ID, S.IP, S.PORT, S.SYSTEM_TYPE From SMSC_ACCOUNT A Join SMSC_SERVER S On S.ID = A.SERVER_ID", rs -> {
            SmscAccountWrapper account = new SmscAccountWrapper(
                    new SmscAccount(rs.getString("ID"), rs.getString("USERNAME"), rs.getString("PASSWORD")),
                    new SmscServer(rs.getString("SERVER_ID"), rs.getString("IP"), rs.getInt("PORT"), rs.getString("SYSTEM_TYPE")),
                    rs.getLong("CONNECTION_TIMEOUT"), rs.getInt("MAX_SESSIONS"));
            // Two rows with the same wrapper id keep only the last one.
            accounts.put(account.getId(), account);
        });
        return accounts;
    }
}
