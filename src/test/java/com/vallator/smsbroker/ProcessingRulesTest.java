/*
 * Tests the processing rules on the running broker. Arabic text is split into UCS-2 parts with
 * data coding 8, and each part is recorded in CONCAT_SMS_HISTORY. An sms that needs too many
 * parts, or whose language has no split rule, fails before anything reaches the SMSC.
 */
package com.vallator.smsbroker;

import static org.assertj.core.api.Assertions.assertThat;

import com.cloudhopper.smpp.pdu.SubmitSm;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProcessingRulesTest extends BrokerTestSupport {

    @Test
    void arabicIsSplitBy70InUcs2WithDataCoding8AndTheDefaultValidity() {
        useSmscStandin();
        // Six characters times 20 gives 120, which splits into parts of 70 and 50 characters.
        String text = "مرحبا ".repeat(20); // 120 characters
        enqueue("arabic", text, "ar", "");
        awaitStatus("arabic", 4);

        List<SubmitSm> parts = smsc.getReceived();
        assertThat(parts).hasSize(2).allSatisfy(part -> {
            assertThat(part.getDataCoding()).isEqualTo((byte) 8);
            assertThat(part.getValidityPeriod()).isEqualTo("000001000000000R");
        });
        // Data coding 8 carries UTF-16BE bytes, so decoding each payload that way must give back
        // the two text slices.
        assertThat(parts).extracting(part -> new String(part.getShortMessage(), StandardCharsets.UTF_16BE))
                .containsExactlyInAnyOrder(text.substring(0, 70), text.substring(70));
        assertThat(jdbc.queryForList("Select MESSAGE_TEXT From CONCAT_SMS_HISTORY", String.class))
                .containsExactlyInAnyOrder(text.substring(0, 70), text.substring(70));
    }

    @Test
    void tooManyPartsOrNoSplitForTheLanguageFailAtProcessing() {
        useSmscStandin();
        enqueue("tooLong", "x".repeat(161), "en", ",\"maxNumberOfConcatenation\":1");
        enqueue("unknownLanguage", "Bonjour", "fr", "");
        awaitStatus("tooLong", 7);
        awaitStatus("unknownLanguage", 7);
        assertThat(jdbc.queryForObject("Select DESCRIPTION From SMS_HISTORY Where MSG_ID = 'tooLong'", String.class))
                .isEqualTo("Number of segments for this SMS can't exceed 1");
        assertThat(smsc.getReceived()).isEmpty();
    }
}
