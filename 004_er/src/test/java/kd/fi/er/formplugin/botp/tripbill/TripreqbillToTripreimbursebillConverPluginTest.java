/*
 * Runs the runner's convert from one trip request to a trip reimbursement, working per trip row
 * (srcentry tripentry), and reads the printed bill. The records hold three trip expense items, an
 * app parameter for the org, two places, and a plane order not yet reimbursed. The plane order
 * points back to the request by bill number and trip id. The checks look at the expense rows, the
 * trip's day count and the bill's offset totals.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** A trip request pushed to a trip reimbursement: each trip gets a row per default trip expense item, over the trip's days. */
class TripreqbillToTripreimbursebillConverPluginTest {

    @Test
    void tripsGetTheDefaultExpenseItems(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Items 70 and 71 are enabled and default, and 72 is not default, so only the first two
        // should become rows. The plane order names TR-1 in oabillnum and trip 11 in tripid,
        // matching the request's trip row.
        Files.writeString(records, """
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"ordertripreimburse": "1"}}],
             "_fields": {"er_tripentryedit": {"tripArea": "ref:er_triparea"}},
             "bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
             "bos_org": [{"id": 100000, "name": "Head Co", "number": "HQ"}],
             "bd_currency": [{"id": 7, "name": "CNY", "amtprecision": 2}],
             "bd_admindivision": [{"id": 901, "name": "Shenzhen"}, {"id": 902, "name": "Beijing"}],
             "er_tripexpenseitem": [{"id": 70, "name": "Hotel", "enable": true, "isdefault": true, "isoffset": false, "taxrate": 6},
                                    {"id": 71, "name": "Meals", "enable": true, "isdefault": true, "isoffset": false},
                                    {"id": 72, "name": "Taxi", "enable": true, "isdefault": false}],
             "er_tripreqbill": [{"id": 1, "billno": "TR-1", "billstatus": "E", "applier": {"id": 1001}, "company": {"id": 100000},
                "costcompany": {"id": 100000}, "currency": {"id": 7}, "istravelers": false, "iscurrency": false,
                "tripentry": [{"id": 11, "from": {"id": 901}, "to": {"id": 902}, "startdate": "2024-03-05", "enddate": "2024-03-08",
                               "vehicle": "1", "vehicles": "1", "tripentrysourceid": "11", "travelers": []}]}],
             "er_planebill": [{"id": 5, "billno": "PL-1", "ordernum": "PL-1", "oabillnum": "TR-1", "tripid": "11", "orderstatus": "10000",
                "producttype": "1", "isreimburse": "0", "totalamount": 800.00, "company": {"id": 100000}, "currency": {"id": 7}}]}
            """);
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_tripreqbill", "--to", "er_tripreimbursebill",
            "--srcentry", "tripentry", "--plugin", TripreqbillToTripreimbursebillConverPlugin.class.getName(), "--pk", "1");
        // Rows are numbered in item order: item 70 is seq 1 and item 71 is seq 2.
        assertTrue(out.contains("\"entryentity\":[{\"seq\":1,\"expenseitem_id\":70,"), out);
        assertTrue(out.contains("{\"seq\":2,\"expenseitem_id\":71,"), out);
        // Taxi, item 72, has isdefault false and must not appear.
        assertFalse(out.contains("\"expenseitem_id\":72"), out);
        // The day count is end day minus start day, 8 − 5 = 3, and both dates are copied to the
        // trip fields.
        assertTrue(out.contains("\"caldaycount\":3,\"trip2startdate\":\"2024-03-05\",\"trip2enddate\":\"2024-03-08\""), out);
        // the request's unreimbursed order is taken up: the bill's totals are worked out again after it
        assertTrue(out.contains("\"monthsettleamount\":0,\"totaloffsetamount\":0"), out);
    }
}
