/*
 * Puts one JSON-encoded sms onto a named campaign queue by calling the stored procedure named in
 * Defines.StoredProcedures.ENQUEUE_SMS_BATCH. The call is configured once in the constructor and
 * reused for every enqueue.
 */
package com.vallator.smsbroker.db.dao;

import com.vallator.smsbroker.defines.Defines;

import java.sql.Types;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Component;

@Component
public class EnqueueDao extends BaseDao {
    private final SimpleJdbcCall enqueueSmsCall;

    @Autowired
    public EnqueueDao(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate);
        // The parameter names declared here must match the keys added in enqueueSms.
        enqueueSmsCall = new SimpleJdbcCall(jdbcTemplate)
                .withProcedureName(Defines.StoredProcedures.ENQUEUE_SMS_BATCH)
                .declareParameters(
                        new SqlParameter("queue_name", Types.VARCHAR),
                        new SqlParameter("json_sms", Types.VARCHAR)
                );
    }

    public void enqueueSms(String queueName, String jsonSms) {
        // Both values are sent as VARCHAR, and any result of the procedure is ignored.
        enqueueSmsCall.execute(new MapSqlParameterSource()
                .addValue("queue_name", queueName)
                .addValue("json_sms", jsonSms));
    }
}
