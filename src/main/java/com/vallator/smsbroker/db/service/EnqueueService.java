/*
 * Turns an sms into JSON with the injected ObjectMapper and passes it, with the queue name, to
 * EnqueueDao.
 */
package com.vallator.smsbroker.db.service;

import com.vallator.smsbroker.db.dao.EnqueueDao;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.AbstractSms;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EnqueueService {

    private final EnqueueDao enqueueDao;
    private final ObjectMapper objectMapper;

    @Autowired
    public EnqueueService(EnqueueDao enqueueDao, ObjectMapper objectMapper) {
        this.enqueueDao = enqueueDao;
        this.objectMapper = objectMapper;
    }

    public void enqueueSms(AbstractSms sms, String queueName) {
        try {
            // JSON is written before the database call, so an sms that cannot be serialised never
            // reaches the queue. The failure is logged, not rethrown, so the caller carries on as
            // if the sms had been enqueued.
            enqueueDao.enqueueSms(queueName, objectMapper.writeValueAsString(sms));
        } catch (JsonProcessingException ex) {
            SBLogger.logBusinessException("Failed to write sms[" + sms.getMsgId() + "] as JSON", ex);
        }
    }
}
