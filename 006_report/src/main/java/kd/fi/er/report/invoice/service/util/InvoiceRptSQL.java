/*
 * Holds the SQL select-column lists for the invoice reports, each kept as a String array and, for
 * several of them, pre-joined with commas into a ready SQL fragment. Every list maps one source's
 * own columns, or constant placeholders where that source has none, onto shared output aliases
 * such as invoicedate, invoicetype, billno, billstatus and head_paydate, so results from different
 * sources expose the same column names. The joined strings are built once in static initializers,
 * in textual order, right after the arrays they read.
 */
package kd.fi.er.report.invoice.service.util;

import kd.fi.er.report.enums.InvoiceHeadNameType;

import org.apache.commons.lang3.StringUtils;

/**
 * Has only static members. The static fields are initialized in the order written, so each joined
 * SQL string must stay below the array it joins; if moved above it, StringUtils.join would get
 * null and return null.
 */
public class InvoiceRptSQL {
    /**
     * Columns for history invoice rows. Missing columns are filled with constants: blank text for
     * remarks and tax numbers, '-' for ie_validatest, 0 for inoutamount. alltaxrate is built from
     * taxrate_invoice by CONCAT with an empty string, giving text rather than a number.
     */
    public static final String[] historyInvoiceSelectFields = {"billno as excelbillno", "invoicedate as invoicedate", "invoicetype", "invoicecode", "invoiceno", "totalamount", "taxrate_invoice",
            "CONCAT( taxrate_invoice,'')  as alltaxrate", "'4' as invoicefrom", "' ' as remark_invoice", "count", "passengername", "' ' as seatgrade",
            "invoicefromcity", "'-' as ie_validatest", "invoicetocity", "buyerorgname", "makeoutcompname", "taxamount_invoice", "offset_invoice", "offsetamount",
            "0 as inoutamount", "' ' as reasonfortransferout", "goodsname", "' ' as buyertaxno", "' ' as salertaxno_h", "' ' as invoicevalidatemessage", "'2' as invoicesequencenum",
            "' ' as invoicesequencenuminfo", "'1' as invoiceischange", "null as head_paydate"};

    /**
     * Bill-header columns for history bills; summarytype is fixed at 0 and head_paydate at null to
     * match the other lists.
     */
    public static final String[] historyBillSelectFields = {"billno", "org", "company", "costdept", "costcompany", "paycompany", "description", "applier", "currency",
            "bizdate", "billtype", "0 as summarytype", "id", "auditdate", "billstatus", "null as head_paydate"};

    /**
     * History invoice-order columns: org, company, paycompany and costdept become 0, the
     * committing company number expcommitcomnum stands in for costcompany, and vouchernum is
     * exposed as vouchercode with empty voucher type, creator and info.
     */
    public static final String[] historyInvoiceOrderSelectFields = {"billno", "0 as org", "0 as paycompany", "0 as costdept", "' ' as description", "0 as company", "expcommitcomnum as costcompany",
            "currency", "0 as summarytype", "id", "auditdate", "billstatus", "vouchernum as vouchercode", "0 as vouchertype", "0 as vouchercreator", "' ' as voucherinfo", "null as head_paydate"};

    /**
     * Checking pay bill variant, which renames company-related columns: company becomes
     * costcompany, appliercompany becomes company and applierdept becomes org, while paycompany
     * and costdept are 0.
     */
    public static String[] historyCheckingPayBillSelectFields = {"billno", "0 as paycompany", "' ' as description", "0 as costdept",
            "company as costcompany", "appliercompany as company", "applierdept as org", "applier", "currency", "bizdate",
            "billtype", "0 as summarytype", "id", "auditdate", "billstatus", "null as head_paydate"};

    /**
     * Each joined string is a snapshot taken at class load; changing an array element afterwards
     * does not change the already-built string.
     */
    public static String historyInvoiceSelectFieldsSQL = StringUtils.join(historyInvoiceSelectFields, ",");
    public static String historyBillSelectFieldsSQL = StringUtils.join(historyBillSelectFields, ",");
    public static String historyInvoiceOrderSelectFieldsSQL = StringUtils.join(historyInvoiceOrderSelectFields, ",");
    public static String historyCheckingPayBillSelectFieldsSQL = StringUtils.join(historyCheckingPayBillSelectFields, ",");

    /**
     * Main list over bills with an invoiceentry entry table, mixing entry columns (prefixed
     * invoiceentry.) with bill-header columns. A combined tax rate stored as '0' is shown as a
     * single space, so '0' gives ' ' while '13' passes through unchanged.
     */
    public static final String[] mainSelectFieds = {"invoiceentry.id", "invoiceentry.invoicedate as invoicedate", "invoiceentry.invoicetype as invoicetype", "invoiceentry.invoicecode as invoicecode",
            "invoiceentry.invoiceno as invoiceno", "invoiceentry.totalamount as totalamount", "invoiceentry.taxrate_invoice as taxrate_invoice",
            "case when invoiceentry.alltaxrate='0' then ' ' else invoiceentry.alltaxrate end as alltaxrate", "invoiceentry.invoicefrom as invoicefrom",
            "invoiceentry.remark_invoice as remark_invoice", "invoiceentry.count as count", "invoiceentry.passengername as passengername", "invoiceentry.buyerorgname as buyerorgname",
            "invoiceentry.makeoutcompname as makeoutcompname", "invoiceentry.taxamount_invoice as taxamount_invoice", "invoiceentry.offset_invoice as offset_invoice", "invoiceentry.offsetamount as offsetamount", "invoiceentry.istartcity as invoicefromcity",
            "invoiceentry.idestcity as invoicetocity", "invoiceentry.ie_validatest as ie_validatest", "invoiceentry.seatgrade as seatgrade",
            "invoiceentry.inoutamount as inoutamount", "invoiceentry.reasonfortransferout as reasonfortransferout", "invoiceentry.buyertaxno as buyertaxno",
            "invoiceentry.salertaxno_h as salertaxno_h",
            "billno", "org", "company", "costcompany", "costdept", "paycompany", "description", "applier", "currency", "bizdate", "billtype",
            "0 as summarytype", "id", "auditdate", "billstatus", "invoiceentry.validatemessage as invoicevalidatemessage", "invoiceentry.sequencenum as invoicesequencenum", "invoiceentry.sequencenuminfo as invoicesequencenuminfo", "invoiceentry.invoiceischange as invoiceischange", "head_paydate"};

    /**
     * Checking pay counterpart of the main list. alltaxrate is taken as is, with no blanking of
     * '0'; ie_validatest is fixed at '3' and seatgrade is blank. company fills both costcompany
     * and paycompany, and applyexplain becomes description.
     */
    public static final String[] mainCheckingPaySelectFieds = {
            "invoiceentry.id", "invoiceentry.invoicedate as invoicedate", "invoiceentry.invoicetype as invoicetype", "invoiceentry.invoicecode as invoicecode",
            "invoiceentry.invoiceno as invoiceno", "invoiceentry.totalamount as totalamount", "invoiceentry.taxrate_invoice as taxrate_invoice",
            "invoiceentry.alltaxrate as alltaxrate", "invoiceentry.invoicefrom as invoicefrom",
            "invoiceentry.remark_invoice as remark_invoice", "invoiceentry.count as count",
            "invoiceentry.passengername as passengername", "invoiceentry.buyerorgname as buyerorgname", "invoiceentry.makeoutcompname as makeoutcompname",
            "invoiceentry.taxamount_invoice as taxamount_invoice", "invoiceentry.offset_invoice as offset_invoice", "invoiceentry.offsetamount as offsetamount", "invoiceentry.buyertaxno as buyertaxno",
            "invoiceentry.salertaxno_h as salertaxno_h", "0 as inoutamount", "' ' as reasonfortransferout",
            "invoiceentry.invoicefromcity as invoicefromcity", "invoiceentry.invoicetocity as invoicetocity",
            "'3' as ie_validatest", "' ' as seatgrade",
            "billno", "company as costcompany", "0 as costdept", "company as paycompany", "applyexplain as description",
            "applierdept as org", "appliercompany as company", "applier", "currency", "bizdate", "billtype",
            "0 as summarytype", "id", "auditdate", "billstatus", "invoiceentry.validatemessage as invoicevalidatemessage", "invoiceentry.sequencenum as invoicesequencenum", "invoiceentry.sequencenuminfo as invoicesequencenuminfo", "invoiceentry.invoiceischange as invoiceischange", "null as head_paydate"

    };

    public static String mainSelectFieldsSQL = StringUtils.join(mainSelectFieds, ",");
    public static String mainCheckingPaySelectFiedsSQL = StringUtils.join(mainCheckingPaySelectFieds, ",");

    /**
     * Outer-level column names, read without table prefixes from rows that already carry the
     * shared aliases; only bizdate is changed, formatted as yyyy-MM-dd text.
     */
    public static final String[] joinSelectFields = {"invoicedate", "invoicetype", "invoicecode", "invoiceno",
            "totalamount", "taxrate_invoice", "alltaxrate",
            "invoicefrom", "remark_invoice", "count", "passengername", "invoicefromcity", "invoicetocity", "ie_validatest", "seatgrade"
            , "buyerorgname", "makeoutcompname", "taxamount_invoice", "offset_invoice", "offsetamount",
            "inoutamount", "reasonfortransferout", "goodsname",
            "billno", "org", "company", "costcompany", "costdept", "paycompany", "description", "applier", "currency", "to_char(bizdate,'yyyy-MM-dd') as bizdate", "billtype", "summarytype", "id", "auditdate", "billstatus",
            "buyertaxno", "salertaxno_h", "invoicevalidatemessage", "invoicesequencenum", "invoicesequencenuminfo", "invoiceischange", "head_paydate"};
    /**
     * Invoice-order form of the outer list. invoicetype codes are remapped (0 to 3, 1 to 4, 2 to
     * 1, 3 to 10, anything else to an empty string). goodsname codes are turned into names from
     * InvoiceHeadNameType, resolved once at class load and embedded as SQL literals; codes without
     * a branch, such as 7, give an empty string. billstatus 'C' becomes 'E' and every other value
     * becomes 'A'. bizdate is formatted from invoicedate, and voucher columns are appended after
     * head_paydate.
     */
    public static final String[] joinSelectFields2 = {"invoicedate", "case when invoicetype='0' then '3'  when invoicetype='1' then '4'  when invoicetype='2' then '1'  when invoicetype='3' then '10'  else '' end as invoicetype", "invoicecode", "invoiceno",
            "totalamount", "0 as taxrate_invoice", "' ' as alltaxrate",
            "'3' as invoicefrom", "' ' as remark_invoice", "count", "passengername", "invoicefromcity", "invoicetocity", "ie_validatest", "' ' as seatgrade"
            , "'' as buyerorgname", "'' as makeoutcompname", "0 as taxamount_invoice", " false as offset_invoice", "offsetamount",
            "0 as inoutamount", "' ' as reasonfortransferout",
            "case when goodsname='0' then '" + InvoiceHeadNameType.getName("0") + "' when goodsname='1' then '" + InvoiceHeadNameType.getName("1") + "' when goodsname='2' then '" + InvoiceHeadNameType.getName("2") + "' when goodsname='3' then '" + InvoiceHeadNameType.getName("3") + "' when goodsname='4' then '" + InvoiceHeadNameType.getName("4") + "' when goodsname='5' then '" + InvoiceHeadNameType.getName("5") + "' when goodsname='6' then '" + InvoiceHeadNameType.getName("6") + "' when goodsname='9' then '" + InvoiceHeadNameType.getName("9") + "' when goodsname='10' then '" + InvoiceHeadNameType.getName("10") + "' else '' end as goodsname",
            "billno", "0 as org", "0 as company", "costcompany", "0 as costdept", "0 as paycompany", "' ' as description", "0 as applier", "currency", "to_char(invoicedate,'yyyy-MM-dd') as bizdate", "'er_invoiceorderbill' as billtype", "summarytype", "id", "auditdate", "case when billstatus='C' then 'E' else 'A' end as billstatus",
            "' ' as buyertaxno", "' ' as salertaxno_h", "' ' as invoicevalidatemessage", "'2' as invoicesequencenum", "' ' as invoicesequencenuminfo", "'1' as invoiceischange", "null as head_paydate", "'' as voucherdate", "vouchercode", "0 as vouchertype", "0 as vouchercreator", "0 as voucherid", "' ' as voucherinfo"};

    /**
     * Plane checking bill rows. invoicecode is the itinerary date formatted as yyyyMMdd, or '-'
     * when the date is null. ticketnum becomes invoiceno and travelername becomes passengername.
     * isdeductible becomes offset_invoice and totaltax becomes offsetamount. goodsname is mapped
     * from invoiceheadnametype with the same code list as above. bizdate comes from happenddate,
     * and applier from sourcebookedid.
     */
    public static final String[] planeCheckingBillSelectFields = {"itinerarydate as invoicedate", "case when invoicetype='0' then '3'  when invoicetype='1' then '4'  when invoicetype='2' then '1'  when invoicetype='3' then '10'  else '' end as invoicetype", "case when itinerarydate is null then '-' " +
            " else to_char(itinerarydate,'yyyyMMdd') end as invoicecode", "ticketnum as invoiceno",
            "totalamount", "systemtaxrate as taxrate_invoice", "alltaxrate",
            "'3' as invoicefrom", "' ' as remark_invoice", "1 as count", "travelername as passengername", "'' as invoicefromcity", "'' as invoicetocity", "'3' as ie_validatest", "' ' as seatgrade"
            , "'' as buyerorgname", "'' as makeoutcompname", "taxamount_invoice", "isdeductible as offset_invoice", "totaltax as offsetamount",
            "0 as inoutamount", "' ' as reasonfortransferout",
            "case when invoiceheadnametype='0' then '" + InvoiceHeadNameType.getName("0") + "' when invoiceheadnametype='1' then '" + InvoiceHeadNameType.getName("1") + "' when invoiceheadnametype='2' then '" + InvoiceHeadNameType.getName("2") + "'" +
                    " when invoiceheadnametype='3' then '" + InvoiceHeadNameType.getName("3") + "'" +
                    " when invoiceheadnametype='4' then '" + InvoiceHeadNameType.getName("4") + "'" +
                    " when invoiceheadnametype='5' then '" + InvoiceHeadNameType.getName("5") + "'" +
                    " when invoiceheadnametype='6' then '" + InvoiceHeadNameType.getName("6") + "'" +
                    " when invoiceheadnametype='9' then '" + InvoiceHeadNameType.getName("9") + "'" +
                    " when invoiceheadnametype='10' then '" + InvoiceHeadNameType.getName("10") + "' else '' end as goodsname",
            "billno", "org", "company", "expcommitcomnum as costcompany", "costdept", "paycompany", "description", "sourcebookedid as applier", "currency", "to_char(happenddate,'yyyy-MM-dd') as bizdate", "'er_invoiceorderbill' as billtype", "0 as summarytype", "id", "auditdate", "case when billstatus='C' then 'E' else 'A' end as billstatus",
            "' ' as buyertaxno", "' ' as salertaxno_h", "' ' as invoicevalidatemessage", "'2' as invoicesequencenum", "' ' as invoicesequencenuminfo", "'1' as invoiceischange", "null as head_paydate", "'' as voucherdate", "'' as vouchercode", "vouchertype", "vouchercreator", "0 as voucherid", "' ' as voucherinfo"};

    /**
     * Invoice-level columns that supply, among others, the systemtaxrate, alltaxrate, totaltax and
     * sourcebookedid names read by planeCheckingBillSelectFields; travelername, totaltax,
     * offset_invoice and sourcebookedid are placeholders here. Concatenating '' with systemtaxrate
     * turns the rate into text for alltaxrate.
     */
    public static final String[] invoiceInfoFields = {"invoicedate", "invoicenum", "billno", "expcommitcomnum",
            "invoiceheadnametype", "invoicetype", "auditdate", "billstatus", "'' as travelername", "currency",
            "0 as offsetamount", "systemtaxrate", "''||systemtaxrate as alltaxrate", "'3' as invoicefrom", "' ' as remark_invoice", "0 as totaltax", "'' as offset_invoice", "0 as sourcebookedid", "'' as voucherdate", "'' as vouchercode", "0 as voucherid", "' ' as voucherinfo", "null as head_paydate"};
    public static String invoiceInfoFieldsSQL = StringUtils.join(invoiceInfoFields, ",");

    /**
     * Same shape as invoiceInfoFields, but id is taken from settleid, and alltaxrate, invoicefrom
     * and remark_invoice are read as columns instead of being set to constants.
     */
    public static final String[] invoiceInfoJoinFields = {"settleid as id", "invoicedate", "invoicenum", "billno", "expcommitcomnum",
            "invoiceheadnametype", "invoicetype", "auditdate", "billstatus", "'' as travelername", "currency",
            "0 as offsetamount", "systemtaxrate", "alltaxrate", "invoicefrom", "remark_invoice", "0 as totaltax", "'' as offset_invoice", "0 as sourcebookedid", "'' as voucherdate", "'' as vouchercode", "0 as voucherid", "' ' as voucherinfo", "null as head_paydate"};

    /**
     * Per-ticket columns, with invoiceheadnametype and invoicetype left empty. The tax amount is
     * the sum of order tax and service tax, so 12.00 and 3.00 give 15.00. settlemain and
     * settledept fill costcompany and costdept.
     */
    public static final String[] planeCheckingInfoFields = {"id", "itinerarydate", "ticketnum", "ordernum", "org", "company", "settlemain as costcompany", "0 as paycompany", "settledept as costdept",
            "' ' as description",
            "'' as invoiceheadnametype", "'' as invoicetype",
            "happenddate", "travelername", "currency", "totalamount", "orderdeductrate", "orderamounttax+serviceamounttax as taxamount_invoice",
            "isdeductible", "sourcebookedid", "' ' as invoicevalidatemessage", "'2' as invoicesequencenum", "' ' as invoicesequencenuminfo", "'1' as invoiceischange",
            "'' as voucherdate", "vouchernum as vouchercode", "0 as voucherid", "' ' as voucherinfo","0 as vouchertype","0 as vouchercreator", "null as head_paydate"};
    /**
     * Comma-joined form of planeCheckingInfoFields, built once at class load.
     */
    public static String planeCheckingInfoFieldsSQL = StringUtils.join(planeCheckingInfoFields, ",");

    /**
     * Invoice-order invoice rows. settleamountwithtax is used as totalamount, invoicetax as
     * offsetamount and invoicenum as invoiceno. The raw invoiceheadnametype code fills both
     * buyerorgname and goodsname, without the name lookup used in the lists above. The tax amount
     * is fixed at 0.00 and count at 1.
     */
    public static final String[] mainSelectInvoiceFields = {"invoicedate",
            "invoicetype as invoicetype", "invoicecode", "invoicenum as invoiceno",
            "settleamountwithtax as totalamount",
            "' ' as taxrate_invoice", "' ' as alltaxrate", "'3' as invoicefrom", "' ' as remark_invoice",
            "1 as count", "'' as passengername", "'' as invoicefromcity",
            "'' as invoicetocity", "'3' as ie_validatest", "' ' as seatgrade"
            , "invoiceheadnametype as buyerorgname", "'' as makeoutcompname", "0.00 as taxamount_invoice"
            , "0 as offset_invoice", "0 as inoutamount",
            "' ' as reasonfortransferout", "invoicetax as offsetamount", "invoiceheadnametype as goodsname",
            "billno", "0 as company", "expcommitcomnum as costcompany", "0 as applier", "currency", "org as org", "0 as paycompany", "0 as costdept",
            "' ' as description",
            "to_char(invoicedate,'yyyy-MM-dd') as bizdate", "'er_invoiceorderbill' as billtype",
            "0 as summarytype", "id", "auditdate", "billstatus", "vouchernum as vouchercode", "' ' as voucherinfo", "null as head_paydate"};

    /**
     * Comma-joined form of mainSelectInvoiceFields.
     */
    public static String mainSelectInvoiceFieldsSQL = StringUtils.join(mainSelectInvoiceFields, ",");

}
