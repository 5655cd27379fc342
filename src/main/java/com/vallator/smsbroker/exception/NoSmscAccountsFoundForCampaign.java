/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.vallator.smsbroker.exception;

public class NoSmscAccountsFoundForCampaign extends Exception {

    public NoSmscAccountsFoundForCampaign(String message) {
        super(message);
    }
}
