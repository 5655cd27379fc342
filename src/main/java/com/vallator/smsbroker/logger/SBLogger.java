/*
 * Static holders for four named log4j loggers, with helpers that log a single error to two of
 * them.
 */
package com.vallator.smsbroker.logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SBLogger {

    public static final Logger business = LogManager.getLogger("business");
    public static final Logger ops = LogManager.getLogger("ops");
    public static final Logger monitor = LogManager.getLogger("monitor");
    public static final Logger exception = LogManager.getLogger("exception");

    private SBLogger() {
    }

    public static void logBusinessException(String message, Exception ex) {
        // The business or ops line gets the message with the exception's toString appended but no
        // stack trace. The full stack trace goes only to the exception logger.
        business.error(message + " [" + ex + "]");
        exception.error(message, ex);
    }

    public static void logOpsException(String message, Exception ex) {
        ops.error(message + " [" + ex + "]");
        exception.error(message, ex);
    }

    public static void logOpsException(Exception ex) {
        // Uses the exception's own message as the log text, which may be null.
        logOpsException(ex.getMessage(), ex);
    }
}
