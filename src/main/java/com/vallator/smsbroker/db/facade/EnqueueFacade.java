/*
 * Puts sms back on a campaign queue through EnqueueService, either one at a time or as a list.
 */
package com.vallator.smsbroker.db.facade;

import com.vallator.smsbroker.db.service.EnqueueService;
import com.vallator.smsbroker.model.AbstractSms;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Facade class to put sms back on their campaign queue
 *
 */
@Component
@Transactional
public class EnqueueFacade<S extends AbstractSms>
{

    private final EnqueueService enqueueService;

    @Autowired
    public EnqueueFacade(EnqueueService enqueueService)
    {
        this.enqueueService = enqueueService;
    }

    /**
     * The whole loop runs in one transaction. An sms that fails JSON conversion is only logged, so
     * the others are still enqueued. A runtime exception from the database ends the loop.
     */
    public void reEnqueueSmsBatch(ArrayList<S> smsBatch, String queueName)
    {
        for (S sms : smsBatch) {
            enqueueService.enqueueSms(sms, queueName);
        }
    }

    public void reEnqueueSingleSms(S sms, String queueName)
    {
        enqueueService.enqueueSms(sms, queueName);
    }
}
