package com.vallator.smsbroker.model;

/**
 * The sms type the broker binds its campaigns to.
 */
public class Sms extends AbstractSms {
}
