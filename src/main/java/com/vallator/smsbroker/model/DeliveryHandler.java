/*
 * Answers requests an SMSC sends over an SMPP session. Each deliver_sm is wrapped with the account
 * wrapper's identifier and passed to updateDeliveredSms, and every request gets a response. Errors
 * are logged and answered with an unknown-error status rather than thrown. An unexpected channel
 * close also closes the session.
 */
package com.vallator.smsbroker.model;

import com.vallator.smsbroker.executor.UpdateDeliveredSms;
import com.vallator.smsbroker.logger.SBLogger;
import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.impl.DefaultSmppSession;
import com.cloudhopper.smpp.impl.DefaultSmppSessionHandler;
import com.cloudhopper.smpp.pdu.DeliverSm;
import com.cloudhopper.smpp.pdu.PduRequest;
import com.cloudhopper.smpp.pdu.PduResponse;

public class DeliveryHandler<C, S extends AbstractSms> extends DefaultSmppSessionHandler {

    private final UpdateDeliveredSms<C, S> updateDeliveredSms;
    private final SmscAccountWrapper smscAccountWrapper;
    /**
     * Set through setSmppSession after construction. fireChannelUnexpectedlyClosed dereferences
     * it, so it has to be set before the channel can drop.
     */
    private DefaultSmppSession smppSession;

    public DeliveryHandler(UpdateDeliveredSms<C, S> updateDeliveredSms, SmscAccountWrapper smscAccountWrapper) {
        this.updateDeliveredSms = updateDeliveredSms;
        this.smscAccountWrapper = smscAccountWrapper;
    }

    @Override
    public final PduResponse firePduRequestReceived(PduRequest pduRequest){
        SBLogger.ops.info("Received [" + pduRequest.getName() + "] request.");

        PduResponse response;
        try {
            // Other request types are not processed, but they still receive a default response.
            if(pduRequest instanceof DeliverSm){
                updateDeliveredSms.execute(new DeliveredConcatSms((DeliverSm) pduRequest, smscAccountWrapper.getId()));
            }
            response = pduRequest.createResponse();
        } catch(Throwable e){
            SBLogger.exception.error("Error in [" + pduRequest.getName() + "] request.", e);
            response = pduRequest.createResponse();
            response.setResultMessage(e.getMessage());
            response.setCommandStatus(SmppConstants.STATUS_UNKNOWNERR);
        }
        return response;
    }

    @Override
    public void fireChannelUnexpectedlyClosed(){
        SBLogger.exception.error("Channel unexpectedly closed by SMSC.[Closing session internally]");
        this.smppSession.close();
        SBLogger.exception.error("Session closed successfully...");
    }

    public void setSmppSession(DefaultSmppSession smppSession) {
        this.smppSession = smppSession;
    }
}
