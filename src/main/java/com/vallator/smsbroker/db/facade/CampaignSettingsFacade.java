/*
 * Transactional entry point for reading campaign configurations and SMSC accounts. Both methods
 * hand straight through to CampaignSettingsService, which delegates to CampaignSettingsDao.
 * Because of the class-level @Transactional, a call made through the Spring proxy runs its queries
 * in one transaction. The two queries of getCampaignConfigurations therefore share that
 * transaction.
 */
package com.vallator.smsbroker.db.facade;

import com.vallator.smsbroker.db.service.CampaignSettingsService;
import com.vallator.smsbroker.handler.SmsStatusEventsHandler;
import com.vallator.smsbroker.model.CampaignConfiguration;
import com.vallator.smsbroker.model.SmscAccountWrapper;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Campaigns and Smsc accounts Database Facade
 *
 */
@Component
@Transactional
public class CampaignSettingsFacade
{

    private final CampaignSettingsService campaignSettingsService;

    @Autowired
    public CampaignSettingsFacade(CampaignSettingsService campaignSettingsService)
    {
        this.campaignSettingsService = campaignSettingsService;
    }

    public HashMap<String, CampaignConfiguration<Integer>> getCampaignConfigurations(SmsStatusEventsHandler eventsHandler)
    {
        return campaignSettingsService.getCampaignConfigurations(eventsHandler);
    }

    public HashMap<String, SmscAccountWrapper> getSmscAccounts()
    {
        return campaignSettingsService.getSmscAccounts();
    }
}
