/*
 * When a ThreadPoolExecutor rejects a task, blocks the submitting thread until the pool's queue
 * has room.
 */
package com.vallator.smsbroker.utils;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class BackPressurePolicy implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        try {
            executor.getQueue().put(r);
        } catch (InterruptedException ex) {
            // An interrupt while waiting is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }
}
