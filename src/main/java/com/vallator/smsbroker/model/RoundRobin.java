/*
 * Thread-safe counter that cycles through the indexes 0 to cap inclusive, so callers get array
 * positions in turn.
 */
package com.vallator.smsbroker.model;

import java.util.concurrent.locks.StampedLock;

public class RoundRobin {

    private int scheduler;
    private int cap;
    private final StampedLock sLock = new StampedLock();

    /**
     * Starting at -1 makes the first newSequence return 0.
     */
    public RoundRobin(int schedulerCap) {
        this.scheduler = -1;
        this.cap = schedulerCap;
    }

    public RoundRobin(int initialValue, int schedulerCap){
        this.scheduler = initialValue;
        this.cap = schedulerCap;
    }

    /**
     * With a cap of 2, successive calls return 0, 1, 2, 0, 1.
     */
    public int newSequence(){
        long stamp = this.sLock.writeLock();

        try {
            if(this.scheduler >= this.cap) {
                this.scheduler = 0; // wrap around to the first index
                return this.scheduler;
            } else {
                return ++this.scheduler;
            }
        } finally {
            sLock.unlockWrite(stamp);
        }
    }

    /**
     * A position past the new cap restarts at 0, so the next call returns 1 when the cap is above
     * 0. Example: at position 4, setCap(2) resets to 0.
     */
    public void setCap(int schedulerCap){
        long stamp = this.sLock.writeLock();
        try {
            this.cap = schedulerCap;
            if(this.scheduler > this.cap){
                this.scheduler = 0;
            }
        } finally {
            sLock.unlockWrite(stamp);
        }
    }

    /**
     * this is thread safe
     * @return the current scheduler value
     */
    public int getValue(){
        long stamp = this.sLock.readLock();
        try {
            return this.scheduler;
        } finally {
            sLock.unlockRead(stamp);
        }
    }
}
