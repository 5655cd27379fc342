/*
 * Blocks the submitting thread on rejection, offering the task to the pool's queue again each
 * second until accepted; an interrupt becomes a RuntimeException.
 */
package com.vallator.smsbroker.utils;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class BackPressureWithDelayPolicy implements RejectedExecutionHandler{
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        try {
            while(!executor.getQueue().offer(r)) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
