/*
 * Immutable record of one submitted part of a possibly multipart SMS. It holds the submit_sm PDU
 * and the response received for it, the session and campaign it went through, its position among
 * the parts, a message identifier and the total number of parts.
 */
package com.vallator.smsbroker.model;

import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.pdu.SubmitSmResp;

public class SentConcatSms{

    private final SubmitSm submit;
    private final SubmitSmResp submitResp;
    private final String sessionIdentifier;
    private final String campaignIdentifier;
    private final int concatSeq;
    private final String msgId;
    /**
     * Package-private, so classes in this package can read it directly as well as through
     * getNumberOfConcats.
     */
    final Integer numberOfConcats;

    public SentConcatSms(SubmitSm submit, SubmitSmResp submitResp, String sessionIdentifier, String campaignIdentifier, int concatSeq, String msgId, Integer numberOfConcats) {
        this.submit = submit;
        this.submitResp = submitResp;
        this.sessionIdentifier = sessionIdentifier;
        this.campaignIdentifier = campaignIdentifier;
        this.concatSeq = concatSeq;
        this.msgId = msgId;
        this.numberOfConcats = numberOfConcats;
    }

    public Integer getNumberOfConcats() {
        return numberOfConcats;
    }

    public SubmitSm getSubmit() {
        return submit;
    }

    public SubmitSmResp getSubmitResp() {
        return submitResp;
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public String getCampaignIdentifier() {
        return campaignIdentifier;
    }

    public int getConcatSeq() {
        return concatSeq;
    }

    public String getMsgId() {
        return msgId;
    }
}
