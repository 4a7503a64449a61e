/*
 * Covers the mobile one-click reimbursement path in three separate Runner runs: the home page
 * scan, the one-click list page, and the new daily reimbursement bill. RECORDS ties them together.
 * Bill setting 7603 is marked for fast reimbursement and links business item MEAL (7602) and group
 * 7601. Invoice package record 7604 shares that item and group, and its plug-in path and click
 * sign name the daily reimbursement import plug-in. The second test checks what a click on the
 * setting passes on. The third test feeds equivalent parameters into the bill's plug-in, so
 * together they cover the hand-over from list to bill.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.mob.ImportInvoiceInMainPageMobPlugin;
import standin.runner.Runner;

/**
 * One-click reimbursement on mobile: the home page's scan picks invoices in the invoice cloud, the one-click page
 * lists the business items set up for it, and a chosen item opens its bill with the invoices and import plug-in, which
 * imports them into the new bill.
 */
class QuickReimburseListMobTest {

    /**
     * The er_stdconfig row sets the key invoicecloud.invoicecloudxh to true for these runs. The
     * er_quickreimmob record holds cost company 100000, and the second test expects that company
     * back as package_costCompany.
     */
    private static final String RECORDS = """
        {"er_stdconfig": [{"id": 48, "key": "invoicecloud.invoicecloudxh", "value": "true"}],
         "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]}],
         "bd_accountingsys": [{"id": 2, "org": {"id": 100000}, "basecurrency": {"id": 1}, "exratetable": {"id": 3, "_entity": "bd_exratetable"}}],
         "er_billgroup": [{"id": 7601, "number": "er_dailyreimbursebill", "name": "Daily expenses", "controlfield": "bizitem"}],
         "er_standard_type": [{"id": 7602, "number": "MEAL", "name": "Meals"}],
         "er_bill_setting": [{"id": 7603, "number": "S-MEAL", "name": "Meal reimbursement", "formtitle": "Meals", "group": {"id": 7601},
           "bizitem": {"id": 7602}, "reimbursetype": "1", "fastreimburse": true, "enable": "1", "createorg": {"id": 100000},
           "createtime": "2024-01-01", "picturefield": ""}],
         "er_invoicepginfo": [{"id": 7604, "number": "P-MEAL", "name": "Meal import", "clienttype": "0", "bizitem": {"id": 7602},
           "billgroup": {"id": 7601}, "isdefault": true, "enable": "1", "clicksign": "btn_add_invoice",
           "pluginpath": "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimMobPlugin"}],
         "er_quickreimmob": [{"id": 7699, "costcompany": {"id": 100000}, "applier": {"id": 1001}, "company": {"id": 100000},
           "org": {"id": 100000}, "currency": {"id": 1}}]}
        """;

    @Test
    void theHomePagesScanHandsThePickedInvoicesToTheOneClickPage(@TempDir Path dir) throws Exception {
        // The --return JSON is what the collecting page hands back to the plug-in after the scan:
        // one invoice, serial S1, with no attachments.
        String out = Runner.run("form", "--records", config(), "--records", file(dir, "r.json", RECORDS),
            "--form", "er_mainpage_mob", "--type", "mobileform", "--plugin", ImportInvoiceInMainPageMobPlugin.class.getName(),
            "--click", "mscanquickreim",
            "--return", "{\"invoiceData\": [{\"serialNo\": \"S1\", \"invoiceType\": \"1\", \"invoiceNo\": \"0001\", \"totalAmount\": 106.00}], \"attachData\": []}");
        // The scan must first open the collecting page with the company info. Once that page
        // returns, the scan opens the one-click page carrying the invoice JSON and the scan type,
        // so all five strings must appear in the same log.
        assertTrue(out.contains("showForm MobileFormShowParameter{formId=rim_inv_collect_mobile"), out);
        assertTrue(out.contains("companyInfo=[{taxNo=91000000000000000B, name=Head office}]"), out);
        assertTrue(out.contains("showForm MobileFormShowParameter{formId=er_quickreimmob"), out);
        assertTrue(out.contains("\"serialNo\":\"S1\""), out);
        assertTrue(out.contains("mscantype=mscanquickreim"), out);
    }

    @Test
    void theChosenItemOpensItsBillWithTheInvoicesAndImportPlugin(@TempDir Path dir) throws Exception {
        // selectedInvoiceInfoBo is a JSON string nested inside a JSON value, which is why its
        // quotes are escaped twice. The click on 7603 picks the meal bill setting by its record
        // id.
        String out = Runner.run("form", "--records", config(), "--records", file(dir, "r.json", RECORDS),
            "--form", "er_quickreimmob", "--type", "mobile", "--plugin", QuickReimburseListMob.class.getName(),
            "--param", "selectedInvoiceInfoBo=\"{\\\"invoiceVOs\\\":[{\\\"serialNo\\\":\\\"S1\\\",\\\"invoiceNo\\\":\\\"0001\\\"}]}\"",
            "--control", "costcompany=kd.bos.form.field.BasedataEdit", "--control", "lb_name=kd.bos.form.control.Label",
            "--control", "imageap_photo=kd.bos.form.control.Image", "--click", "7603");
        // The name label is filled from user 1001, the applier on the er_quickreimmob record.
        assertTrue(out.contains("control lb_name text=Li Lei"), out);
        // The opened form is the mobile bill form for the setting's group number
        // er_dailyreimbursebill.
        assertTrue(out.contains("showForm MobileBillShowParameter{formId=er_dailyreimbursebill_mob"), out);
        // PACKAGE_SIGN carries the package record's plug-in path, and the third test passes the
        // same value back in.
        assertTrue(out.contains("PACKAGE_SIGN=kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimMobPlugin"), out);
        assertTrue(out.contains("package_costCompany=bos_org{id=100000"), out);
        assertTrue(out.contains("\"serialNo\":\"S1\""), out);
        // The setting's business item reaches the bill by its number, MEAL, not by its id 7602.
        assertTrue(out.contains("bizitem=MEAL"), out);
    }

    @Test
    void theNewBillImportsTheInvoicesItWasOpenedWith(@TempDir Path dir) throws Exception {
        // The _fields block declares the bill's reference and entry fields. No
        // er_dailyreimbursebill record is loaded and no --pk is given, so the run works on a new,
        // empty bill.
        String fields = file(dir, "fields.json", """
            {"er_stdconfig": [{"id": 48, "key": "invoicecloud.invoicecloudxh", "value": "true"}],
             "_fields": {"er_dailyreimbursebill": {"applier": "ref:bos_user", "org": "ref:bos_org", "costdept": "ref:bos_org",
               "company": "ref:bos_org", "costcompany": "ref:bos_org", "currency": "ref:bd_currency",
               "expenseentryentity": {"kind": "entry"}, "invoiceentry": {"kind": "entry"}, "invoiceitementry": {"kind": "entry"},
               "accountentry": {"kind": "entry"}, "writeoffmoney": {"kind": "entry"}, "writeoffapply": {"kind": "entry"}}}}
            """);
        // These parameters follow what the list page passes on. package_clickKey matches the
        // package record's click sign btn_add_invoice, and the invoice now carries date, type and
        // item detail.
        String out = Runner.run("form", "--records", config(), "--records", fields, "--form", "er_dailyreimbursebill", "--type", "mobile",
            "--plugin", ImportInvoiceForDailyReimMobPlugin.class.getName(),
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--control", "vectorap111=kd.bos.form.control.Vector",
            "--default", "bizdate=2024-03-05", "--default", "deductibletaxshowtype=1", "--default", "automapinvoice=true",
            "--default", "writeofftype=\"0\"",
            "--param", "PACKAGE_SIGN=" + ImportInvoiceForDailyReimMobPlugin.class.getName(), "--param", "package_clickKey=btn_add_invoice",
            "--param", "package_applier={\"id\": 1001}", "--param", "package_org={\"id\": 100000}",
            "--param", "package_company={\"id\": 100000}", "--param", "package_costCompany={\"id\": 100000}",
            "--param", "package_currency={\"id\": 1}",
            "--param", "selectedInvoiceInfoBo=\"{\\\"invoiceVOs\\\":[{\\\"serialNo\\\":\\\"S1\\\",\\\"invoiceType\\\":\\\"1\\\","
                + "\\\"invoiceNo\\\":\\\"0001\\\",\\\"invoiceDate\\\":\\\"2024-03-01\\\",\\\"totalAmount\\\":106.00,"
                + "\\\"items\\\":[{\\\"goodsName\\\":\\\"餐费\\\",\\\"taxRate\\\":0.06,\\\"taxAmount\\\":6.00,"
                + "\\\"detailAmount\\\":100.00}]}]}\"");
        // The applier comes from package_applier, and cost department 100000 is filled in right
        // after it.
        assertTrue(out.contains("\"applier\":{\"id\":1001},\"costdept\":{\"id\":100000}"), out);
        assertTrue(out.contains("\"serialno\":\"S1\""), out);
        // The single invoice of 106.00 becomes one expense row for item 70 at the full 106, tax
        // included.
        assertTrue(out.contains("\"expenseitem\":{\"id\":70},") && out.contains("\"expenseamount\":106,"), out);
        assertTrue(out.contains("control lbl_invoicecount text=1"), out);
    }
}
