/*
 * Callable that turns one dequeued row into an SMS model by reading the row's first Struct
 * attribute as JSON text and mapping it with Jackson to the configured class. Instances are cloned
 * from a prototype, given a row through setSmsStruct, then submitted to an executor.
 */
package com.vallator.smsbroker.db.task;

import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.AbstractSms;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Struct;
import java.util.concurrent.Callable;

public class SmsJsonParser<S extends AbstractSms> implements Callable<S>, Cloneable {

    private final ObjectMapper objectMapper;
    private final Class<S> typeParameterClass;
    private Object smsStruct;

    public SmsJsonParser(ObjectMapper objectMapper, Class<S> typeParameterClass) {
        this.objectMapper = objectMapper;
        this.typeParameterClass = typeParameterClass;
    }

    @Override
    public S call() throws Exception {

        long mappingStartTime = System.currentTimeMillis();
        // setSmsStruct must run first; a null or non-Struct row fails here, and the exception
        // reaches the caller through Future.get as an ExecutionException.
        String smsString = (String) ((Struct) smsStruct).getAttributes()[0];
        S sms = objectMapper.readValue(smsString, typeParameterClass);

        SBLogger.monitor.debug("Finished Mapping SMS [" + sms.getMsgId() + "] in [" + (System.currentTimeMillis() - mappingStartTime) + "]");

        return sms;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Object getSmsStruct() {
        return smsStruct;
    }

    public void setSmsStruct(Object smsStruct) {
        this.smsStruct = smsStruct;
    }
}
