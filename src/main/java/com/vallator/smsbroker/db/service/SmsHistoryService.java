/*
 * Forwards each SMS history operation to SmsHistoryDao one-to-one and adds no logic of its own. It
 * has no @Transactional itself, so when called through SmsHistoryFacade the transaction comes from
 * there. The two updateConcatSms overloads take either a list of delivered parts or a single part,
 * and DAO exceptions propagate unchanged.
 */
package com.vallator.smsbroker.db.service;

import com.vallator.smsbroker.db.dao.SmsHistoryDao;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.DeliveredConcatSms;
import com.vallator.smsbroker.model.SentConcatSms;
import com.cloudhopper.smpp.tlv.TlvConvertException;

import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmsHistoryService {
    private final SmsHistoryDao smsHistoryDao;

    @Autowired
    public SmsHistoryService(SmsHistoryDao smsHistoryDao) {
        this.smsHistoryDao = smsHistoryDao;
    }

    /**
     * Generic over AbstractSms subtypes, so one method serves lists of any SMS model.
     */
    public <S extends AbstractSms> void updateSmsStatus(ArrayList<S> payload) throws SQLException {
        smsHistoryDao.updateSmsStatus(payload);
    }

    public void updateConcatSms(ArrayList<DeliveredConcatSms> payload) throws SQLException, TlvConvertException {
        smsHistoryDao.updateConcatSms(payload);
    }
    
    public void updateConcatSms(DeliveredConcatSms deliveredConcatSms) throws SQLException, TlvConvertException {
        smsHistoryDao.updateConcatSms(deliveredConcatSms);
    }

    public void insertConcatSms(ArrayList<SentConcatSms> payload) throws SQLException {
        smsHistoryDao.insertConcatSms(payload);
    }
}
