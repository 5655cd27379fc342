/*
 * Checked exception that carries only a message, with no cause.
 */
package com.vallator.smsbroker.exception;

public class CampaignAccountsEmpty extends Exception {

    public CampaignAccountsEmpty(String message) {
        super(message);
    }
}
