/*
 * Value object for one SMSC login. equals and hashCode both use id, username and password. Two
 * accounts with the same id but different passwords are therefore unequal and normally hash
 * differently, which matters wherever accounts are compared or used as keys.
 */
package com.vallator.smsbroker.model;

import java.util.Objects;

public class SmscAccount {

    private final String id;
    private final String username;
    private final String password;

    public SmscAccount(String id, String username, String password) {
        this.id = id;
        this.username = username;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int hashCode() {
        // Example: with all three fields null, the hash is 7·53 = 371, then 19663, then 1042139.
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.id);
        hash = 53 * hash + Objects.hashCode(this.username);
        hash = 53 * hash + Objects.hashCode(this.password);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // getClass rather than instanceof, so an instance of a subclass is never equal to a plain
        // SmscAccount.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SmscAccount other = (SmscAccount) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        if (!Objects.equals(this.username, other.username)) {
            return false;
        }
        if (!Objects.equals(this.password, other.password)) {
            return false;
        }
        return true;
    }
}
