package com.vallator.smsbroker.model;

/**
 * An optional parameter the sms asks to be set on its submit_sm pdus.
 */
public class TLV {
    private short tag;
    private byte[] value;
    private String name;

    public short getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
