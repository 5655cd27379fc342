package com.vallator.smsbroker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.vallator.smsbroker.cache.PropertiesCache;
import com.vallator.smsbroker.db.task.SmsJsonParser;
import com.vallator.smsbroker.defines.Defines;
import com.vallator.smsbroker.exception.CampaignAccountsEmpty;
import com.vallator.smsbroker.exception.NoSmscAccountsFoundForCampaign;
import com.vallator.smsbroker.manager.DefaultCampaignManager;
import com.vallator.smsbroker.manager.DefaultSendingManager;
import com.vallator.smsbroker.manager.TxSessionManager;
import com.vallator.smsbroker.model.CampaignAccounts;
import com.vallator.smsbroker.model.CampaignCapacity;
import com.vallator.smsbroker.model.CampaignConfiguration;
import com.vallator.smsbroker.model.Sms;
import com.vallator.smsbroker.model.SmscAccount;
import com.vallator.smsbroker.model.SmscAccountWrapper;
import com.vallator.smsbroker.model.SmscServer;
import com.vallator.standin.SmscStandin;
import com.cloudhopper.smpp.impl.DefaultSmppSession;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Struct;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class CampaignRulesTest {

    private static CampaignConfiguration<Integer> campaign(String identifier, int smsPerSec) {
        // Passes the rate in two positions, so that a rate change also shows in
        // getDequeuedSmsPerSec; every config uses queue Q1.
        return new CampaignConfiguration<>(identifier, smsPerSec, 1, 2, 2, 1, 100, 100, 100, smsPerSec, "Q1", null, null, null);
    }

    @Test
    void accountsAreTakenInRoundRobinWithinTheirSessionsUntilReleased() throws Exception {
        HashMap<String, CampaignCapacity> capacities = new HashMap<>();
        capacities.put("a", new CampaignCapacity(1));
        capacities.put("b", new CampaignCapacity(2));
        CampaignAccounts accounts = new CampaignAccounts(capacities);

        // Three takes use up all capacity: "a" once and "b" twice. Round-robin keeps the first two
        // takes on different accounts.
        List<String> taken = List.of(accounts.getAccount(), accounts.getAccount(), accounts.getAccount());
        assertThat(taken.get(0)).isNotEqualTo(taken.get(1));
        assertThat(taken).containsExactlyInAnyOrder("a", "b", "b");
        // Releasing "a" frees one unit of it, and since "b" is still fully taken, the next take
        // must return "a".
        accounts.release("a");
        assertThat(accounts.getAccount()).isEqualTo("a");
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a refresh that can't get in blocks for good
    void aCampaignWithoutAccountsWaitsForTheRefreshThatGivesItOne() throws Exception {
        // With no accounts, getAccount blocks on the async thread. After 200 ms it is still
        // pending, and the refresh that adds "a" is what wakes it.
        CampaignAccounts accounts = new CampaignAccounts(new HashMap<>());
        CompletableFuture<String> taken = CompletableFuture.supplyAsync(() -> {
            try {
                return accounts.getAccount();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        });
        Thread.sleep(200);
        assertThat(taken).isNotDone();
        accounts.refresh(new HashMap<>(Map.of("a", new CampaignCapacity(1))));
        assertThat(taken.get()).isEqualTo("a");
    }

    @Test
    void checkAndUpdateStartsACampaignThatIsNotRunning() {
        // Only the properties cache and sms class are given; the nulls are never reached on this
        // start-and-stop path.
        DefaultCampaignManager campaignManager = new DefaultCampaignManager(null, null, null, new PropertiesCache(), Sms.class);
        campaignManager.setCampaignConfiguration(campaign("7", 10));
        // The same configuration on a manager that isn't running starts it. The immediate shutdown
        // and await then stop its threads before the test ends.
        campaignManager.checkAndUpdate(campaign("7", 10));
        assertThat(campaignManager.isCampaignShutdownFinished()).isFalse();
        campaignManager.shutdownImmediately();
        campaignManager.awaitTermination();
    }

    @Test
    void checkAndUpdateRefreshesOnlyOnChangedPoolsOrRateOfTheSameCampaign() {
        CampaignConfiguration<Integer> running = campaign("1", 10);
        CampaignConfiguration<Integer> sameWithAccount = campaign("1", 10);
        sameWithAccount.addSmscAccount("1-1", new CampaignCapacity(2));

        // Same identifier and rate: no refresh is needed, yet the new account map is still taken
        // over, as the next assertion shows.
        assertThat(running.checkAndUpdate(sameWithAccount)).isEqualTo(Defines.CampaignRefresh.NoRefreshNeeded);
        assertThat(running.getAccounts()).containsOnlyKeys("1-1");
        assertThat(running.checkAndUpdate(campaign("1", 20))).isEqualTo(Defines.CampaignRefresh.RefreshCampaign);
        assertThat(running.getDequeuedSmsPerSec()).isEqualTo(20);
        // A different identifier is refused, and the running rate stays at 20.
        assertThat(running.checkAndUpdate(campaign("2", 30))).isEqualTo(Defines.CampaignRefresh.FailedUpdate);
        assertThat(running.getDequeuedSmsPerSec()).isEqualTo(20);
    }

    @Test
    @Timeout(10)
    void getSessionFailsForACampaignWithoutAccountsOrWhoseAccountIsGone() {
        // The no-op lambda stands in for the delivery update task; nothing here writes.
        DefaultSendingManager sendingManager = new DefaultSendingManager(batch -> { }, new PropertiesCache());
        // With no campaign synced, the campaign has no accounts at all.
        assertThatThrownBy(() -> sendingManager.getSession("1", 10)).isInstanceOf(CampaignAccountsEmpty.class);

        HashMap<String, CampaignConfiguration<Integer>> campaigns = new HashMap<>();
        campaigns.put("1", campaign("1", 10));
        campaigns.get("1").addSmscAccount("9-9", new CampaignCapacity(1)); // no such smsc account
        // No SMSC accounts are synced, so "9-9" matches nothing, which gives a different exception
        // from the empty case.
        sendingManager.syncAccounts(campaigns, new HashMap<>());
        assertThatThrownBy(() -> sendingManager.getSession("1", 10)).isInstanceOf(NoSmscAccountsFoundForCampaign.class);
    }

    @Test
    @Timeout(30)
    void aSessionThatLostItsBindIsCountedBackAndNotHandedOut() throws Exception {
        int port = BrokerTestSupport.freePort();
        SmscStandin smsc = new SmscStandin(port, "broker", "broker");
        smsc.start();
        TxSessionManager<Integer, Sms> account = new TxSessionManager<>(new SmscAccountWrapper(new SmscAccount("1", "broker", "broker"),
                new SmscServer("1", "127.0.0.1", port, ""), 5000L, 1), batch -> { }, new PropertiesCache());
        DefaultSmppSession lost = account.getSession();
        lost.unbind(500);
        // Releasing the unbound session as Failed counts it back, so the pool's single slot is
        // usable again and a freshly bound session is handed out.
        account.releaseSession(lost, Defines.SendingStatus.Failed);
        DefaultSmppSession pooled = account.getSession(); // the one session allowed is free again
        assertThat(pooled).isNotNull().isNotSameAs(lost);
        account.releaseSession(pooled, Defines.SendingStatus.Success);

        smsc.stop(); // the pooled session loses its bind and no new one can be bound
        await().until(() -> !pooled.isBound());
        assertThat(account.getSession()).isNull();
        account.shutdown();
    }

    @Test
    void throttleKeepsACampaignWithinItsSmsPerSecond() {
        DefaultSendingManager sendingManager = new DefaultSendingManager(batch -> { }, new PropertiesCache());
        HashMap<Long, Integer> submitsPerSecond = new HashMap<>();
        long start = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            // takeSubmit allows at most 2 submits per wall-clock second, so 5 submits span at
            // least three seconds. Even if the first lands at x.999 s, the fifth can only start at
            // x+2.0 s, which is more than 1000 ms after start.
            sendingManager.throttle("1", 2);
            submitsPerSecond.merge(System.currentTimeMillis() / 1000, 1, Integer::sum);
        }
        assertThat(submitsPerSecond.values()).allMatch(submits -> submits <= 2);
        assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(1000);
    }

    @Test
    void theQueueJsonIsReadIntoAnSms() throws Exception {
        // The value field is a base64 string that Jackson reads into the TLV's byte array, which
        // the test expects to hold bytes 1 and 2.
        String json = "{\"msgId\":\"m1\",\"campaignId\":3,\"smsText\":\"Hi\",\"smsLanguage\":\"en\",\"originatorType\":1,"
                + "\"senderName\":\"2010\",\"receiver\":\"2011\",\"requiresDeliveryReceipt\":true,\"replaceIfPresent\":true,"
                + "\"optionalParameters\":[{\"tag\":5122,\"value\":\"AQI=\",\"name\":\"x\"}]}";
        SmsJsonParser<Sms> parser = new SmsJsonParser<>(new ObjectMapper(), Sms.class);
        // A minimal Struct whose single attribute is the JSON text, as the parser reads it from
        // the queue's struct.
        parser.setSmsStruct(new Struct() {
            public String getSQLTypeName() {
                return "JSON_TEXT";
            }

            public Object[] getAttributes() {
                return new Object[]{json};
            }

            public Object[] getAttributes(Map<String, Class<?>> map) {
                return getAttributes();
            }
        });

        Sms sms = parser.call();
        assertThat(sms.getMsgId()).isEqualTo("m1");
        assertThat(sms.getCampaignId()).isEqualTo(3);
        assertThat(sms.getRequiresDeliveryReceipt()).isTrue();
        assertThat(sms.getReplaceIfPresent()).isTrue();
        // Fields missing from the JSON stay null rather than taking a default.
        assertThat(sms.getMaxNumberOfConcatenation()).isNull();
        assertThat(sms.getValidityPeriod()).isNull();
        assertThat(sms.getOptionalParameters()).singleElement().satisfies(tlv -> {
            assertThat(tlv.getTag()).isEqualTo((short) 5122);
            assertThat(tlv.getValue()).containsExactly(1, 2);
        });
    }
}
