package com.vallator.smsbroker.task;

import com.vallator.smsbroker.model.DeliveredConcatSms;

import java.util.ArrayList;

/**
 * Implementations get a whole batch of delivered concatenated SMS in each call.
 */
public interface DeliveryUpdateTask {

    /**
     * @param batch a {@link java.util.ArrayList} object.
     */
    public void updateDeliveredSms(ArrayList<DeliveredConcatSms> batch);

}
