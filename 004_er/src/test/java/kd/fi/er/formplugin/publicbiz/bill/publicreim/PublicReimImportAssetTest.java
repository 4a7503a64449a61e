/*
 * Opens the asset-import form under public reimbursement 51 with PublicReimImportAsset. It checks
 * the rows the plugin builds from the parent's invoice items and what it returns on OK. The helper
 * pick puts the fixed parent, form and plugin arguments in front of the steps a test passes, so
 * each test states only its selections and clicks.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Adding assets to a public reimbursement: the invoice items not yet tied to an asset are offered; the picked ones go back. */
class PublicReimImportAssetTest {

    /**
     * Item 712 already appears in assetandinvoiceitem, so only 711 and 713 should be offered. Each
     * item reaches its invoice through invoiceheadentryid: 711 gives INV-1 with type 01 and 713
     * gives INV-2 with type 04. The form shows these types as the er_invoicetype records 601 and
     * 602.
     */
    private static String pick(String... steps) {
        String[] args = {"--parent", "er_publicreimbursebill=51", "--form", "er_importasset", "--type", "form",
            "--plugin", PublicReimImportAsset.class.getName()};
        // copyOf pads the fixed arguments with nulls up to the full length, and arraycopy then
        // overwrites that tail with the steps in their given order.
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return JobRun.form("""
            {"_fields": {"er_importasset": {"entryentity.entryid": "long", "entryentity.itemname": "text", "entryentity.itemamount": "decimal",
                                            "entryentity.invoiceno": "text", "entryentity.invoicetype": "basedata:er_invoicetype"}},
             "er_invoicetype": [{"id": 601, "number": "01", "name": "Special VAT", "enable": "1"}, {"id": 602, "number": "04", "name": "Ordinary", "enable": "1"}],
             "er_publicreimbursebill": [{"id": 51, "billno": "PR-51", "billstatus": "A",
               "invoiceentry": [{"id": 701, "invoiceno": "INV-1", "invoicetype": "01"}, {"id": 702, "invoiceno": "INV-2", "invoicetype": "04"}],
               "invoiceitementry": [{"id": 711, "invoiceheadentryid": 701, "itemname": "Laptop", "itemamount": 5000.0},
                                    {"id": 712, "invoiceheadentryid": 701, "itemname": "Mouse", "itemamount": 100.0},
                                    {"id": 713, "invoiceheadentryid": 702, "itemname": "Desk", "itemamount": 800.0}],
               "assetandinvoiceitem": [{"invoiceitementryid": 712}]}]}
            """, all);
    }

    @Test
    void unboundItemsAreOfferedAndThePickedOnesReturned() {
        String out = pick("--select", "entryentity:1", "--click", "btn_ok");
        // Cutting the output at the entryentity data limits the checks to the form's rows, not the
        // records printed before them.
        String rows = out.substring(out.indexOf("data {\"entryentity\""));
        // one row per unbound item, with its invoice's number and type
        for (String part : new String[] {"\"itemname\":\"Laptop\"", "\"entryid\":711", "\"invoiceno\":\"INV-1\"", "\"invoicetype\":{\"id\":601}",
            "\"itemname\":\"Desk\"", "\"entryid\":713", "\"invoiceno\":\"INV-2\"", "\"invoicetype\":{\"id\":602}", "\"itemamount\":800"}) {
            assertTrue(rows.contains(part), part + " in " + rows);
        }
        // Mouse is item 712, which is already bound to an asset, so it must not be offered.
        assertFalse(rows.contains("Mouse"), rows);
        // Selecting entryentity row index 1 returns [713], the Desk item, and the closed line
        // follows directly after it.
        assertTrue(out.contains("returned [713]\nclosed"), out);
        // nothing picked: the form closes returning nothing
        String none = pick("--click", "btn_ok");
        assertTrue(none.contains("closed"), none);
        // Clicking OK with no selection closes the form without printing any returned line.
        assertFalse(none.contains("returned"), none);
    }
}
