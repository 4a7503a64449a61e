/*
 * Drives the developer toolbar of a daily reimbursement bill (pk 7001) through Runner in form
 * mode, with records and server replies read from classpath resources. Selected invoice rows are
 * fetched from the invoice cloud and offered as a file. A second button opens the cost company's
 * invoice cloud setting for edit. Both buttons stay hidden until the Shift+M shortcut is pressed.
 */
package kd.fi.er.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.runner.Runner;

/** The developer buttons on a reimbursement bill, run as the runner's form kind does (invoice cloud: the stand-in server). */
class DevUtilsFormPluginTest {

    private static String form(String... steps) throws Exception {
        String dir = "/kd/fi/er/business/aef/";
        // The resources are found through getResource and turned into file paths, so they must
        // exist as files on disk.
        String records = Path.of(DevUtilsFormPluginTest.class.getResource(dir + "records.json").toURI()).toString();
        String server = Path.of(DevUtilsFormPluginTest.class.getResource(dir + "server.json").toURI()).toString();
        String[] head = {"form", "--records", records, "--server", server, "--form", "er_dailyreimbursebill", "--type", "bill",
            "--plugin", DevUtilsFormPlugin.class.getName(), "--pk", "7001"};
        // head and steps are joined into one argument array with the steps last, so each test
        // passes only its own actions.
        String[] all = new String[head.length + steps.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(steps, 0, all, head.length, steps.length);
        return Runner.run(all);
    }

    @Test
    void theSelectedInvoicesAreFetchedFromTheInvoiceCloudAsAFile() throws Exception {
        String out = form("--select", "invoiceentry:0,1", "--item", "tbmain:getinvoicejson");
        // bxd_key is the form id and the pk joined by "_", and the serial numbers of the two
        // selected rows are joined by a comma.
        assertTrue(out.contains("server got: POST /m4/invoice/query?") && out.contains("\"bxd_key\":\"er_dailyreimbursebill_7001\"")
            && out.contains("\"serialNo\":\"S-1,S-2\""), out);
        assertTrue(out.contains("openUrl tempfile/") && out.contains("/invoice.json"), out);
    }

    @Test
    void withoutSelectedRowsNothingIsFetched() throws Exception {
        String out = form("--item", "tbmain:getinvoicejson");
        assertTrue(out.contains("tip select rows first!"), out);
        assertFalse(out.contains("server got:"), out);
    }

    @Test
    void theInvoiceCloudSettingOfTheCostCompanyOpens() throws Exception {
        String out = form("--item", "tbmain:gotoinvcfg");
        assertTrue(out.contains("showForm BaseShowParameter{formId=er_bd_kdinvoicecloudcfg, status=EDIT, billStatus=EDIT, pkId=31"), out);
    }

    @Test
    void theButtonsAreHiddenUntilShiftM() throws Exception {
        // 16 and 77 are the key codes of Shift and M.
        String out = form("--event", "devutils:shortCuts=[16,77]");
        assertTrue(out.contains("client action setShortCuts [[{\"shortCuts\":\"shift+m\",\"type\":\"keyUp\"}]]"), out);
        // The buttons must be hidden before they are shown.
        assertTrue(out.indexOf("visible false getinvoicejson,gotoinvcfg") < out.indexOf("visible true getinvoicejson,gotoinvcfg"), out);
    }
}
