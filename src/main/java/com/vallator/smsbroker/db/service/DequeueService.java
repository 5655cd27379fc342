/*
 * Fetches a batch of raw rows from DequeueDao and turns each row into an asynchronous JSON-to-SMS
 * parsing task on a caller-supplied executor. A prototype SmsJsonParser is built once per batch
 * and cloned for each row, so every clone holds its own row while sharing the ObjectMapper and
 * target class. Callers get the futures at once and must call get() on each to obtain the parsed
 * SMS or the parsing failure.
 */
package com.vallator.smsbroker.db.service;

import com.vallator.smsbroker.db.dao.DequeueDao;
import com.vallator.smsbroker.db.task.SmsJsonParser;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.AbstractSms;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DequeueService {

    private final DataSource dataSource;
    private final DequeueDao campaignQueueDao;
    private final ObjectMapper objectMapper;

    @Autowired
    public DequeueService(DequeueDao campaignQueueDao, ObjectMapper objectMapper, DataSource dataSource) {
        this.campaignQueueDao = campaignQueueDao;
        this.objectMapper = objectMapper;
        this.dataSource = dataSource;
    }

    public <S extends AbstractSms> Future<S>[] dequeueSmsBatch(String queueName, int batchSize, long waitTime, ThreadPoolExecutor mappingExecutor, Class<S> typeParameterClass) {
        SmsJsonParser<S> clonableSmsJsonParser = new SmsJsonParser<>(objectMapper, typeParameterClass);

        Object[] smsObjectsBatch = campaignQueueDao.dequeueSmsBatch(queueName, batchSize, waitTime);

        // A null batch from the DAO gives a null result, not an empty array, so callers must check
        // for null before iterating.
        if (smsObjectsBatch != null) {
            Future<S>[] smsFutures = new Future[smsObjectsBatch.length];

            for (int i = 0; i < smsObjectsBatch.length; i++) {
                Object smsStruct = smsObjectsBatch[i];

                SmsJsonParser<S> smsParserTask;

                try {
                    // Object.clone makes a shallow copy, so the row set afterwards on the clone
                    // never touches the prototype.
                    smsParserTask = (SmsJsonParser<S>) clonableSmsJsonParser.clone();
                } catch (CloneNotSupportedException ex) {
                    SBLogger.business.info("SmsJsonParser clone failed... using normal creation");
                    smsParserTask = new SmsJsonParser<>(objectMapper, typeParameterClass);
                }

                smsParserTask.setSmsStruct(smsStruct);
                smsFutures[i] = mappingExecutor.submit(smsParserTask);
            }

            return smsFutures;
        } else {
            return null;
        }
    }
}
