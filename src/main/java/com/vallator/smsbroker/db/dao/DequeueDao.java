/*
 * Pulls a batch of queued SMS messages by calling the DEQUEUE_SMS_BATCH stored procedure. The
 * procedure hands back the messages as an array of JSON texts, which reach the caller as a plain
 * Object array.
 */
package com.vallator.smsbroker.db.dao;

import java.sql.Types;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jdbc.support.oracle.SqlReturnArray;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Component;

@Component
public class DequeueDao extends BaseDao {
    private final SimpleJdbcCall dequeueSmsBatchCall;

    @Autowired
    public DequeueDao(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate);
        // The call is described once here and reused on every dequeue. Its out parameter is read
        // as the database type JSON_TEXT_ARRAY through SqlReturnArray.
        dequeueSmsBatchCall = new SimpleJdbcCall(jdbcTemplate)
                .withProcedureName("DEQUEUE_SMS_BATCH")
                .declareParameters(
                        new SqlParameter("queue_name", Types.VARCHAR),
                        new SqlParameter("wait_time", Types.INTEGER),
                        new SqlParameter("batch_size", Types.INTEGER),
                        new SqlOutParameter("json_sms_array", Types.ARRAY, "JSON_TEXT_ARRAY", new SqlReturnArray())
                );

    }

    public Object[] dequeueSmsBatch(String queueName, long batchSize, long waitTime) {
        // Parameters are bound by name, so the method's argument order need not match the
        // procedure's.
        SqlParameterSource in = new MapSqlParameterSource()
                .addValue("queue_name", queueName)
                .addValue("wait_time", waitTime)
                .addValue("batch_size", batchSize);
        Map<String, Object> out = dequeueSmsBatchCall.execute(in);
        return (Object[])out.get("json_sms_array");
    }
}
