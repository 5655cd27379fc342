/*
 * A long shared between threads. Reads take the StampedLock's read lock and every change takes the
 * write lock, so read-modify-write steps such as increment cannot interleave.
 */
package com.vallator.smsbroker.model;

import java.util.concurrent.locks.StampedLock;

public class SafeLong {
    private long safeValue;
    private final StampedLock sLock;

    public SafeLong(){
        this.safeValue = 0;
        this.sLock = new StampedLock();
    }

    public SafeLong(long safeValue){
        this.safeValue = safeValue;
        this.sLock = new StampedLock();
    }

    public long getSafeValue() {
        long stamp = this.sLock.readLock();
        try {
            return this.safeValue;
        } finally {
            this.sLock.unlockRead(stamp);
        }
    }

    /**
     * Returns the new value: from 5 it stores 6 and returns 6.
     */
    public long increment(){
        long stamp = this.sLock.writeLock();
        try {
            return ++this.safeValue;
        } finally {
            this.sLock.unlockWrite(stamp);
        }
    }

    /**
     * Returns the old value: from 5 it returns 5 and stores 6.
     */
    public long getAndIncrement(){
        long stamp = this.sLock.writeLock();
        try {
            return this.safeValue++;
        } finally {
            this.sLock.unlockWrite(stamp);
        }
    }

    public long decrement(){
        long stamp = this.sLock.writeLock();
        try {
            return --this.safeValue;
        } finally {
            this.sLock.unlockWrite(stamp);
        }
    }

    /**
     * Returns the value just stored.
     */
    public long set(long safeValue){
        long stamp = this.sLock.writeLock();
        try {
            this.safeValue = safeValue;
            return this.safeValue;
        } finally {
            this.sLock.unlockWrite(stamp);
        }
    }
}
