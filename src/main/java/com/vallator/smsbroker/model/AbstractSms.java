/*
 * Mutable data holder for one sms, covering its identity, campaign, text, addressing, delivery
 * options and optional TLVs. Every field has a getter. Only status, description, maximum
 * concatenation and concatenation count have setters, and the class declares no constructor.
 */
package com.vallator.smsbroker.model;

import java.util.List;

/**
 * The sms as it is read from and written back to the campaign queue (JSON).
 */
public abstract class AbstractSms {
    private String msgId;
    /**
     * int fields such as this one default to 0 when never set.
     */
    private int campaignId;
    private int status;
    private String description;
    private String smsText;
    private String smsLanguage;
    private Integer maxNumberOfConcatenation; // null: the default
    private int concatenationsCount;
    private int originatorType;
    private String senderName;
    private String receiver;
    /**
     * Boxed, unlike replaceIfPresent, so it can be null. Unboxing the getter's result in that case
     * throws NullPointerException.
     */
    private Boolean requiresDeliveryReceipt;
    private boolean replaceIfPresent;
    private String validityPeriod; // null: the default
    /**
     * May be null. The getter returns this same list, not a copy, so changes made through it
     * change this sms.
     */
    private List<TLV> optionalParameters;

    public String getMsgId() {
        return msgId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSmsText() {
        return smsText;
    }

    public String getSmsLanguage() {
        return smsLanguage;
    }

    public Integer getMaxNumberOfConcatenation() {
        return maxNumberOfConcatenation;
    }

    public void setMaxNumberOfConcatenation(Integer maxNumberOfConcatenation) {
        this.maxNumberOfConcatenation = maxNumberOfConcatenation;
    }

    public int getConcatenationsCount() {
        return concatenationsCount;
    }

    public void setConcatenationsCount(int concatenationsCount) {
        this.concatenationsCount = concatenationsCount;
    }

    public int getOriginatorType() {
        return originatorType;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getReceiver() {
        return receiver;
    }

    public Boolean getRequiresDeliveryReceipt() {
        return requiresDeliveryReceipt;
    }

    /**
     * A boolean getter named getX rather than isX; Jackson still maps it to the property
     * replaceIfPresent.
     */
    public boolean getReplaceIfPresent() {
        return replaceIfPresent;
    }

    public String getValidityPeriod() {
        return validityPeriod;
    }

    public List<TLV> getOptionalParameters() {
        return optionalParameters;
    }
}
