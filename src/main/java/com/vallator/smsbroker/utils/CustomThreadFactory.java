/*
 * Names threads owner-role-n, numbering from 0 in each factory. For example, owner c1 and role
 * sender give c1-sender-0, then c1-sender-1.
 */
package com.vallator.smsbroker.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final AtomicInteger threadNumber = new AtomicInteger(0);

    public CustomThreadFactory(String owner, String role) {
        this.namePrefix = owner + "-" + role + "-";
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement keeps the numbers unique when threads are created concurrently.
        return new Thread(r, namePrefix + threadNumber.getAndIncrement());
    }
}
