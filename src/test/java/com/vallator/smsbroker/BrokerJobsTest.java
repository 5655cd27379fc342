package com.vallator.smsbroker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.vallator.smsbroker.manager.SendingManager;
import com.vallator.smsbroker.model.Sms;
import com.cloudhopper.smpp.pdu.SubmitSm;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;

class BrokerJobsTest extends BrokerTestSupport {
    /**
     * These are the SMPP SAR optional-parameter tags; only the parts of a split sms carry them, so
     * a single-part submit is told apart by lacking them.
     */
    private static final short SAR_MSG_REF_NUM = 0x020C, SAR_TOTAL_SEGMENTS = 0x020E, SAR_SEGMENT_SEQNUM = 0x020F;

    @Autowired
    SendingManager<Integer, Sms> sendingManager;

    private Thread dequeuer() {
        // Returns null when campaign 1 has no live dequeuer thread.
        return campaignThreads().stream().filter(thread -> thread.getName().startsWith("1-Dequeuer")).findFirst().orElse(null);
    }

    @Test
    void startRunsTheFirstRefresh() {
        assertThat(sendingManager.hasAccount("1-1")).isTrue();
        assertThat(dequeuer()).isNotNull();
    }

    @Test
    void refreshRestartsAChangedCampaignAndShutsDownOneLeftWithoutAccount() {
        Thread dequeuer = dequeuer();
        jdbc.update("Update CAMPAIGN Set SMS_PER_SEC = 20 Where ID = 1");
        eventManager.refresh();
        // Raising SMS_PER_SEC makes the refresh restart the campaign, so a different dequeuer
        // thread object replaces the old one; the check compares identity.
        assertThat(dequeuer()).isNotNull().isNotSameAs(dequeuer);

        // Removing every campaign-account link leaves campaign 1 without an account, so the next
        // refresh shuts it down until none of its four thread kinds is alive.
        jdbc.update("Delete From CAMPAIGN_ACCOUNT");
        eventManager.refresh();
        await().until(() -> campaignThreads().isEmpty());
    }

    /**
     * "Hello" fits in one submit, while 300 characters become two parts, so each call produces
     * three submits in all.
     */
    private void sendSingleAndLong(String moreJson, int expectedStatus) {
        useSmscStandin();
        enqueue("single", "Hello", "en", moreJson);
        enqueue("long", "x".repeat(300), "en", moreJson);
        awaitStatus("single", expectedStatus);
        awaitStatus("long", expectedStatus);
    }

    @Test
    void queuedSmsAreSplitSentAndRecorded() {
        sendSingleAndLong("", 4);

        List<SubmitSm> received = smsc.getReceived();
        // One submit for "single" plus two parts for "long".
        assertThat(received).hasSize(3);
        List<SubmitSm> parts = received.stream().filter(submit -> submit.getOptionalParameter(SAR_MSG_REF_NUM) != null).toList();
        assertThat(parts).hasSize(2);
        assertThat(parts).extracting(part -> part.getOptionalParameter(SAR_SEGMENT_SEQNUM).getValue()[0]).containsExactlyInAnyOrder((byte) 1, (byte) 2);
        assertThat(parts).extracting(part -> part.getOptionalParameter(SAR_TOTAL_SEGMENTS).getValue()[0]).containsOnly((byte) 2);
        // Both parts share one reference number; that shared number is what ties them into one
        // message.
        assertThat(parts.get(0).getOptionalParameter(SAR_MSG_REF_NUM).getValue()).isEqualTo(parts.get(1).getOptionalParameter(SAR_MSG_REF_NUM).getValue());
        // One row per accepted submit: the single sms once and the long sms once per part.
        assertThat(jdbc.queryForList("Select MSG_ID From CONCAT_SMS_HISTORY", String.class)).containsExactlyInAnyOrder("single", "long", "long");
    }

    @Test
    void aRejectedPartFailsTheSmsAndItsLaterPartsAreNotSent() {
        useSmscStandin();
        enqueue("rejected", "x".repeat(300), "en", ",\"receiver\":\"none\"");
        awaitStatus("rejected", 8);
        assertThat(smsc.getReceived()).hasSize(1);
    }

    @Test
    void receiptsMarkTheSmsDelivered() {
        sendSingleAndLong(",\"requiresDeliveryReceipt\":true", 5);
        // With receipts requested, the long sms counts one delivery per part, so its count reaches
        // 2.
        assertThat(jdbc.queryForObject("Select DELIVERED_COUNT From SMS_HISTORY Where MSG_ID = 'long'", Integer.class)).isEqualTo(2);
        assertThat(jdbc.queryForList("Select Distinct STATUS From CONCAT_SMS_HISTORY", Integer.class)).containsExactly(5);
    }

    @Test
    void shutdownWithDrainPutsTheWaitingSmsBackOnTheQueue() throws Exception {
        // freePort closes its socket before returning, so session binds keep failing and every sms
        // stays waiting.
        useSmsc(freePort()); // nothing listens there: the sms wait for a session
        for (int i = 1; i <= 3; i++) {
            enqueue("waiting" + i, "Hello", "en", "");
        }
        // Shutdown starts only after all three sms have reached status 3; otherwise some might
        // still be in the queue rather than held by the campaign.
        await().until(() -> jdbc.queryForObject("Select Count(*) From SMS_HISTORY Where STATUS = 3", Integer.class) == 3);

        // A draining shutdown has to write each held sms back to queue Q1 as its JSON, so three
        // rows come back, each with its original msgId.
        campaignsBucket.shutdown();
        assertThat(jdbc.queryForList("Select SMS_JSON From STANDIN_QUEUE Where QUEUE_NAME = 'Q1'", String.class))
                .hasSize(3).allSatisfy(json -> assertThat(json).contains("\"msgId\":\"waiting"));
    }

    @Test
    void closingTheContextStopsTheTimerCampaignsAndSessions(@Autowired ConfigurableApplicationContext context,
                                                            @Autowired ScheduledThreadPoolExecutor scheduledTasksPool) {
        useSmscStandin();
        enqueue("single", "Hello", "en", "");
        awaitStatus("single", 4);
        assertThat(smsc.getConnectionSize()).isPositive();

        context.publishEvent(new ContextClosedEvent(context)); // what close() publishes; the test framework closes it after
        // The timer pool is already shut down when publishEvent returns, while campaign threads
        // and SMSC connections end asynchronously and are awaited.
        assertThat(scheduledTasksPool.isShutdown()).isTrue();
        await().until(() -> campaignThreads().isEmpty() && smsc.getConnectionSize() == 0);
    }
}
