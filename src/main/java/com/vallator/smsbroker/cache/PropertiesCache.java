/*
 * Holds configuration bound from the top-level application properties and shared as a Spring bean
 * by the DAOs and other components. The DAOs read the history table names from it to build their
 * SQL, so these names must be set before any query runs. The two language maps keep their keys
 * case-insensitively, and binding fills them in place rather than replacing them.
 */
package com.vallator.smsbroker.cache;

import java.util.TreeMap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties
public class PropertiesCache {
    private String smsHistoryTableName;
    private String concatSmsHistoryTableName;
    /**
     * Keys are compared ignoring case, so "EN" and "en" resolve to the same entry.
     */
    private final TreeMap<String, Integer> languageSplit = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final TreeMap<String, String> languageEncoding = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private String defaultValidityPeriod;
    /**
     * Used when no value is bound: 5000 for the batch size, PDU logging off and a refresh interval
     * of 30000.
     */
    private Integer deliveryBatchSize = 5000;
    private Boolean allowPduLogging = false;

    private int refreshInterval = 30000;

    public TreeMap<String, Integer> getLanguageSplit() {
        return languageSplit;
    }

    /**
     * Copies the bound entries into the existing map rather than replacing it, so a repeated call
     * adds to or overwrites earlier entries and never removes any. A null argument makes putAll
     * throw.
     */
    public void setLanguageSplit(TreeMap<String, Integer> languageSplit) {
        this.languageSplit.putAll(languageSplit);
    }

    public TreeMap<String, String> getLanguageEncoding() {
        return languageEncoding;
    }

    /**
     * Merges into the case-insensitive map in the same way as setLanguageSplit.
     */
    public void setLanguageEncoding(TreeMap<String, String> languageEncoding) {
        this.languageEncoding.putAll(languageEncoding);
    }

    public String getSmsHistoryTableName() {
        return smsHistoryTableName;
    }

    public void setSmsHistoryTableName(String smsHistoryTableName) {
        this.smsHistoryTableName = smsHistoryTableName;
    }

    public String getConcatSmsHistoryTableName() {
        return concatSmsHistoryTableName;
    }

    public void setConcatSmsHistoryTableName(String concatSmsHistoryTableName) {
        this.concatSmsHistoryTableName = concatSmsHistoryTableName;
    }

    public String getDefaultValidityPeriod() {
        return defaultValidityPeriod;
    }

    public void setDefaultValidityPeriod(String defaultValidityPeriod) {
        this.defaultValidityPeriod = defaultValidityPeriod;
    }

    public Integer getDeliveryBatchSize() {
        return deliveryBatchSize;
    }

    public void setDeliveryBatchSize(Integer deliveryBatchSize) {
        this.deliveryBatchSize = deliveryBatchSize;
    }

    public Boolean getAllowPduLogging() {
        return allowPduLogging;
    }

    public void setAllowPduLogging(Boolean allowPduLogging) {
        this.allowPduLogging = allowPduLogging;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}
