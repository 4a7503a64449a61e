/*
 * String constants for expense messaging. They cover the MQ region, queue names, business-type
 * labels, action names, and the entity and field names of the log that stores failed messages.
 */
package kd.fi.er.business.messagepublish;

public class ErMqConstants {
    /**
     * Same value as the "fi" region literal that ErMQLogCheckTask passes when it retries.
     */
    public static final String MQ_ER_REQION = "fi";
    /**
     * Queue names, passed as queueName to ErMessagePublisher.
     */
    public static final String TRIPREQBILL_SUBMIT = "fi.er.ext.tripReqBill.submit";
    public static final String TRIPREQBILL_DELETE = "fi.er.ext.tripReqBill.delete";
    public static final String TRIPlOANBILL_SUBMIT = "fi.er.ext.tripLoanBill.submit";
    public static final String TRIPlOANBILL_DELETE = "fi.er.ext.tripLoanBill.delete";
    public static final String SYNCREQBILLTOYZJ_AUDIT = "fi.er.tripreqbill.audit.synctoyzj";
    public static final String TRIPREIMBURSEBILL_SUBMIT = "fi.er.ext.tripReimburseBill.submit";
    public static final String TRIPREIMBURSEBILL_DELETE = "fi.er.ext.tripReimburseBill.delete";
    public static final String TRIP_ATTACHMENT_UPLOAD = "fi.er.ext.tripAttachment.upload";
    public static final String TRIPREIMBURSEBILL_BUDGET = "fi.er.ext.tripReimburseBill.budget";
    public static final String DAILYLOANBILL_APPROVAL = "fi.er.ext.dailyLoanBill.approval";
    public static final String DAILYREIMBURSEBILL_APPROVAL = "fi.er.ext.dailyReimburseBill.approval";
    public static final String BUSINESSTYPE_TRIPREQ = "tripreqbill";
    public static final String BUSINESSTYPE_TRIPLOAN = "tripreqbill(loan)";
    public static final String BUSINESSTYPE_TRIPREIMBUSER = "tripreimbursebill";
    public static final String BUSINESSTYPE_DAILYLOANBILL = "dailyloanbill";
    public static final String BUSINESSTYPE_DAILYREIMBURSEBILL = "dailyreimbursebill";
    /**
     * Action names, kept separate from the queue names.
     */
    public static final String SUBMIT = "submit";
    public static final String DELETE = "delete";
    public static final String FILE_UPLOAD = "fileUpload";
    public static final String FILE_DELETE = "fileDelete";
    public static final String PUSH = "push";
    public static final String BUDGET_CHECK = "budgetCheck";

    /**
     * ErMessagePublisher writes these names and ErMQLogCheckTask reads them, so changing one
     * changes both sides together.
     */
    public static class ER_MQLOG {
        public static String entityID = "er_mqlog";
        /**
         * Despite the name, this field holds the queue name, and MESSAGEDATA_TAG holds the JSON
         * message content.
         */
        public static String MESSAGEDATA = "messagecontent";
        public static String MESSAGEDATA_TAG = "messagecontent_tag";
        /**
         * Set to the time of the failed publish; the retry task compares it with a one-month
         * cutoff to find expired rows.
         */
        public static String CREATETIME = "createtime";
    }
}
