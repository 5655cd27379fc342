/*
 * Implements the three UpdateTask writes on top of SmsHistoryFacade. Each write catches any
 * exception and logs it to the business and exception logs instead of propagating it. A failed
 * batch is not retried here, and the caller carries on.
 */
package com.vallator.smsbroker.task;

import com.vallator.smsbroker.db.facade.SmsHistoryFacade;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.DeliveredConcatSms;
import com.vallator.smsbroker.model.SentConcatSms;
import com.vallator.smsbroker.model.SmsEntityWrapper;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
 * Writes statuses, sent parts and delivery receipts to the sms history tables.
 */
@Component
public class SmsHistoryUpdateTask<C, S extends AbstractSms> extends UpdateTask<C, S> {

    private final SmsHistoryFacade smsHistoryFacade;

    @Autowired
    public SmsHistoryUpdateTask(SmsHistoryFacade smsHistoryFacade) {
        this.smsHistoryFacade = smsHistoryFacade;
    }

    /**
     * The whole batch goes to the facade in one call, so a failure is logged once for all of its
     * sms.
     */
    @Override
    public void updateBatch(ArrayList<SmsEntityWrapper<C, S>> smsList) {
        // Unwraps each entry to its sms and drops the entity, keeping the original order.
        ArrayList<S> payload = new ArrayList<>();
        for (SmsEntityWrapper<C, S> smsEntity : smsList) {
            payload.add(smsEntity.sms);
        }
        try {
            smsHistoryFacade.updateSmsStatus(payload);
        } catch (Exception ex) {
            // Logs the size of the whole payload; which sms, if any, were updated before the
            // failure is not reported.
            SBLogger.logBusinessException("Failed to update the status of " + payload.size() + " sms", ex);
        }
    }

    @Override
    public void updateConcatBatch(ArrayList<SentConcatSms> campaignSentConcatSmsList) {
        try {
            smsHistoryFacade.insertConcatSms(campaignSentConcatSmsList);
        } catch (Exception ex) {
            // The count is of the whole list, whether or not part of the insert succeeded.
            SBLogger.logBusinessException("Failed to record " + campaignSentConcatSmsList.size() + " sent parts", ex);
        }
    }

    @Override
    public void updateDeliveredSms(ArrayList<DeliveredConcatSms> campaignUpdatedSmsList) {
        try {
            for (DeliveredConcatSms deliveredConcatSms : campaignUpdatedSmsList) {
                smsHistoryFacade.updateConcatSms(deliveredConcatSms);
            }
            smsHistoryFacade.updateConcatSms(campaignUpdatedSmsList);
        } catch (Exception ex) {
            // An exception from any call stops the rest of the batch, and the log counts the whole
            // batch, not just the part left.
            SBLogger.logBusinessException("Failed to record " + campaignUpdatedSmsList.size() + " delivery receipts", ex);
        }
    }
}
