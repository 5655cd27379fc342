/*
 * A boolean shared between threads. get reads it under the StampedLock's read lock and set writes
 * it under the write lock, so a get sees the value of the last completed set.
 */
package com.vallator.smsbroker.model;

import java.util.concurrent.locks.StampedLock;

public class SafeBoolean {
    private boolean safeValue;
    private final StampedLock sLock;

    public SafeBoolean(boolean initialValue) {
        this.safeValue = initialValue;
        this.sLock = new StampedLock();
    }

    public void set(boolean value) {
        long stamp = this.sLock.writeLock();
        try {
            this.safeValue = value;
        } finally {
            this.sLock.unlockWrite(stamp);
        }
    }

    public boolean get() {
        long stamp = this.sLock.readLock();
        try {
            return this.safeValue;
        } finally {
            this.sLock.unlockRead(stamp);
        }
    }
}
