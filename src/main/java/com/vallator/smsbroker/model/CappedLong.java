package com.vallator.smsbroker.model;

import java.util.concurrent.locks.StampedLock;

/**
 * This long datatyped value is thread safe through the use of its own StampedLock
 */
public class CappedLong {

    /**
     * value, cap and every change to them are guarded by this lock. A cap of 0 refuses every
     * increment.
     */
    private final StampedLock sLock;
    private long value;
    private long cap;

    public CappedLong(long cap){
        sLock = new StampedLock();
        this.value = 0;
        this.cap = cap;
    }

    public CappedLong(long initialValue, long cap){
        sLock = new StampedLock();
        this.value = initialValue;
        this.cap = cap;
    }

    /**
     * If the current value, if incremented by one, does not exceed the cap, increment the value.
     * This is thread safe.
     *
     * @return    whether the value was incremented or not
     */
    public boolean incrementIfLessThanCap(){
        long stamp = sLock.writeLock();
        try {
            // With cap 2 the value goes 0 to 1 to 2, and the third call returns false.
            if (this.value + 1 > this.cap){
                return false;
            } else {
                value = value + 1;
                return true;
            }
        } finally {
            sLock.unlockWrite(stamp);
        }
    }

    /**
     * This is thread safe.
     */
    public void decrement() {
        // There is no lower bound. A decrement without a matching increment drops the value below
        // zero and lets extra increments succeed.
        long stamp = sLock.writeLock();
        try {
            value = value - 1;
        } finally {
            sLock.unlockWrite(stamp);
        }
    }

    /**
     * This is thread safe.
     *
     * @return    the internal value
     */
    public long get(){
        long stamp = sLock.readLock();
        try {
            return value;
        } finally {
            sLock.unlockRead(stamp);
        }
    }

    /**
     * value is not adjusted. If it is already above the new cap, increments fail until it drops
     * below the cap.
     */
    public void setCap(long cap){
        long stamp = sLock.writeLock();
        try {
            this.cap = cap;
        } finally {
            sLock.unlockWrite(stamp);
        }
    }
}
