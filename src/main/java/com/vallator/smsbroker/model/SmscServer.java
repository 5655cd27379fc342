/*
 * Describes one SMSC endpoint by id, ip, port and system type, all fixed at construction. equals
 * and hashCode both use exactly these four fields, so two instances built from the same values
 * compare and hash alike.
 */
package com.vallator.smsbroker.model;

import java.util.Objects;

public class SmscServer {

    private final String id;
    private final String ip;
    private final Integer port;
    private final String systemType;

    public SmscServer(String id, String ip, Integer port, String systemType) {
        this.id = id;
        this.ip = ip;
        this.port = port;
        this.systemType = systemType;
    }

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    public String getSystemType() {
        return systemType;
    }

    @Override
    public int hashCode() {
        // Starts at 5 and folds each field in with a multiplier of 53, over the same fields equals
        // checks, so equal servers get equal hashes. Objects.hashCode yields 0 for a null field.
        int hash = 5;
        hash = 53 * hash + Objects.hashCode(this.id);
        hash = 53 * hash + Objects.hashCode(this.ip);
        hash = 53 * hash + Objects.hashCode(this.port);
        hash = 53 * hash + Objects.hashCode(this.systemType);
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
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals a plain SmscServer.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SmscServer other = (SmscServer) obj;
        // Objects.equals counts two null fields as equal and never throws on null.
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        if (!Objects.equals(this.ip, other.ip)) {
            return false;
        }
        if (!Objects.equals(this.systemType, other.systemType)) {
            return false;
        }
        if (!Objects.equals(this.port, other.port)) {
            return false;
        }
        return true;
    }

}
