/*
 * The constructor starts `threads` worker loops at once. Each loop polls the bounded queue, builds
 * a batch from the first receipt plus whatever can be drained without waiting, and passes the
 * batch to the DeliveryUpdateTask. Producers call execute, which blocks while the queue is full.
 * shutdown only clears the running flag, and awaitTermination then waits until every worker has
 * emptied the queue and left its loop.
 */
package com.vallator.smsbroker.executor;

import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.DeliveredConcatSms;
import com.vallator.smsbroker.task.DeliveryUpdateTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/*
 * Collects an account's delivery receipts and hands them to the DeliveryUpdateTask in batches
 * of at most batchSize: whatever has arrived is handed on at once, and shutdown flushes the rest.
 */
public class UpdateDeliveredSms<C, S extends AbstractSms> {

    private final LinkedBlockingQueue<DeliveredConcatSms> pendingReceipts;
    private final ExecutorService updaters;
    /**
     * Volatile so that the workers see shutdown() without locking.
     */
    private volatile boolean running = true;

    public UpdateDeliveredSms(int batchSize, int threads, int queueCapacity, ThreadFactory threadFactory, DeliveryUpdateTask deliveryUpdateTask) {
        this.pendingReceipts = new LinkedBlockingQueue<>(queueCapacity);
        this.updaters = Executors.newFixedThreadPool(threads, threadFactory);
        for (int i = 0; i < threads; i++) {
            updaters.execute(() -> {
                // Rechecked after each poll, including a 100 ms poll that timed out, so an idle
                // worker notices shutdown within about that long.
                while (running || !pendingReceipts.isEmpty()) {
                    try {
                        DeliveredConcatSms first = pendingReceipts.poll(100, TimeUnit.MILLISECONDS);
                        if (first != null) {
                            ArrayList<DeliveredConcatSms> batch = new ArrayList<>();
                            batch.add(first);
                            // Example: with batchSize 50 and 120 receipts waiting, one is polled
                            // and 49 drained, giving a batch of 50. With batchSize 1, nothing is
                            // drained.
                            pendingReceipts.drainTo(batch, batchSize - 1);
                            deliveryUpdateTask.updateDeliveredSms(batch);
                        }
                    } catch (InterruptedException ex) {
                        // An interrupt ends only this worker; any receipts still queued are left
                        // to the other workers.
                        SBLogger.logOpsException("Interrupted while waiting for delivery receipts", ex);
                        return;
                    }
                }
            });
        }
        updaters.shutdown(); // the updaters run until shutdown() and an empty queue
    }

    public void execute(DeliveredConcatSms deliveredConcatSms) throws InterruptedException {
        // Blocks the caller while queueCapacity receipts are already waiting, which slows the
        // receipt source to the workers' pace.
        pendingReceipts.put(deliveredConcatSms);
    }

    public void shutdown() {
        running = false;
    }

    public void awaitTermination() throws InterruptedException {
        // Returns only after every worker has left its loop, so shutdown() must be called first or
        // this waits indefinitely.
        updaters.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }
}
