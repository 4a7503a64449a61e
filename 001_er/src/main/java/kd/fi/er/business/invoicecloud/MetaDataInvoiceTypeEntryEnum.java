/*
 * Maps each bill or page form, by its metadata number, to the entry collections and the field in
 * them that hold an invoice type. Each constant is one triple of form number, entry names and
 * field name. A form with several such entries appears as several constants, such as the daily
 * reimbursement bill's expense, invoice and share-detail entries. Callers fetch all triples for
 * one form through getInvoiceTypeNode and read the parts through the getters. The entry-name
 * arrays come from small static factory methods shared by the constants.
 */
package kd.fi.er.business.invoicecloud;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 含有发票类型字段的单据实体
 */
public enum MetaDataInvoiceTypeEntryEnum {
    /*行程费用报销单*/
    // 行程
    TRIPREIMBURSEBILL_ENTRYENTITY("er_tripreimbursebill", MetaDataInvoiceTypeEntryEnum.getTripEntryEntity(), "invoicetypeitem"),
    // 发票（参照行程费用类型）
    TRIPREIMBURSEBILL_INVOICEENTRY("er_tripreimbursebill", MetaDataInvoiceTypeEntryEnum.getInvoiceEntry(), "invoicetype"),
    // 分摊明细
    TRIPREIMBURSEBILL_SHAREDETAILENTRY("er_tripreimbursebill", MetaDataInvoiceTypeEntryEnum.getShareDetailEntry(), "sdinvoicetypeitem"),

    /*行程报销单*/
    // 行程
    NEWTRIPREIMBURSEBILL_ENTRYENTITY("er_tripreimbill_grid", MetaDataInvoiceTypeEntryEnum.getTripEntryEntity(), "invoicetype"),
    // 发票（参照分摊明细费用类型）
    NEWTRIPREIMBURSEBILL_INVOICEENTRY("er_tripreimbill_grid", MetaDataInvoiceTypeEntryEnum.getInvoiceEntry(), "invoicetype"),
    // 分摊明细
    NEWTRIPREIMBURSEBILL_SHAREDETAILENTRY("er_tripreimbill_grid", MetaDataInvoiceTypeEntryEnum.getShareDetailEntry(), "sdinvoicetypeitem"),

    /*日常费用报销单*/
    // 费用明细
    DAILYREIMBURSEBILL_EXPENSEENTRY("er_dailyreimbursebill", MetaDataInvoiceTypeEntryEnum.getExpenseEntry(), "invoicetypeitem"),
    // 发票（参照费用明细类型）
    DAILYREIMBURSEBILL_INVOICEENTRY("er_dailyreimbursebill", MetaDataInvoiceTypeEntryEnum.getInvoiceEntry(), "invoicetype"),
    // 分摊明细
    DAILYREIMBURSEBILL_SHAREDETAILENTRY("er_dailyreimbursebill", MetaDataInvoiceTypeEntryEnum.getShareDetailEntry(), "sdinvoicetypeitem"),

    /*日常对公报销单*/
    PUBLICREIMBURSEBILL_EXPENSEENTRY("er_publicreimbursebill", MetaDataInvoiceTypeEntryEnum.getExpenseEntry(), "invoicetypeitem"),
    /**
     * Like the daily bill, the public bill's invoice entry uses the plain field invoicetype while
     * its expense and share-detail entries use the item-style fields.
     */
    PUBLICREIMBURSEBILL_INVOICEENTRY("er_publicreimbursebill", MetaDataInvoiceTypeEntryEnum.getInvoiceEntry(), "invoicetype"),
    PUBLICREIMBURSEBILL_SHAREDETAILENTRY("er_publicreimbursebill", MetaDataInvoiceTypeEntryEnum.getShareDetailEntry(), "sdinvoicetypeitem"),

    /*开票申请单*/
    // 发票
    CHECKINGPAYBILL_INVOICEENTRY("er_checkingpaybill", MetaDataInvoiceTypeEntryEnum.getInvoiceEntry(), "invoicetype"),

    /*费用分摊单*/
    EXPENSESHAREBILL_WAITEXPENSEENTRY("er_expensesharebill", MetaDataInvoiceTypeEntryEnum.getWaitExpenseEntry(), "invoicetypeitem_wait"),
    /**
     * The expense share bill needs two constants because its waiting-expense entry and its expense
     * entry each carry their own field name.
     */
    EXPENSESHAREBILL_EXPENSEENTRY("er_expensesharebill", MetaDataInvoiceTypeEntryEnum.getExpenseEntry(), "invoicetypeitem"),

    /*费用池*/
    // 费用票据（参照发票）
    EXPENSEPOOL_EXPENSEENTRY("er_expense_recordbill", MetaDataInvoiceTypeEntryEnum.getInvoiceEntry(), "invoicetype"),

    /*行程池*/
    // 行程票据（参照发票）
    TRIPPOOL_EXPENSEENTRY("er_trip_recordbill", MetaDataInvoiceTypeEntryEnum.getInvoiceEntry(), "invoicetype"),

    /*分摊明细报表*/
    // 费用明细
    SHAREDETAILVIEW_EXPENSEENTRY("er_sharedetailview", MetaDataInvoiceTypeEntryEnum.getExpenseEntry(), "sdinvoicetypeitem"),
    // 费用明细-待分摊费用
    SHAREDETAILVIEW_EXPENSEENTRY_WAIT("er_sharedetailview", MetaDataInvoiceTypeEntryEnum.getWaitExpenseEntry(), "invoicetypeitem_wait"),

    /*发票卡券归并表*/
    // 页面
    INVOICEMERGERULE("er_invoicemergerule", new String[]{}, "invoicetype"),

    /* 费用类型适用范围 */
    EXPENSE_RATETYPE("er_rel_expense_ratetype", new String[]{}, "inv_invoicetype"),
    /**
     * Constants with an empty entry array give a caller no entry name, only the form number and
     * the field name, here inv_invoicetype.
     */
    TRIPITEM_RATETYPE("er_rel_tripitem_ratetype", new String[]{}, "inv_invoicetype"),

    /*发票查询条件*/
    // 发票查询的显示条目
    INVOICEINFO_QUERY_COLUMN("er_invoiceinfo_query", new String[]{}, "invoicetype"),
    // 发票查询的通用查询条件
    INVOICEINFO_QUERY_COMMON_FILTER("er_invoiceinfo_query", new String[]{}, "custominvoicetype"),
    // 发票查询的专用查询条件
    INVOICEINFO_QUERY_SCHEME_FILTER("er_invoiceinfo_query", new String[]{}, "custominvoicefrom"),
    /*共享中心*/
    //日常费用报销单
    DAILYREIMBURSEBIL_SSC_EXPENSEENTRY("er_dailyreimbursebil_ssc", MetaDataInvoiceTypeEntryEnum.getExpenseEntry(), "invoicetypeitem"),
    /**
     * The shared-center daily bill repeats exactly the entries and field names of the
     * er_dailyreimbursebill constants under its own form number.
     */
    DAILYREIMBURSEBIL_SSC_INVOICEENTRY("er_dailyreimbursebil_ssc", MetaDataInvoiceTypeEntryEnum.getInvoiceEntry(), "invoicetype"),
    DAILYREIMBURSEBIL_SSC_SHAREDETAILENTRY("er_dailyreimbursebil_ssc", MetaDataInvoiceTypeEntryEnum.getShareDetailEntry(), "sdinvoicetypeitem"),
    //日常对公报销单
    PUBLICREIMBURSE_SSC_EXPENSEENTRY("er_publicreimburse_ssc", MetaDataInvoiceTypeEntryEnum.getExpenseEntry(), "invoicetypeitem"),
    PUBLICREIMBURSE_SSC_INVOICEENTRY("er_publicreimburse_ssc", MetaDataInvoiceTypeEntryEnum.getInvoiceEntry(), "invoicetype"),
    PUBLICREIMBURSE_SSC_SHAREDETAILENTRY("er_publicreimburse_ssc", MetaDataInvoiceTypeEntryEnum.getShareDetailEntry(), "sdinvoicetypeitem"),
    //行程费用报销单
    TRIPREIMBURSEBILL_SSC_ENTRYENTITY("er_tripreimbursebill_ssc", MetaDataInvoiceTypeEntryEnum.getTripEntryEntity(), "invoicetypeitem"),
    // 发票（参照行程费用类型）
    TRIPREIMBURSEBILL_SSC_INVOICEENTRY("er_tripreimbursebill_ssc", MetaDataInvoiceTypeEntryEnum.getInvoiceEntry(), "invoicetype"),
    // 分摊明细
    TRIPREIMBURSEBILL_SSC_SHAREDETAILENTRY("er_tripreimbursebill_ssc", MetaDataInvoiceTypeEntryEnum.getShareDetailEntry(), "sdinvoicetypeitem"),

    /*对账单*/
    CHECKINGBILL_INVOICEENTRY("er_checkingbill",MetaDataInvoiceTypeEntryEnum.getInvoiceEntry(), "invoicetype"),


    /**
     * New constants go above this semicolon; getInvoiceTypeNode finds them through values()
     * without further changes.
     */
    ;

    /**
     * Matched by getInvoiceTypeNode with exact, case-sensitive equals.
     */
    private String billName;

    /**
     * May be empty, as for the page-level forms, but every declared constant passes a non-null
     * array.
     */
    private String[] entries;

    private String fieldName;

    MetaDataInvoiceTypeEntryEnum(String billName, String[] entries, String fieldName) {
        this.billName = billName;
        this.entries = entries;
        this.fieldName = fieldName;
    }

    /**
     * Helpers like this can be called from constant initializers because they only build literals;
     * a static field that is not a compile-time constant would still be null here, since enum
     * constants are created before other static fields are set.
     */
    private static String[] getTripEntryEntity() {
        // A new array is built on each call, so no two constants share one array instance.
        return new String[]{"tripentry", "entryentity"};
    }

    private static String[] getExpenseEntry() {
        return new String[]{"expenseentryentity"};
    }

    private static String[] getShareDetailEntry() {
        return new String[]{"sharedetailentry"};
    }

    private static String[] getInvoiceEntry() {
        return new String[]{"invoiceentry"};
    }

    private static String[] getWaitExpenseEntry() {
        return new String[]{"expenseentryentity_wait"};
    }

    /**
     * Scans constants in declaration order and keeps those whose form number equals billName; for
     * example, er_dailyreimbursebill yields its expense, invoice and share-detail constants in
     * that order. An unknown or null name yields an empty list, not null.
     */
    public static List<MetaDataInvoiceTypeEntryEnum> getInvoiceTypeNode(String billName) {
        MetaDataInvoiceTypeEntryEnum[] values = MetaDataInvoiceTypeEntryEnum.values();
        return Stream.of(values).filter(v -> v.getBillName().equals(billName)).collect(Collectors.toList());
    }

    public String getBillName() {
        return billName;
    }

    /**
     * Returns the stored array itself, so a caller writing into it changes the constant for every
     * later caller.
     */
    public String[] getEntries() {
        return entries;
    }

    public String getFieldName() {
        return fieldName;
    }
}
