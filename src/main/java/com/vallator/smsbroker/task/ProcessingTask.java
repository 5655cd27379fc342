/*
 * Turns one sms into SMPP submit_sm PDUs and hands them, wrapped with the sms, to the campaign
 * manager for sending. Text longer than its language's segment length is cut into fixed-size
 * character slices. Each slice becomes a PDU linked to the others by the three sar optional
 * parameters, while a single part carries the whole text with no sar parameters. The events
 * handler is told after a successful hand-off or about a failure. An interrupt before the hand-off
 * instead puts the sms back in the campaign's database queue. The sms field and the events handler
 * must be set before run.
 */
package com.vallator.smsbroker.task;

import com.vallator.smsbroker.cache.PropertiesCache;
import com.vallator.smsbroker.db.facade.EnqueueFacade;
import com.vallator.smsbroker.defines.Defines;
import com.vallator.smsbroker.handler.ProcessorEventsHandler;
import com.vallator.smsbroker.logger.SBLogger;
import com.vallator.smsbroker.manager.CampaignManager;
import com.vallator.smsbroker.model.AbstractSms;
import com.vallator.smsbroker.model.SmsWrapper;
import com.vallator.smsbroker.model.TLV;
import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.tlv.Tlv;
import com.cloudhopper.smpp.type.Address;
import com.cloudhopper.smpp.type.SmppInvalidArgumentException;

import java.nio.ByteBuffer;

import org.apache.logging.log4j.ThreadContext;

public class ProcessingTask<C, S extends AbstractSms> implements Runnable, Cloneable {

    /**
     * The sms to process, set by the four-argument constructor or setSms. constructCommonSubmitSm
     * reads this field as well as run, so it is the sms that every PDU describes.
     */
    private S sms;
    private final PropertiesCache propertiesCache;
    private final CampaignManager<C, S> campaignManager;
    private final EnqueueFacade<S> campaignReEnqueueFacade;
    private ProcessorEventsHandler eventsHandler;

    /**
     * <p>
     * Constructor for ProcessingTask.</p>
     *
     * @param runningCampaign a
     * {@link com.vallator.smsbroker.manager.CampaignManager} object.
     * @param campaignReEnqueueFacade a
     * {@link com.vallator.smsbroker.db.facade.EnqueueFacade} object.
     * @param propertiesCache a
     * {@link com.vallator.smsbroker.cache.PropertiesCache} object.
     */
    public ProcessingTask(CampaignManager<C, S> runningCampaign, EnqueueFacade<S> campaignReEnqueueFacade, PropertiesCache propertiesCache) {
        this.campaignManager = runningCampaign;
        this.campaignReEnqueueFacade = campaignReEnqueueFacade;
        this.propertiesCache = propertiesCache;
    }

    /**
     * <p>
     * Constructor for ProcessingTask.</p>
     *
     * @param sms a SMS object to be processed
     * @param runningCampaign a
     * {@link com.vallator.smsbroker.manager.CampaignManager} object.
     * @param campaignReEnqueueFacade a
     * {@link com.vallator.smsbroker.db.facade.EnqueueFacade} object.
     * @param propertiesCache a
     * {@link com.vallator.smsbroker.cache.PropertiesCache} object.
     */
    public ProcessingTask(S sms, CampaignManager<C, S> runningCampaign, EnqueueFacade<S> campaignReEnqueueFacade, PropertiesCache propertiesCache) {
        this.sms = sms;
        this.campaignManager = runningCampaign;
        this.campaignReEnqueueFacade = campaignReEnqueueFacade;
        this.propertiesCache = propertiesCache;
    }

    /**
     * Segments, hands off, marks the sms Processed and notifies the handler, in that order.
     * Processed is set only once sendSms has accepted the sms.
     */
    @Override
    public void run() {
        boolean smsEnqueuedToSending = false;
        try {
                ThreadContext.put("msgId", sms.getMsgId());
            SmsWrapper smsWithPdus = segmentSms(sms);
            SBLogger.ops.info("Sms segmentation completed");
            campaignManager.sendSms(smsWithPdus);
            SBLogger.ops.info("Added sms to send sms queue");
            // Set right after sendSms returns. Any failure after this point counts as a processing
            // error rather than grounds for re-enqueueing.
            smsEnqueuedToSending = true;
            sms.setStatus(Defines.SmsStatus.Processed.id);
            eventsHandler.postEnqueueToSendCall(campaignManager, sms);
            SBLogger.ops.info("Added sms to update status queue");
                   
        } catch (Exception ex) {
            SBLogger.logOpsException("Exception encountered while processing", ex);
            // Applied for every exception. In the re-enqueue case below the sms goes back to the
            // database queue still carrying this status.
            sms.setStatus(Defines.SmsStatus.FailedAtProcessing.id);
            // Interrupted before sendSms accepted the sms: the sms is put back and the method
            // returns without calling handleProcessingException. Once it was accepted, any
            // failure, a later interrupt included, goes to the handler.
            if (!smsEnqueuedToSending && ((ex instanceof RuntimeException && ex.getCause() instanceof InterruptedException) || ex instanceof InterruptedException)) {//when the thread is interrupted while this thread is putting messages in SendTask array blocking queue, a RuntimeException is thrown with cause InterruptedException so the InterruptedException handeling mix with that chained excpetion
                SBLogger.ops.info("ReEnqueuing sms", ex);
                sms.setDescription("ReEnqueued at Processing");
                campaignReEnqueueFacade.reEnqueueSingleSms(sms, campaignManager.getCampaignQueueName());
                return;
            }    
            eventsHandler.handleProcessingException(ex, campaignManager, sms);
        } finally {
            // Removes only msgId, the one key this task puts, leaving any other context entries on
            // the thread untouched.
            ThreadContext.remove("msgId");
        }
    }

    /**
     * Splits by character count, not by encoded byte length, and records the part count on the sms
     * only when the split is accepted.
     */
    private SmsWrapper segmentSms(AbstractSms sms) throws Exception {
        String smsText = sms.getSmsText();
        SBLogger.ops.info("Sms is " + smsText.length() + " characters long & language= " + sms.getSmsLanguage());
        // A language missing from the split map gives null here. The division below then throws,
        // and run reports the sms as failed at processing.
        Integer maxNumberOfCharactersPerSegment = propertiesCache.getLanguageSplit().get(sms.getSmsLanguage());
        SBLogger.ops.info("Splitting the sms with maxNumberOfCharactersPerSegment= " + maxNumberOfCharactersPerSegment);
        // Example: 350 characters at 153 per segment gives ceil(2.29) = 3 parts. An empty text
        // gives 0, which max raises to 1.
        Integer numberOfConcatenations = Math.max(1, (int) Math.ceil(smsText.length() / (1.0 * maxNumberOfCharactersPerSegment))); // an empty text is one empty part
        SBLogger.ops.info("Sms message will be split into " + numberOfConcatenations + " parts");
        // A null limit is replaced with 255 on the sms itself, so the default persists on the
        // object.
        if (sms.getMaxNumberOfConcatenation() == null) {
            //Default value
            sms.setMaxNumberOfConcatenation(255);
        }
        //check if sms requested number of splits can be handled
        if (numberOfConcatenations <= 255 && numberOfConcatenations <= sms.getMaxNumberOfConcatenation()) {
            SubmitSm[] pdus = new SubmitSm[numberOfConcatenations];
            if (pdus.length == 1) {
                pdus[0] = constructSubmitSmForSms(smsText, propertiesCache.getLanguageEncoding().get(sms.getSmsLanguage()));
            } else {
                //split into parts linked by sar optional parameters sharing one reference number
                String msgRefNum = String.valueOf((int) (Math.random() * 32768));
                for (int i = 0; i < numberOfConcatenations; i++) {
                    int cuttingStartPoint = i * maxNumberOfCharactersPerSegment;
                    // The end is clamped to the text length. For 350 characters at 153 per segment
                    // the slices are [0,153), [153,306) and [306,350).
                    int cuttingEndPoint = (((i + 1) * maxNumberOfCharactersPerSegment) < smsText.length()) ? ((i + 1) * maxNumberOfCharactersPerSegment) : smsText.length();
                    String concatenationText = smsText.substring(cuttingStartPoint, cuttingEndPoint);
                    // Sequence numbers start at 1 and run up to numberOfConcatenations.
                    pdus[i] = constructSubmitSmForConcatenatedSmsPart(concatenationText, propertiesCache.getLanguageEncoding().get(sms.getSmsLanguage()), i + 1, numberOfConcatenations, msgRefNum);
                    SBLogger.ops.info("Appended sms concat part " + (i + 1));
                }
            }
            sms.setConcatenationsCount(numberOfConcatenations);
            return new SmsWrapper<>(sms, pdus);
        } else {
            throw new Exception("Number of segments for this SMS can't exceed " + sms.getMaxNumberOfConcatenation());
        }
    }

    /**
     * Builds the fields every part shares from the sms field rather than from a parameter. Each
     * part of one sms therefore gets identical addressing, data coding, delivery flags, validity
     * period and optional parameters.
     */
    private SubmitSm constructCommonSubmitSm() {
        SubmitSm submit = new SubmitSm();
        byte srcTON = Defines.SMPP.TON.UNKNOWN;
        byte srcNPI = Defines.SMPP.NPI.UNKNOWN;
        SBLogger.ops.info("OriginatorType= " + sms.getOriginatorType());
        // Source TON/NPI follow the originator type: 0 gives network-specific/private, 1
        // international/ISDN and 2 alphanumeric/ISDN. Any other value keeps unknown/unknown, while
        // the destination below is always international/ISDN.
        switch (sms.getOriginatorType()) {
            case 0:
                srcTON = Defines.SMPP.TON.NETWORK_SPECIFIC;
                srcNPI = Defines.SMPP.NPI.PRIVATE;
                break;
            case 1:
                srcTON = Defines.SMPP.TON.INTERNATIONAL;
                srcNPI = Defines.SMPP.NPI.ISDN;
                break;
            case 2:
                srcTON = Defines.SMPP.TON.ALPHANUMERIC;
                srcNPI = Defines.SMPP.NPI.ISDN;
                break;
            default:
                break;
        }
        SBLogger.ops.info("SenderName= " + sms.getSenderName());
        Address sourceAddress = new Address(srcTON, srcNPI, sms.getSenderName());
        submit.setSourceAddress(sourceAddress);
        SBLogger.ops.info("Receiver= " + sms.getReceiver());
        Address destinationAddress = new Address(Defines.SMPP.TON.INTERNATIONAL, Defines.SMPP.NPI.ISDN, sms.getReceiver());
        submit.setDestAddress(destinationAddress);
        SBLogger.ops.info("Datacoding= " + getDataCoding(sms.getSmsLanguage()));
        submit.setDataCoding(getDataCoding(sms.getSmsLanguage()));
        SBLogger.ops.info("RegisteredDelivery= " + sms.getRequiresDeliveryReceipt());
        // Requests a receipt (1) only when the flag is non-null and true. A null flag means no
        // receipt.
        submit.setRegisteredDelivery(((sms.getRequiresDeliveryReceipt() != null) && sms.getRequiresDeliveryReceipt()) ? (byte) 1 : (byte) 0);
        SBLogger.ops.info("ReplaceIfPresent= " + sms.getReplaceIfPresent());
        submit.setReplaceIfPresent(sms.getReplaceIfPresent() ? (byte) 1 : (byte) 0);
        SBLogger.ops.info("ValidityPeriod= " + sms.getValidityPeriod());
        // Falls back to the configured default validity period when the sms carries none.
        submit.setValidityPeriod(sms.getValidityPeriod() == null ? propertiesCache.getDefaultValidityPeriod() : sms.getValidityPeriod());
        submit.setEsmClass(Defines.SMPP.ESM_CLASS.MESSAGEING_MODE.DEFAULT_SMSC_MODE);
        //set optional params if to be set
        if (sms.getOptionalParameters() != null) {
            // Copies each TLV into a cloudhopper Tlv in list order. For a multipart sms the sar
            // parameters are added after these.
            for (TLV optionalParameter : sms.getOptionalParameters()) {
                Tlv optionalParam = new Tlv(optionalParameter.getTag(), optionalParameter.getValue(), optionalParameter.getName());
                submit.setOptionalParameter(optionalParam);
            }
        }
        return submit;
    }

    private SubmitSm constructSubmitSmForSms(String smsText, String smsTextEncoding) throws SmppInvalidArgumentException {

        //Constructing common part for single and concatenated messages delivery
        SubmitSm submit = constructCommonSubmitSm();
        //common part end
        SBLogger.ops.info("SmsText= [" + smsText + "],  encoding= " + smsTextEncoding);
        // The encoding name comes from propertiesCache per language. The encoded byte length can
        // differ from the character count used for splitting, for example twice as long in a
        // two-byte encoding.
        byte[] smsTextBytes = CharsetUtil.encode(smsText, smsTextEncoding);
        submit.setShortMessage(smsTextBytes);
        return submit;
    }

    private SubmitSm constructSubmitSmForConcatenatedSmsPart(String concatenationText, String concatenationTextEncoding, int concatenationSequence, int totalConcatenationsCount, String msgRefNum) throws SmppInvalidArgumentException {

        //Constructing common part for single and concatenated messages delivery
        SubmitSm submit = constructCommonSubmitSm();
        //common part end
        SBLogger.ops.info("concatenationText= [" + concatenationText + "] & encoding= " + concatenationTextEncoding);
        byte[] partTextBytes = CharsetUtil.encode(concatenationText, concatenationTextEncoding);
        submit.setShortMessage(partTextBytes);
        SBLogger.ops.info("msgRefNum= " + msgRefNum);
        // ByteBuffer writes big-endian, so the reference goes out as two octets with the high byte
        // first; for example 300 becomes 0x01 0x2C.
        short messageId = Short.parseShort(msgRefNum);
        ByteBuffer messageIdBytes = ByteBuffer.allocate(2);
        messageIdBytes.putShort(messageId);
        Tlv messageReferenceNumber = new Tlv(SmppConstants.TAG_SAR_MSG_REF_NUM, messageIdBytes.array(), "sar_msg_ref_num");
        submit.setOptionalParameter(messageReferenceNumber);
        SBLogger.ops.info("TotalConcatenationsCount= " + totalConcatenationsCount);
        ByteBuffer totalSegmentsByte = ByteBuffer.allocate(1);
        // The byte cast keeps the low 8 bits, so counts up to 255 survive on the wire. For example
        // 200 is sent as 0xC8 even though it is negative as a Java byte.
        totalSegmentsByte.put((byte) totalConcatenationsCount);
        Tlv totalSegments = new Tlv(SmppConstants.TAG_SAR_TOTAL_SEGMENTS, totalSegmentsByte.array(), "sar_total_segments");
        submit.setOptionalParameter(totalSegments);
        SBLogger.ops.info("ConcatenationSequence= " + concatenationSequence);
        ByteBuffer segmentSequenceByte = ByteBuffer.allocate(1);
        segmentSequenceByte.put((byte) concatenationSequence);
        Tlv segmentSequenceNumber = new Tlv(SmppConstants.TAG_SAR_SEGMENT_SEQNUM, segmentSequenceByte.array(), "sar_segment_seqnum");
        submit.setOptionalParameter(segmentSequenceNumber);
        return submit;
    }

    /**
     * Only "ar", matched case-insensitively, maps to UCS2. Every other language gets 0, the SMSC
     * default alphabet in SMPP.
     */
    private byte getDataCoding(String language) {
        byte data_coding = 0;
        switch (language.toLowerCase()) {
            case "ar":
                data_coding = SmppConstants.DATA_CODING_UCS2;
                break;
            default:
                break;
        }
        return data_coding;
    }

    /**
     * <p>
     * Setter for the field <code>sms</code>.</p>
     *
     * @param sms a S object.
     * @return a {@link com.vallator.smsbroker.task.ProcessingTask} object.
     */
    public ProcessingTask setSms(S sms) {
        // Returns this so the call can be chained. The sms set here is the one a later run will
        // process.
        this.sms = sms;
        return this;
    }

    /**
     * <p>
     * Getter for the field <code>sms</code>.</p>
     *
     * @return a S object.
     */
    public S getSms() {
        return sms;
    }

    /**
     * <p>
     * Setter for the field <code>eventsHandler</code>.</p>
     *
     * @param eventsHandler a
     * {@link com.vallator.smsbroker.handler.ProcessorEventsHandler} object.
     */
    public void setEventsHandler(ProcessorEventsHandler eventsHandler) {
        this.eventsHandler = eventsHandler;
    }

    /**
     * @return a {@link java.lang.Object} object.
     * @throws java.lang.CloneNotSupportedException if any.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy. The clone shares the manager, facade, properties
        // cache and events handler, and also the sms reference until setSms replaces it.
        return super.clone();
    }
}
