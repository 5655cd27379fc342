/*
 * Holds string names for database columns, stored-procedure parameters and a database type,
 * grouped into nested classes per table or procedure so callers refer to them as, for example,
 * DatabaseDefines.SmsTable.MSG_ID.
 */
package com.vallator.smsbroker.defines;

public class DatabaseDefines {

    public static class SmsTable {
        public static final String STATUS = "STATUS";
        public static final String MSG_ID = "MSG_ID";
        public static final String CAMPAIGN_ID = "CAMPAIGN_ID";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String CONCAT_COUNT = "CONCAT_COUNT";
        public static final String DELIVERED_COUNT = "DELIVERED_COUNT";
        public static final String HISTORY_DATE = "HISTORY_DATE";
        public static final String MSISD_PART_DIGIT = "MSISD_PART_DIGIT";
        public static final String CAMPAIGN_MOD_ID = "CAMPAIGN_MOD_ID";
    }

    /**
     * STATUS, MSG_ID, CAMPAIGN_ID and CONCAT_COUNT repeat the SmsTable values, so the constant
     * from either class yields the same column text.
     */
    public static class ConcatSmsTable {
        public static final String STATUS = "STATUS";
        public static final String MSG_ID = "MSG_ID";
        public static final String CAMPAIGN_ID = "CAMPAIGN_ID";

        public static final String MSISDN = "MSISDN";
        public static final String MSISDN_MOD_X = "MSISDN_MOD_X";
        public static final String SMSC_SESSION_IDENTIFIER = "SMSC_SESSION_IDENTIFIER";
        public static final String MESSAGE_TEXT = "MESSAGE_TEXT";
        public static final String CONCAT_SEQUENCE = "CONCAT_SEQUENCE";
        public static final String CONCAT_COUNT = "CONCAT_COUNT";
        public static final String SENDING_TIME = "SENDING_TIME";
    }

    public static class StoredProcedures {
        /**
         * The procedureName value differs from Defines.StoredProcedures.DEQUEUE_SMS_BATCH, so the
         * two constants are not interchangeable.
         */
        public static class DEQUEUE_SMS_BATCH {
            public static final String procedureName = "DEQUEUE_SMS_BATCH";

            public static class In {
                public static final String QueueName = "queue_name";
                public static final String WaitTime = "wait_time";
                public static final String BatchSize = "batch_size";
            }

            public static class Out {
                public static final String jsonSmsArray = "json_sms_array";
                public static final String TypeName = "JSON_TEXT_ARRAY"; // Custom type name on the database
            }
        }
    }
}
