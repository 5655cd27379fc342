/*
 * A HashMap whose putIfAbsent and get are guarded by one StampedLock. Both take the exclusive
 * write lock, so calls run one at a time.
 */
package com.vallator.smsbroker.model;

import java.util.HashMap;
import java.util.concurrent.locks.StampedLock;

public class LockedHashMap<K, V> {
    private final StampedLock sLock = new StampedLock();
    private final HashMap<K, V> map = new HashMap<>();

    /**
     * Returns the value already mapped to key, or null when value was inserted.
     */
    public V putIfAbsent(K key, V value){
        long stamp = sLock.writeLock();
        try {
            return map.putIfAbsent(key, value);
        } finally {
            sLock.unlockWrite(stamp);
        }
    }

    public V get(K key){
        long stamp = sLock.writeLock();
        try {
            return map.get(key);
        } finally {
            sLock.unlockWrite(stamp);
        }
    }
}
