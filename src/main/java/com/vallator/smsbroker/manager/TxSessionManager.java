/*
 * Keeps a bounded pool of bound SMPP transceiver sessions for one SMSC account, handing them out
 * and taking them back. getSession reuses an idle session from the queue, replaces one that is no
 * longer bound, or binds a new one while fewer than the maximum are in use. releaseSession puts a
 * session back, or dismisses it if it was bound before the last shutdown. getSession, shutdown and
 * refresh hold the write lock and releaseSession only the read lock, so releases may run together
 * but never alongside a take or a restart. Each session's DeliveryHandler feeds the shared
 * UpdateDeliveredSms, which shutdown stops and waits for before start builds a new one.
 */
package com.vallator.smsbroker.manager;

import com.vallator.smsbroker.cache.PropertiesCache;
import com.vallator.smsbroker.defines.Defines;
import com.vallator.smsbroker.executor.UpdateDeliveredSms;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.DeliveryHandler;
import com.vallator.smsbroker.model.SafeLong;
import com.vallator.smsbroker.model.SessionStatistics;
import com.vallator.smsbroker.model.SmscAccountWrapper;
import com.vallator.smsbroker.task.DeliveryUpdateTask;
import com.vallator.smsbroker.utils.CustomThreadFactory;
import com.cloudhopper.smpp.SmppBindType;
import com.cloudhopper.smpp.SmppSessionConfiguration;
import com.cloudhopper.smpp.impl.DefaultSmppClient;
import com.cloudhopper.smpp.impl.DefaultSmppSession;
import com.cloudhopper.smpp.type.SmppChannelException;
import com.cloudhopper.smpp.type.SmppTimeoutException;
import com.cloudhopper.smpp.type.UnrecoverablePduException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.ThreadContext;

public final class TxSessionManager<C, S extends AbstractSms> {

    private final SmscAccountWrapper accountWrapper;
    /**
     * Holds only idle sessions; its capacity equals the maximum number of sessions, and start
     * replaces it.
     */
    private ArrayBlockingQueue<DefaultSmppSession> sessions;
    /**
     * Counters per session name. Entries are added with putIfAbsent and never removed, so a name
     * reused after a restart keeps its earlier counts.
     */
    private final ConcurrentHashMap<String, SessionStatistics> sessionStatistics;
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final DeliveryUpdateTask deliveryUpdateTask;
    private UpdateDeliveredSms<C, S> updateDeliveredSms;
    private final PropertiesCache propertiesCache;
    private DefaultSmppClient smppClient;

    /**
     * Counts sessions handed out and not yet released; idle sessions in the queue are not
     * included.
     */
    private final SafeLong currentlyUsedSessions;
    private final SafeLong sessionSequenceCounter;
    /**
     * Starts at construction time. Any session whose bound time is earlier is dismissed on release
     * instead of being pooled.
     */
    private final SafeLong lastShutdownTime;

    public TxSessionManager(SmscAccountWrapper accountConfiguration, DeliveryUpdateTask deliveryUpdateTask, PropertiesCache propertiesCache) {
        this.accountWrapper = accountConfiguration;
        this.sessionStatistics = new ConcurrentHashMap<>();

        this.currentlyUsedSessions = new SafeLong(0L);
        this.sessionSequenceCounter = new SafeLong(0L);
        this.lastShutdownTime = new SafeLong(System.currentTimeMillis());
        this.deliveryUpdateTask = deliveryUpdateTask;
        this.propertiesCache = propertiesCache;

        start();
        SBLogger.business.info("Account[" + accountWrapper.getId() + "] Session Manager started successfully...");
    }

    /**
     * Builds the queue, client and delivery updater from the current accountWrapper, so a maximum
     * applied by applyNewConfig takes effect here. Resetting the counter makes session names start
     * again at "<id>_0".
     */
    private void start() {
        sessions = new ArrayBlockingQueue<>(accountWrapper.getMaximumNumberOfSessions());
        smppClient = new DefaultSmppClient(Executors.newCachedThreadPool(), accountWrapper.getMaximumNumberOfSessions());
        updateDeliveredSms = new UpdateDeliveredSms<>(propertiesCache.getDeliveryBatchSize(), 1,
                propertiesCache.getDeliveryBatchSize() * accountWrapper.getMaximumNumberOfSessions(),
                new CustomThreadFactory("UpdateDeliveredSms", accountWrapper.getId()), deliveryUpdateTask);

        sessionSequenceCounter.set(0L);
    }

    /**
     * Returns null rather than throwing when no session can be had, either because the queue is
     * empty and the in-use count has reached the maximum, or because binding failed. The write
     * lock keeps the poll, the capacity check and the count update together.
     */
    public DefaultSmppSession getSession() {
        DefaultSmppSession session = null;
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        try {
            // Tags log lines written during the call with the account id; the outer finally
            // removes the tag.
            ThreadContext.put("accId", accountWrapper.getId());
            writeLock.lock();
            try {
                session = sessions.poll();
                if (session == null) {
                    // A new session is created only when the queue is empty, so at this point the
                    // in-use count equals all live sessions and this check caps the total. For
                    // example, with a maximum of 2 and both sessions out, a third call gets null.
                    if (currentlyUsedSessions.getSafeValue() >= accountWrapper.getMaximumNumberOfSessions()) {
                        SBLogger.ops.info("All sessions are used and no capacity for new ones");
                    } else {
                        session = createNewSession();
                        SBLogger.ops.info("Created new session[" + session.getName() + "] because all current sessions are used");
                        sessionStatistics.get(session.getName()).incrementTakes();
                        currentlyUsedSessions.increment();
                    }
                } else {
                    // An idle session can lose its bind while pooled. It is closed and replaced by
                    // a fresh bind under a new name, which then counts as this take.
                    if (!session.isBound()) {
                        SBLogger.ops.info("Got session[" + session.getName() + "] with status= " + session.getStateName() + "... Creating a new session");
                        session.close();
                        session = null; // not handed out if no new one can be bound
                        session = createNewSession();
                        SBLogger.ops.info("Created session[" + session.getName() + "]");
                    }
                    sessionStatistics.get(session.getName()).incrementTakes();
                    currentlyUsedSessions.increment();
                }
            } catch (InterruptedException ex) {
                SBLogger.logOpsException("InterruptedException while getting session from queue", ex);
                Thread.currentThread().interrupt(); // the sender is being stopped: let it see so
            } catch (SmppTimeoutException ex) {
                SBLogger.logOpsException("SmppTimeoutException while binding new session", ex);
            } catch (SmppChannelException ex) {
                SBLogger.logOpsException("SmppChannelException while creating new session", ex);
            } catch (UnrecoverablePduException ex) {
                SBLogger.logOpsException("UnrecoverablePduException while binding new session", ex);
            } catch (Exception ex) {
                SBLogger.logOpsException("Exception while getting session", ex);
            } finally {
                writeLock.unlock();
            }
            return session;
        } finally {
            ThreadContext.remove("accId");
        }
    }

    private DefaultSmppSession createNewSession() throws SmppTimeoutException,
            SmppChannelException, UnrecoverablePduException, InterruptedException {
        SmppSessionConfiguration sessionConfig = new SmppSessionConfiguration();
        // Produces names such as "acc_0" and then "acc_1"; SendingManager.releaseSession depends
        // on this form to find the account.
        sessionConfig.setName(accountWrapper.getId() + "_" + sessionSequenceCounter.getAndIncrement());
        // A transceiver bind lets delivery receipts arrive on the same session, through the
        // DeliveryHandler created below.
        sessionConfig.setType(SmppBindType.TRANSCEIVER);
        sessionConfig.setHost(accountWrapper.getServer().getIp());
        sessionConfig.setPort(accountWrapper.getServer().getPort());
        sessionConfig.setConnectTimeout(accountWrapper.getConnectionTimeout());
        sessionConfig.setSystemId(accountWrapper.getAccount().getUsername());
        sessionConfig.setPassword(accountWrapper.getAccount().getPassword());
        sessionConfig.getLoggingOptions().setLogBytes(false);
        sessionConfig.getLoggingOptions().setLogPdu(propertiesCache.getAllowPduLogging());
        sessionConfig.setSystemType(accountWrapper.getServer().getSystemType());

        DeliveryHandler<C, S> deliveryHandler = new DeliveryHandler<>(updateDeliveredSms, accountWrapper);
        // Blocks until the SMSC answers the bind or the attempt fails with one of the declared
        // exceptions.
        DefaultSmppSession session = (DefaultSmppSession) smppClient.bind(sessionConfig, deliveryHandler);

        // The handler exists before the session does, so it receives the session only after the
        // bind.
        deliveryHandler.setSmppSession(session);
        sessionStatistics.putIfAbsent(session.getName(), new SessionStatistics(session.getName()));
        return session;
    }

    /**
     * Either returns the session to the queue and counts the outcome, or dismisses it. The in-use
     * count is decremented on both paths.
     */
    public void releaseSession(DefaultSmppSession session, Defines.SendingStatus status) {
        try {
            ThreadContext.put("accId", accountWrapper.getId());
            ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
            // The loop repeats only when put is interrupted; every other path returns. put blocks
            // while the queue is full, so a retry waits again.
            while (true) {
                readLock.lock();
                try {
                    // Sessions bound before the last shutdown or no longer bound are not returned to the pool
                    if (session.getBoundTime() < lastShutdownTime.getSafeValue() || !session.isBound()) {
                        SBLogger.ops.info("Session[" + session.getName() + "] is obsolete... dismissing it...");
                        currentlyUsedSessions.decrement();
                        // Waits up to 500 ms for the unbind response.
                        session.unbind(500);
                        return;
                    } else {
                        sessions.put(session);
                        SessionStatistics ss = sessionStatistics.get(session.getName());
                        if (status == Defines.SendingStatus.Success) {
                            ss.incrementSucess();
                        } else {
                            ss.incrementFailed();
                        }
                        currentlyUsedSessions.decrement();
                        SBLogger.ops.info("Released session[" + session.getName() + "] successfully...");
                        return;
                    }
                } catch (InterruptedException ex) {
                    SBLogger.logOpsException("InterruptedException while releasing session... retrying...", ex);
                } catch (Exception ex) {
                    SBLogger.logOpsException("Exception while releasing session... dismissing it", ex);
                    return;
                } finally {
                    readLock.unlock();
                }
            }
        } finally {
            ThreadContext.remove("accId");
        }
    }

    /**
     * Unbinds only the idle sessions in the queue, waiting up to 3000 ms for each. Sessions still
     * handed out are dealt with when released, because their bound time will be earlier than the
     * lastShutdownTime set at the end. The client is destroyed and the delivery updater is stopped
     * and awaited before that timestamp is written.
     */
    public void shutdown() {
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            ThreadContext.put("accId", accountWrapper.getId());
            for (DefaultSmppSession session : sessions) {
                if (session.isBound()) {
                    SBLogger.ops.info("Unbinding session [" + session.getName() + "]");
                    session.unbind(3000);
                } else {
                    session.close();
                }
            }
            smppClient.destroy();
            SBLogger.business.info("SmppClient shutdown successful...");

            updateDeliveredSms.shutdown();
            updateDeliveredSms.awaitTermination();
            SBLogger.business.info("UpdateDeliveredSms shutdown successful...");

            lastShutdownTime.set(System.currentTimeMillis());
        } catch (InterruptedException ex) {
            SBLogger.logBusinessException(ex.getMessage(), ex);
        } finally {
            writeLock.unlock();
            ThreadContext.remove("accId");
        }
    }

    /**
     * Does nothing beyond logging unless requiresRefresh reports a change. While holding the write
     * lock it shuts down, applies the new configuration and starts again; shutdown takes the same
     * write lock again, which ReentrantReadWriteLock allows for the thread that holds it.
     * currentlyUsedSessions is not reset, so sessions still out count against the new maximum
     * until they are released and dismissed.
     */
    public void refresh(SmscAccountWrapper newConfig) {
        ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();
        try {
            ThreadContext.put("accId", accountWrapper.getId());
            if (accountWrapper.requiresRefresh(newConfig)) {
                writeLock.lock();
                try {
                    shutdown();
                    SBLogger.business.info("Shutdown successful...");
                    accountWrapper.applyNewConfig(newConfig);
                    SBLogger.business.info("Applied new configuration successfully...");
                    start();
                    SBLogger.business.info("Started successfully...");
                } finally {
                    writeLock.unlock();
                }
            }
            SBLogger.business.info("Refresh successful...");
        } finally {
            ThreadContext.remove("accId");
        }
    }

}
