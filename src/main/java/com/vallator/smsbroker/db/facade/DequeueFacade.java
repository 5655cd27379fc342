/*
 * Passes batch dequeue requests straight to DequeueService, with the class-level @Transactional
 * opening a Spring transaction around each call; the JSON parsing that follows runs as tasks on
 * the caller's executor threads rather than in the calling thread.
 */
package com.vallator.smsbroker.db.facade;

import com.vallator.smsbroker.db.service.DequeueService;
import com.vallator.smsbroker.model.AbstractSms;

import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Facade class to abstract the interfacing to Campaign Queue Management modules
 *
 */
@Component
@Transactional
public class DequeueFacade
{

    private final DequeueService campaignQueueService;

    @Autowired
    public DequeueFacade(DequeueService campaignQueueService)
    {
        this.campaignQueueService = campaignQueueService;
    }

    /**
     * Returns the service's result unchanged: one future per dequeued row, or null when no batch
     * came back.
     */
    public <T extends AbstractSms> Future<T>[] dequeueSmsBatch(String queueName, int batchSize, long waitTime, ThreadPoolExecutor mappingExecutor, Class<T> tClass)
    {
        return campaignQueueService.dequeueSmsBatch(queueName, batchSize, waitTime, mappingExecutor, tClass);
    }
}
