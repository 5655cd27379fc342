/*
 * Runs a cloudhopper SMPP server whose session handler records and answers each submit_sm. Any
 * other request gets its default response. Receipts are sent from a single scheduler thread.
 */
package com.vallator.standin;

import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.SmppServerConfiguration;
import com.cloudhopper.smpp.SmppServerHandler;
import com.cloudhopper.smpp.SmppServerSession;
import com.cloudhopper.smpp.SmppSessionConfiguration;
import com.cloudhopper.smpp.impl.DefaultSmppServer;
import com.cloudhopper.smpp.impl.DefaultSmppSessionHandler;
import com.cloudhopper.smpp.pdu.BaseBind;
import com.cloudhopper.smpp.pdu.BaseBindResp;
import com.cloudhopper.smpp.pdu.DeliverSm;
import com.cloudhopper.smpp.pdu.PduRequest;
import com.cloudhopper.smpp.pdu.PduResponse;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.pdu.SubmitSmResp;
import com.cloudhopper.smpp.tlv.Tlv;
import com.cloudhopper.smpp.type.SmppChannelException;
import com.cloudhopper.smpp.type.SmppProcessingException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for an SMSC: an SMPP server on 127.0.0.1 that accepts binds with one system id and password,
 * answers each submit_sm with a new message id (ESME_RINVDSTADR when the destination is not a number) and,
 * when registered delivery is asked, sends a deliver_sm receipt from the destination number carrying
 * receipted_message_id (TLV 0x001E).
 * Usage: SmscStandin [port (2775)] [system id (broker)] [password (broker)]
 */
public class SmscStandin implements SmppServerHandler {
    private final String systemId;
    private final String password;
    private final DefaultSmppServer server;
    private final ScheduledExecutorService receipts = Executors.newSingleThreadScheduledExecutor();
    private final AtomicLong messageIds = new AtomicLong(System.currentTimeMillis()); // unique across restarts
    private final List<SubmitSm> received = new CopyOnWriteArrayList<>();

    public SmscStandin(int port, String systemId, String password) {
        this.systemId = systemId;
        this.password = password;
        SmppServerConfiguration configuration = new SmppServerConfiguration();
        configuration.setHost("127.0.0.1");
        configuration.setPort(port);
        configuration.setSystemId("standin-smsc");
        configuration.setNonBlockingSocketsEnabled(true);
        server = new DefaultSmppServer(configuration, this, Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws Exception {
        SmscStandin smsc = new SmscStandin(args.length > 0 ? Integer.parseInt(args[0]) : 2775,
                args.length > 1 ? args[1] : "broker", args.length > 2 ? args[2] : "broker");
        smsc.start();
        System.out.println("SMSC stand-in listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "2775"));
        Thread.currentThread().join();
    }

    public void start() throws SmppChannelException {
        server.start();
    }

    public void stop() {
        server.destroy();
        receipts.shutdownNow();
    }

    /** the sessions connected now */
    public int getConnectionSize() {
        return server.getConnectionSize();
    }

    /** the submit_sm pdus received so far, in order */
    public List<SubmitSm> getReceived() {
        return received;
    }

    @Override
    public void sessionBindRequested(Long sessionId, SmppSessionConfiguration sessionConfiguration, BaseBind bindRequest) throws SmppProcessingException {
        if (!systemId.equals(bindRequest.getSystemId())) {
            throw new SmppProcessingException(SmppConstants.STATUS_INVSYSID);
        }
        if (!password.equals(bindRequest.getPassword())) {
            throw new SmppProcessingException(SmppConstants.STATUS_INVPASWD);
        }
    }

    @Override
    public void sessionCreated(Long sessionId, SmppServerSession session, BaseBindResp preparedBindResponse) {
        session.serverReady(new DefaultSmppSessionHandler() {
            @Override
            public PduResponse firePduRequestReceived(PduRequest request) {
                if (request instanceof SubmitSm) {
                    return submitted(session, (SubmitSm) request);
                }
                return request.createResponse();
            }
        });
    }

    @Override
    public void sessionDestroyed(Long sessionId, SmppServerSession session) {
        session.destroy();
    }

    private SubmitSmResp submitted(SmppServerSession session, SubmitSm submit) {
        received.add(submit);
        SubmitSmResp response = submit.createResponse();
        String destination = submit.getDestAddress().getAddress();
        if (destination == null || !destination.matches("\\d+")) {
            response.setCommandStatus(SmppConstants.STATUS_INVDSTADR);
            return response;
        }
        String messageId = String.valueOf(messageIds.incrementAndGet());
        response.setMessageId(messageId);
        if ((submit.getRegisteredDelivery() & 0x01) != 0) {
            // a handset confirms some time after the submit was answered
            receipts.schedule(() -> sendReceipt(session, submit, messageId), 500, TimeUnit.MILLISECONDS);
        }
        return response;
    }

    private void sendReceipt(SmppServerSession session, SubmitSm submit, String messageId) {
        try {
            DeliverSm receipt = new DeliverSm();
            receipt.setSourceAddress(submit.getDestAddress());
            receipt.setDestAddress(submit.getSourceAddress());
            receipt.setEsmClass(SmppConstants.ESM_CLASS_MT_SMSC_DELIVERY_RECEIPT);
            // Every receipt reports stat:DELIVRD err:000, with sub and dlvrd fixed at 001,
            // whatever the submit contained. A real SMSC reports the message's actual outcome.
            receipt.setShortMessage(("id:" + messageId + " sub:001 dlvrd:001 stat:DELIVRD err:000 text:").getBytes(StandardCharsets.ISO_8859_1));
            byte[] id = (messageId + "\0").getBytes(StandardCharsets.ISO_8859_1);
            receipt.setOptionalParameter(new Tlv(SmppConstants.TAG_RECEIPTED_MSG_ID, id, "receipted_message_id"));
            session.sendRequestPdu(receipt, 10000, false);
        } catch (Exception ex) {
            System.err.println("SMSC stand-in: receipt for " + messageId + " not sent: " + ex);
        }
    }
}
