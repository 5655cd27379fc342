/*
 * Gathers application constants: stored-procedure names, and enums that pair a display name with a
 * numeric id for sending, campaign-refresh and SMS statuses. It also holds property keys for
 * thread-pool and batch settings, and SMPP byte codes for addressing and esm_class fields. The
 * esm_class groups occupy separate bits of one byte, so one value from each group can be OR-ed
 * together.
 */
package com.vallator.smsbroker.defines;

public class Defines {

    /**
     * Unlike the other constants here it is neither final nor nested, so any code can reassign it
     * at runtime.
     */
    public static String SMS_BROKER = "Sms-Broker";

    public static class StoredProcedures {
        public static final String DEQUEUE_SMS_BATCH = "DEQ_BATCH";
        public static final String SMSDEQUEUE = "SMSDEQUEUE";
        public static final String ENQUEUE_SMS_BATCH = "P_ENQUEUE";
    }

    public static enum SendingStatus {
        Success("Success", 1),
        Failed("Failed", 2);

        /**
         * This field is separate from Enum.name(), which returns the constant identifier; here
         * both hold the same text.
         */
        public final String name;
        public final int id;

        SendingStatus(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    public static enum CampaignRefresh {
        RefreshCampaign("RefreshCampaign", 1),
        FailedUpdate("FailedUpdate", 2),
        NoRefreshNeeded("NoRefreshNeeded", 3);

        public final String name;
        public final int id;

        CampaignRefresh(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * Ids are given explicitly and run from EnqueuedInDatabase 1 to FailedAtSending 8, matching
     * ordinal() + 1 only as long as the declaration order stays as it is; reordering changes
     * ordinal() but not id.
     */
    public static enum SmsStatus {
        EnqueuedInDatabase("EnqueuedInDatabase", 1),
        DequeuedFromDatabase("DequeuedFromDatabase",2),
        Processed("Processed",3),
        SentToSmsc("SentToSmsc",4),
        Delivered("Delivered",5),
        TimedOut("TimedOut",6),
        FailedAtProcessing("FailedAtProcessing",7),
        FailedAtSending("FailedAtSending",8);

        public final String name;
        public final int id;

        SmsStatus(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    /**
     * Keys used to look up configuration values, not the values themselves; each key string equals
     * its constant name.
     */
    public static class SystemProperties {
        public static final String DEQUEUER_THREADS_POOL_CORE_POOL_SIZE = "DEQUEUER_THREADS_POOL_CORE_POOL_SIZE";

        public static final String PROCESSING_THREADS_POOL_CORE_POOL_SIZE = "PROCESSING_THREADS_POOL_CORE_POOL_SIZE";
        public static final String PROCESSING_THREADS_POOL_MAX_POOL_SIZE = "PROCESSING_THREADS_POOL_MAX_POOL_SIZE";
        public static final String PROCESSING_THREADS_POOL_KEEP_ALIVE = "PROCESSING_THREADS_POOL_KEEP_ALIVE";
        public static final String PROCESSING_THREADS_POOL_QUEUE_SIZE = "PROCESSING_THREADS_POOL_QUEUE_SIZE";

        public static final String SENDER_THREADS_POOL_CORE_POOL_SIZE = "SENDER_THREADS_POOL_CORE_POOL_SIZE";
        public static final String SENDER_THREADS_POOL_MAX_POOL_SIZE = "SENDER_THREADS_POOL_MAX_POOL_SIZE";
        public static final String SENDER_THREADS_POOL_KEEP_ALIVE = "SENDER_THREADS_POOL_KEEP_ALIVE";
        public static final String SENDER_THREADS_POOL_QUEUE_SIZE = "SENDER_THREADS_POOL_QUEUE_SIZE";

        public static final String REFRESH_INTERVAL = "REFRESH_INTERVAL";
        public static final String MAX_CHARACTERS_PER_MESSAGE = "MAX_CHARACTERS_PER_MESSAGE";
        public static final String DEQUEUE_BATCH_SIZE = "DEQUEUE_BATCH_SIZE";
    }

    public static class SMPP {
        public static class TON {
            public static final byte UNKNOWN = 0x00;
            public static final byte INTERNATIONAL = 0x01;
            public static final byte NATIONAL = 0x02;
            public static final byte NETWORK_SPECIFIC = 0x03;
            public static final byte SUBSCRIBER_NUMBER = 0x04;
            public static final byte ALPHANUMERIC = 0x05;
            public static final byte ABBREVIATED = 0x06;
        }

        /**
         * The codes are not contiguous: 0x02, 0x05, 0x07 and other values have no constant here.
         */
        public static class NPI {
            public static final byte UNKNOWN = 0x00;
            public static final byte ISDN = 0x01;
            public static final byte DATA = 0x03;
            public static final byte TELEX = 0x04;
            public static final byte LAND_MOBILE = 0x06;
            public static final byte NATIONAL = 0x08;
            public static final byte PRIVATE = 0x09;
            public static final byte ERMES = 0x0A;
            public static final byte INTERNET = 0x0E;
            public static final byte WAP_CLIENT_ID = 0x12;
        }

        /**
         * Bit groups of the SMPP esm_class byte: mode uses bits 0-1, type bits 2-5 and GSM
         * features bits 6-7. OR-ing one value per group builds the field; for example,
         * STORE_AND_FORWARD_MODE | UDHI_INDICATOR gives 0x43.
         */
        public static class ESM_CLASS {
            public static class MESSAGEING_MODE {
                public static final byte DEFAULT_SMSC_MODE = 0x00;
                public static final byte DATAGRAM_MODE = 0x01;
                public static final byte FORWARD_MODE = 0x02;
                public static final byte STORE_AND_FORWARD_MODE = 0x03;
            }
            public static class MESSAGE_TYPE {
                public static final byte DEFAULT_MESSAGE_TYPE = 0x00;
                public static final byte SHORT_MESSAGE_CONTAINS_ESME_DELIVERY_ACKNOWLEDGEMENT = 0x08;
                public static final byte SHORT_MESSAGE_CONTAINS_ESME_MANUAL_USER_DELIVERY_ACKNOWLEDGEMENT = 0x10;
            }
            public static class GSM_NETWORK_FEATURES {
                public static final byte NO_FEATURES_SELECTED = 0x00;
                public static final byte UDHI_INDICATOR = 0x40;
                /**
                 * The cast is needed because 0x80 is 128, above byte's maximum of 127; the stored
                 * value is -128, which has the same bit pattern.
                 */
                public static final byte SET_REPLY_PATH = (byte) 0x80;
                /**
                 * Equals UDHI_INDICATOR | SET_REPLY_PATH (0x40 | 0x80); as a byte it reads -64.
                 */
                public static final byte SET_UDHI_AND_REPLY_PATH = (byte) 0xC0;
            }
        }
    }
}
