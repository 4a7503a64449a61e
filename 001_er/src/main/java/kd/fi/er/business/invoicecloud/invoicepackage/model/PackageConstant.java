/*
 * Holds the string keys shared by the quick-reimbursement package code. These are client-type
 * codes compared with the operation's client type, custom-parameter keys written to the build
 * parameter, and entity names.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.model;

public class PackageConstant {
    /***
     * 移动端一键报销
     */
    public static final String CLIENT_TYPE_MOB = "0";
    /**
     * The factory compares client types with equals against these two codes only, so any other
     * code matches neither branch.
     */
    public static final String CLIENT_TYPE_PC = "1";

    public static final String INVOICE_VOS = "invoicevos";
    public static final String SERIAL_NOS = "invoicevos";
    /**
     * The selected-invoice JSON is read from the form's custom parameters under this key and
     * written back to the build parameter under the same key.
     */
    public static final String SELECTED_INVOICE_INFO_BO = "selectedInvoiceInfoBo";


    public static final String PACKAGE_IMPORT_PC = "package_import_pc";
    public static final String PACKAGE_IMPORT_MOB = "package_import_mob";
    public static final String PACKAGE_IMPORT = "PACKAGE_IMPORT";
    public static final String PACKAGE_PLUGIN_SIGN = "PACKAGE_SIGN";
    public static final String PACKAGE_CLICK_SIGN = "PACKAGE_CLICK_SIGN";
    public static final String PACKAGE_CLICK_KEY = "package_clickKey";
    public static final String PACKAGE_CLIENT_SIGN = "PACKAGE_CLIENT_SIGN";

    public static final String COST_COMPANY = "costcompany";


    public static final String META_INVOICE_PG_INFO = "er_invoicepginfo";
    /**
     * The factory queries this same entity name, written there as a literal.
     */
    public static final String META_REIM_SERVICE_PG = "er_reimservicepg";


    public static final String PACKAGE_APPLIER = "package_applier";
    public static final String PACKAGE_ORG = "package_org";
    public static final String PACKAGE_COMPANY = "package_company";
    public static final String PACKAGE_COSTCOMPANY = "package_costCompany";
    public static final String PACKAGE_CURRENCY = "package_currency";

    public static final String MSCAN_TYPE = "mscantype";


    public static final String REIM_CONFIG = "reimconfig";

}
