package com.vallator.smsbroker.manager;

import com.vallator.smsbroker.cache.PropertiesCache;
import com.vallator.smsbroker.model.Sms;
import com.vallator.smsbroker.task.DeliveryUpdateTask;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * Keeps each campaign's submits within its sms per second (the campaign entity).
 */
@Component
public class DefaultSendingManager extends SendingManager<Integer, Sms> {

    private final HashMap<String, long[]> campaignSeconds = new HashMap<>(); // campaign -> {second, submits in it}

    @Autowired
    public DefaultSendingManager(DeliveryUpdateTask deliveryUpdateTask, PropertiesCache propertiesCache) {
        super(deliveryUpdateTask, propertiesCache);
    }

    @Override
    public void throttle(String campaignIdentifier, Integer smsPerSec) {
        try {
            while (!takeSubmit(campaignIdentifier, smsPerSec)) {
                Thread.sleep(1000 - System.currentTimeMillis() % 1000); // until the next second
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt(); // the sender sees it when it waits for a session
        }
    }

    private synchronized boolean takeSubmit(String campaignIdentifier, int smsPerSec) {
        long second = System.currentTimeMillis() / 1000;
        long[] current = campaignSeconds.computeIfAbsent(campaignIdentifier, key -> new long[2]);
        if (current[0] != second) {
            current[0] = second;
            current[1] = 0;
        }
        if (current[1] < smsPerSec) {
            current[1]++;
            return true;
        }
        return false;
    }
}
