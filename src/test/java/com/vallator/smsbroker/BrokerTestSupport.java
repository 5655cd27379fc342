package com.vallator.smsbroker;

import static org.awaitility.Awaitility.await;

import com.vallator.smsbroker.manager.CampaignsBucket;
import com.vallator.smsbroker.manager.SBEventManager;
import com.vallator.smsbroker.model.Sms;
import com.vallator.standin.SmscStandin;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;

/*
 * The broker as CoreMain starts it, on the standin settings with an in-memory database of its own per test,
 * and the SMSC stand-in on a free port (the account is pointed at it by useSmscStandin()).
 */
@SpringBootTest(classes = CoreMain.class, properties = {
        "sms-broker-datasource.jdbc-url=jdbc:oracle-standin:mem:${random.uuid};MODE=Oracle",
        "refresh-interval=600000"})
@ActiveProfiles("standin")
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
abstract class BrokerTestSupport {
    // Static because @BeforeAll starts it once per class; the submits it has received carry over
    // between tests unless useSmsc clears them.
    static SmscStandin smsc;
    static int smscPort;

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    SBEventManager<Integer, Sms> eventManager;
    @Autowired
    CampaignsBucket<Integer, Sms> campaignsBucket;

    @BeforeAll
    static void startSmsc() throws Exception {
        smscPort = freePort();
        smsc = new SmscStandin(smscPort, "broker", "broker");
        smsc.start();
    }

    @AfterAll
    static void stopSmsc() {
        smsc.stop();
    }

    // Port 0 lets the operating system choose an unused port; the socket is closed before
    // returning so the caller can bind it.
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    void useSmsc(int port) {
        // Clearing first means later assertions count only the submits sent after this switch.
        smsc.getReceived().clear();
        // Updates every SMSC_SERVER row, then refreshes so the running campaign picks up the new
        // port.
        jdbc.update("Update SMSC_SERVER Set PORT = ?", port);
        eventManager.refresh();
    }

    void useSmscStandin() {
        useSmsc(smscPort);
    }

    void enqueue(String msgId, String text, String language, String moreJson) {
        // The history row must exist before the sms is queued, since its status is read and
        // updated there.
        jdbc.update("Insert Into SMS_HISTORY (MSG_ID, CAMPAIGN_ID, MSISD_PART_DIGIT) Values (?, 1, 7)", msgId);
        // moreJson is spliced in just before the closing brace, so it must start with a comma. The
        // text and msgId are inserted raw, so they must contain no quote or backslash.
        jdbc.update("Insert Into STANDIN_QUEUE (QUEUE_NAME, SMS_JSON) Values ('Q1', ?)", "{\"msgId\":\"" + msgId
                + "\",\"campaignId\":1,\"smsText\":\"" + text + "\",\"smsLanguage\":\"" + language
                + "\",\"originatorType\":2,\"senderName\":\"Vallator\",\"receiver\":\"201001234567\"" + moreJson + "}");
    }

    int status(String msgId) {
        // The history row must exist; queryForObject throws on zero rows.
        return jdbc.queryForObject("Select STATUS From SMS_HISTORY Where MSG_ID = ?", Integer.class, msgId);
    }

    void awaitStatus(String msgId, int status) {
        // Polls the row until it matches, failing after 20 seconds.
        await().atMost(Duration.ofSeconds(20)).until(() -> status(msgId) == status);
    }

    static List<Thread> campaignThreads() {
        // Matches only campaign 1's Dequeuer, Mapper, Processor and Sender threads, each named
        // with a numeric suffix.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && thread.getName().matches("1-(Dequeuer|Mapper|Processor|Sender)-\\d+"))
                .toList();
    }
}
