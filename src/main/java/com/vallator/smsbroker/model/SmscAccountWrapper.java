/*
 * Holds one SMSC account paired with one server, together with that pairing's connection timeout
 * and session limit. The id is fixed at construction from the two ids. requiresRefresh compares a
 * newer wrapper for the same pair with this one, and applyNewConfig copies that wrapper's values
 * into this object in place.
 */
package com.vallator.smsbroker.model;

public class SmscAccountWrapper {

    private final String id;
    private SmscAccount account;
    private SmscServer server;
    private Long connectionTimeout;
    private Integer maximumNumberOfSessions;

    public SmscAccountWrapper(SmscAccount account, SmscServer server, Long connectionTimeout, Integer maximumNumberOfSessions) {
        this.account = account;
        this.server = server;
        this.connectionTimeout = connectionTimeout;
        this.maximumNumberOfSessions = maximumNumberOfSessions;
        // Example: account id "a1" and server id "s2" give "a1-s2". applyNewConfig never
        // recomputes it, so after copying in a different account or server the id still names the
        // old pair.
        this.id = account.getId() + "-" + server.getId();
    }

    /**
     * True when the account, the server or the session maximum differs by equals. A change in
     * connectionTimeout alone returns false, although applyNewConfig still copies it.
     */
    public boolean requiresRefresh(SmscAccountWrapper smscAccountWrapper) {
        return !this.account.equals(smscAccountWrapper.getAccount())
                || !this.server.equals(smscAccountWrapper.getServer())
                || !this.maximumNumberOfSessions.equals(smscAccountWrapper.getMaximumNumberOfSessions());
    }

    /**
     * Replaces all four settings with the other wrapper's values, including connectionTimeout. The
     * id is left as it was.
     */
    public void applyNewConfig(SmscAccountWrapper smscAccountWrapper) {
        this.connectionTimeout = smscAccountWrapper.getConnectionTimeout();
        this.maximumNumberOfSessions = smscAccountWrapper.getMaximumNumberOfSessions();
        this.account = smscAccountWrapper.getAccount();
        this.server = smscAccountWrapper.getServer();
    }

    public String getId() {
        return id;
    }

    public SmscAccount getAccount() {
        return account;
    }

    public SmscServer getServer() {
        return server;
    }

    public Long getConnectionTimeout() {
        return connectionTimeout;
    }

    public Integer getMaximumNumberOfSessions() {
        return maximumNumberOfSessions;
    }

}
