/*
 * Writes SMS delivery state into two tables whose names come from PropertiesCache: a main history
 * table and a per-part history table for concatenated messages. insertConcatSms records each sent
 * part, keyed by the message id the SMSC returned. The updateConcatSms methods later match
 * delivery receipts against that id and the session identifier to mark parts, and then whole
 * messages, delivered. updateSmsStatus moves main-table rows forward by status.
 */
package com.vallator.smsbroker.db.dao;

import com.vallator.smsbroker.cache.PropertiesCache;
import com.vallator.smsbroker.defines.Defines;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.DeliveredConcatSms;
import com.vallator.smsbroker.model.SentConcatSms;
import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.tlv.TlvConvertException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.stereotype.Component;

@Component
public class SmsHistoryDao extends BaseDao {
    private final DataSource dataSource;
    private final PropertiesCache propertiesCache;

    @Autowired
    public SmsHistoryDao(JdbcTemplate jdbcTemplate, PropertiesCache propertiesCache, DataSource dataSource) {
        super(jdbcTemplate);
        this.dataSource = dataSource;
        this.propertiesCache = propertiesCache;
    }

    /**
     * Updates all messages in one batch. A row changes only when its stored STATUS is lower than
     * the new one, so status never moves backwards. For example, a new status of 3 updates rows at
     * 0 to 2 and leaves rows at 3 or above.
     */
    public <S extends AbstractSms> void updateSmsStatus(ArrayList<S> payload) throws SQLException {

        String query = "Update "+propertiesCache.getSmsHistoryTableName()+" " +
                "Set STATUS=?, CAMPAIGN_ID=?, DESCRIPTION=?, CONCAT_COUNT=? "+
                " Where STATUS<? And MSG_ID=?";
        SBLogger.business.info("query= "+query);
        // DataSourceUtils joins a Spring-managed transaction when one is active. Only the
        // statement is closed by the try block.
        Connection con = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement ps = con.prepareStatement(query)) {

            for (AbstractSms sms : payload) {

                int i=1;
                ps.setInt(i++, sms.getStatus());
                ps.setInt(i++, sms.getCampaignId());
                ps.setString(i++, sms.getDescription());
                ps.setInt(i++, sms.getConcatenationsCount());
                // The same status is bound a second time, here as the upper bound in the WHERE
                // clause.
                ps.setInt(i++, sms.getStatus());
                ps.setString(i++, sms.getMsgId());
                ps.addBatch();
            }

            ps.executeBatch();
        }

    }

    /**
     * For each delivered part, this adds one to DELIVERED_COUNT on the main row. It sets STATUS to
     * Delivered once that increment reaches CONCAT_COUNT. SET expressions see pre-update values:
     * with CONCAT_COUNT=3 and DELIVERED_COUNT=2, the CASE tests 3=2+1 and marks the row Delivered.
     * The row's CAMPAIGN_ID and MSG_ID are looked up in the concat table by receipted message id
     * and session, taking one match through ROWNUM = 1.
     */
    public void updateConcatSms(ArrayList<DeliveredConcatSms> payload) throws SQLException, TlvConvertException {

        String query = "Update "+propertiesCache.getSmsHistoryTableName()+
                " Set DELIVERED_COUNT=DELIVERED_COUNT+1, " +
                "STATUS= ( Case " +
                "When CONCAT_COUNT=DELIVERED_COUNT+1 " +
                "Then "+ Defines.SmsStatus.Delivered.id +" " +
                "Else STATUS " +
                "End)" +
                " Where CAMPAIGN_ID= " +
                "(SELECT CAMPAIGN_ID " +
                "FROM "+propertiesCache.getConcatSmsHistoryTableName()+
                " Where ROWNUM = 1 " +
                "AND CONCAT_SEQUENCE=? " +
                "AND SMSC_SESSION_IDENTIFIER=?)" +
                " AND MSISD_PART_DIGIT= ? " +
                " AND MSG_ID= " +
                "(Select MSG_ID " +
                "From "+propertiesCache.getConcatSmsHistoryTableName()+
                " Where ROWNUM = 1 " +
                "AND CONCAT_SEQUENCE=? " +
                "AND SMSC_SESSION_IDENTIFIER=?)";


        Connection con = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement ps = con.prepareStatement(query)) {

            for (DeliveredConcatSms deliveredConcatSms : payload) {

                SBLogger.business.info("Query[" + query + "]");
                SBLogger.business.info(
                        "Values[" +
                                deliveredConcatSms.getDeliverSm().getOptionalParameter(SmppConstants.TAG_RECEIPTED_MSG_ID).getValueAsString() + ", " +
                                deliveredConcatSms.getSessionIdentifier() +
                                "]"
                );

                int i=1;

                // The receipted message id is bound here for the CAMPAIGN_ID subquery and again
                // below for the MSG_ID subquery.
                ps.setString(i++, deliveredConcatSms.getDeliverSm().getOptionalParameter(SmppConstants.TAG_RECEIPTED_MSG_ID).getValueAsString());
                ps.setString(i++, deliveredConcatSms.getSessionIdentifier());
                // Takes the last decimal digit of the MSISDN, so 971501234567 gives 7. A
                // non-numeric MSISDN throws NumberFormatException before the batch is executed.
                ps.setLong(i++, Long.parseLong(deliveredConcatSms.getMsisdn())%10);
                ps.setString(i++, deliveredConcatSms.getDeliverSm().getOptionalParameter(SmppConstants.TAG_RECEIPTED_MSG_ID).getValueAsString());
                ps.setString(i++, deliveredConcatSms.getSessionIdentifier());

                ps.addBatch();
            }

            long startUpdate = System.currentTimeMillis();
            ps.executeBatch();

            long endUpdate = System.currentTimeMillis();

            SBLogger.ops.info("Update concat batch took "+(endUpdate-startUpdate)+"ms with batch size "+payload.size());
        }

    }

    /**
     * Marks a single part row Delivered. The row is matched on the receipted message id, the
     * deliver_sm source address, the last two characters of that address and the session
     * identifier.
     */
    public void updateConcatSms(DeliveredConcatSms deliveredConcatSms) throws SQLException, TlvConvertException {

        String query = "Update "+propertiesCache.getConcatSmsHistoryTableName()+" " +
                "Set STATUS=? Where CONCAT_SEQUENCE=? And "+
                "MSISDN=? And MSISDN_MOD_X=? And SMSC_SESSION_IDENTIFIER=?";

        SBLogger.business.info("query [" + query + "]");
        String source = deliveredConcatSms.getDeliverSm().getSourceAddress().getAddress();
        jdbcTemplate.update(query,
                Defines.SmsStatus.Delivered.id,
                 deliveredConcatSms.getDeliverSm().getOptionalParameter(SmppConstants.TAG_RECEIPTED_MSG_ID).getValueAsString(),
                 source,
                 source.substring(source.length()-2, source.length()),
                 deliveredConcatSms.getSessionIdentifier()
                );

    }

    /**
     * Inserts one row per sent part with status SentToSmsc. SENDING_TIME comes from the database
     * clock through sysdate rather than from the application.
     */
    public void insertConcatSms(ArrayList<SentConcatSms> payload) throws SQLException {
        String query = "Insert Into "+propertiesCache.getConcatSmsHistoryTableName()+" (" +
                "CAMPAIGN_ID, " +
                "CONCAT_SEQUENCE, " +
                "MESSAGE_TEXT, " +
                "MSG_ID, " +
                "MSISDN, "+
                "MSISDN_MOD_X, "+
                "SMSC_SESSION_IDENTIFIER, " +
                "CONCAT_COUNT, " +
                "STATUS, " +
                "SENDING_TIME" +
                ") Values (?, ?, ?, ?, ?, ?, ?, ?, ?, sysdate)";

        SBLogger.business.info("query[" + query + "]");


        Connection con = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement ps = con.prepareStatement(query)) {

            for (SentConcatSms sentConcatSms : payload) {
                int i =1;
                ps.setString(i++, sentConcatSms.getCampaignIdentifier());
                // The SMSC's message id from submit_sm_resp fills CONCAT_SEQUENCE. The update
                // methods later match this column against a receipt's receipted message id.
                ps.setString(i++, sentConcatSms.getSubmitResp().getMessageId());

                // Decodes the short message bytes as UCS-2 when the data coding is UCS2, and as
                // GSM otherwise.
                String messageText = CharsetUtil.decode(sentConcatSms.getSubmit().getShortMessage(), sentConcatSms.getSubmit().getDataCoding() == SmppConstants.DATA_CODING_UCS2 ? CharsetUtil.NAME_UCS_2 : CharsetUtil.NAME_GSM);
                ps.setString(i++, messageText);
                ps.setString(i++, sentConcatSms.getMsgId());
                String dest = sentConcatSms.getSubmit().getDestAddress().getAddress();
                ps.setString(i++, dest);
                // Last two characters of the destination, so "971501234567" stores "67".
                ps.setString(i++, dest.substring(dest.length()-2, dest.length()));
                // Drops everything from the last underscore, so "smsc1_3" stores "smsc1". An
                // identifier with no underscore makes lastIndexOf return -1 and substring throw.
                ps.setString(i++, sentConcatSms.getSessionIdentifier().substring(0, sentConcatSms.getSessionIdentifier().lastIndexOf("_")));
                ps.setInt(i++, sentConcatSms.getNumberOfConcats());
                ps.setInt(i++, Defines.SmsStatus.SentToSmsc.id);

                ps.addBatch();

                SBLogger.business.info(
                        "Values[" +
                                sentConcatSms.getCampaignIdentifier() + ", " +
                                sentConcatSms.getSubmitResp().getMessageId() + ", " +
                                messageText + ", " +
                                sentConcatSms.getMsgId() + ", " +
                                dest + ", " +
                                dest.substring(dest.length()-2, dest.length()) + ", " +
                                sentConcatSms.getSessionIdentifier().substring(0, sentConcatSms.getSessionIdentifier().lastIndexOf("_")) + ", " +
                                sentConcatSms.getNumberOfConcats() + ", " +
                                Defines.SmsStatus.SentToSmsc.id +
                                "]"
                );
            }

            // Only the batch execution is timed; the result goes to the ops log with the payload
            // size.
            long startUpdate = System.currentTimeMillis();
            ps.executeBatch();

            long endUpdate = System.currentTimeMillis();
            SBLogger.ops.info("Insert concat batch took "+(endUpdate-startUpdate)+"ms with batch size "+payload.size());

        }
    }


}
