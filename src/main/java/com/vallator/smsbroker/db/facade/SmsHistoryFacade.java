/*
 * Exposes SMS history writes to callers: status updates, updates for delivered concatenated parts,
 * and inserts of sent concatenated parts. Each call is forwarded to SmsHistoryService inside the
 * transaction that the class-level @Transactional opens. Checked SQLException and
 * TlvConvertException pass up to the caller, and under Spring's default rules a checked exception
 * does not by itself roll the transaction back.
 */
package com.vallator.smsbroker.db.facade;

import com.vallator.smsbroker.db.service.SmsHistoryService;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.DeliveredConcatSms;
import com.vallator.smsbroker.model.SentConcatSms;
import com.cloudhopper.smpp.tlv.TlvConvertException;

import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sms Related Database Facade
 *
 */
@Component
@Transactional
public class SmsHistoryFacade
{

    private final SmsHistoryService smsHistoryService;

    @Autowired
    public SmsHistoryFacade(SmsHistoryService smsHistoryService)
    {
        this.smsHistoryService = smsHistoryService;
    }

    public <S extends AbstractSms> void updateSmsStatus(ArrayList<S> payload) throws SQLException
    {
        smsHistoryService.updateSmsStatus(payload);
    }

    public void updateConcatSms(ArrayList<DeliveredConcatSms> payload) throws SQLException, TlvConvertException
    {
        smsHistoryService.updateConcatSms(payload);
    }
    
    /**
     * Single-record form of the batch method above; Java picks the overload by the argument's
     * type.
     */
    public void updateConcatSms(DeliveredConcatSms deliveredConcatSms) throws SQLException, TlvConvertException
    {
        smsHistoryService.updateConcatSms(deliveredConcatSms);
    }

    public void insertConcatSms(ArrayList<SentConcatSms> payload) throws SQLException
    {
        smsHistoryService.insertConcatSms(payload);
    }
}
