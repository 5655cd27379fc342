/*
 * Passes campaign and SMSC account reads to CampaignSettingsDao unchanged and opens no transaction
 * of its own; CampaignSettingsFacade supplies the transaction around it.
 */
package com.vallator.smsbroker.db.service;

import com.vallator.smsbroker.db.dao.CampaignSettingsDao;
import com.vallator.smsbroker.handler.SmsStatusEventsHandler;
import com.vallator.smsbroker.model.CampaignConfiguration;
import com.vallator.smsbroker.model.SmscAccountWrapper;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CampaignSettingsService {
    private final CampaignSettingsDao campaignSettingsDao;

    @Autowired
    public CampaignSettingsService(CampaignSettingsDao campaignSettingsDao) {
        this.campaignSettingsDao = campaignSettingsDao;
    }

    /**
     * The events handler is only forwarded; the DAO gives it to every campaign configuration it
     * builds.
     */
    public HashMap<String, CampaignConfiguration<Integer>> getCampaignConfigurations(SmsStatusEventsHandler eventsHandler) {
        return campaignSettingsDao.getCampaignConfigurations(eventsHandler);
    }

    public HashMap<String, SmscAccountWrapper> getSmscAccounts() {
        return campaignSettingsDao.getSmscAccounts();
    }
}
