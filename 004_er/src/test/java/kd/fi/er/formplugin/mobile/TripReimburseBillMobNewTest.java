/*
 * Runs the mobile trip reimbursement forms through Runner.run over JSON records written to a
 * temporary directory, then checks the text log. One test adds a trip expense item end to end. The
 * bill's plugin opens the item picker, the picked id opens the item page, and that page's plugin
 * is entered to type an amount and save. The saved row and the recalculated totals then land back
 * in the bill. The other tests cover the reimbursement list with its approval records and new-bill
 * menu, and the order detail page that pairs orders with their kinds.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The mobile trip reimbursement: its list, and a trip expense picked, filled on its item page and added to the bill. */
class TripReimburseBillMobNewTest {

    @Test
    void anItemFilledOnItsPageIsAddedToTheTripAndTheTotalsFollow(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Bill 6601 is a draft with one trip holding one 300.00 item, applied for by user 1001 of
        // department 100010. The _fields block types the item page's fields and the bill's fields,
        // references included, so values typed on the item page and copied back keep their kinds.
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}, {"id": 100010, "number": "1000.10",
            "name": "Sales", "parent": {"id": 100000}}], "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity":
            [{"dpt": {"id": 100010}, "ispartjob": false}]}], "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "sign": "¥",
            "amtprecision": 2}], "er_tripreimbursebill": [{"id": 6601, "billno": "TRB-601", "billstatus": "A", "company": {"id": 100000},
            "costcompany": {"id": 100000}, "currency": {"id": 1}, "applier": {"id": 1001}, "org": {"id": 100010}, "loanchecktype": "2",
            "editentry": "0", "tripreimbursementamount": 0.0, "tripreimbursecuramount": 0.0, "encashamount": 0.0, "notpayamount": 0.0,
            "payamount": 0.0, "tripentry": [{"tripcurrency": {"id": 1}, "tripexchangerate": 1.0, "tripquotetype": "0", "entryentity":
            [{"entrycurrency": {"id": 1}, "exchangerate": 1.0, "orientryamount": 300.0, "orientryappamount": 0.0, "taxamount": 0.0,
            "approvetax": 0.0, "entryamount": 300.0, "entryappamount": 0.0}]}], "accountentry": [], "clearloanentry": [],
            "deductibletaxshowtype": 0, "totaloffsetamount": 0.0}], "er_tripexpenseitem": [{"id": 812, "number": "MISC", "name": "Misc",
            "attribute": "6", "enable": true}], "_fields": {"er_tripitem_edit_mb": {"currency": "ref:bd_currency", "company": "ref:bos_org",
            "org": "ref:bos_org", "costdept": "ref:bos_org", "costcompany": "ref:bos_org", "iscurrency": "boolean", "isopentripstd":
            "boolean", "isopenhighseasontripstd": "boolean", "tripstandcon": "boolean", "ismultiexpitem": "boolean", "istravelers": "boolean",
            "ismulwayto": "boolean", "billstatus": "text", "entryentity.entrycurrency": "ref:bd_currency", "entryentity.exchangerate":
            "decimal", "entryentity.expenseitem": "ref:er_tripexpenseitem", "entryentity.orientryamount": "decimal",
            "entryentity.orientryappamount": "decimal", "entryentity.taxamount": "decimal", "entryentity.taxrate": "decimal",
            "entryentity.airportconstructionfee": "decimal", "entryentity.approvetax": "decimal", "entryentity.entryamount": "decimal",
            "entryentity.entryappamount": "decimal", "entryentity.trip2travelers": "mulbasedata:bos_user", "entryentity.trip2startdate":
            "date", "entryentity.trip2enddate": "date", "entryentity.travelcostcompany": "ref:bos_org", "entryentity.travelcostdept":
            "ref:bos_org", "entryentity.travelhappendate": "date", "entryentity.highseasondaycount": "int", "entryentity.caldaycount": "int",
            "entryentity": {"kind": "entry", "rows": 1}, "entryentity.offset": "boolean", "entryentity.deductibletax": "decimal",
            "entryentity.itemfrom": "text", "entryentity.travelexpenseitem": "ref:er_tripexpenseitem", "entryentity.travelquotactldept":
            "ref:bos_org", "entryentity.trip2from": "ref:bd_admindivision", "entryentity.trip2to": "ref:bd_admindivision",
            "entryentity.notaxamount": "decimal", "entryentity.orientrycurrencyamount": "decimal", "entryentity.iteminoutamount": "decimal",
            "entryentity.price": "decimal", "headhappendate": "date", "bizdate": "date"}, "er_tripreimbursebill": {"deductibletaxshowtype":
            "int", "tripentry.entryentity.deductibletax": "decimal", "tripentry.entryentity.iteminoutamount": "decimal",
            "tripentry.entryentity.notaxamount": "decimal", "tripentry.entryentity.price": "decimal", "tripentry.entryentity.curprice":
            "decimal", "tripentry.entryentity.orientryappamount": "decimal", "tripentry.entryentity.entryappamount": "decimal",
            "tripentry.entryentity.taxamount": "decimal", "tripentry.entryentity.approvetax": "decimal", "tripentry.entryentity.taxrate":
            "decimal", "tripentry.entryentity.offsetamount": "decimal", "tripentry.entryentity.airportconstructionfee": "decimal",
            "tripentry.entryentity.offset": "boolean", "tripentry.entryentity.expenseitem": "ref:er_tripexpenseitem"}}}
            """);
        String label = "kd.bos.form.control.Label";
        String basedata = "kd.bos.form.field.BasedataEdit";
        // The steps run in order. The add button opens the expense item list, and --return answers
        // it with item 812. --enter switches to the item page plugin, row 0's amount becomes
        // 260.00, and bar_save closes the page back into the bill.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbursebill", "--type", "mobile", "--pk", "6601",
            "--plugin", TripReimburseBillMobNew.class.getName(), "--control", "lab_dept=" + label, "--control", "lab_position=" + label,
            "--control", "totalamountlab=" + label, "--control", "std_entrycostcenter=" + basedata, "--control", "travelexpenseitem=" + basedata,
            "--control", "travelcostcenter=" + basedata, "--control", "travelcostcompany=" + basedata,
            "--control", "trip2travelers=kd.bos.form.field.MulBasedataEdit",
            "--click", "btn_addtripitem", "--return", "[812]", "--enter", TripReimburseNewSecondViewMobPlugin.class.getName(),
            "--value", "orientryamount@0=260.00", "--click", "bar_save");
        assertTrue(out.contains("billFormId=er_tripexpenseitem"), out);
        // The item page opens for item 812 with index -1. Saving returns index 1, the position of
        // the new row after the existing item at 0.
        assertTrue(out.contains("customParams={tripexpenseitem=812, index=-1"), out);
        assertTrue(out.contains("returned {\"index\":1}"), out);
        assertTrue(out.contains("\"expenseitem\":{\"id\":812}") && out.contains("\"orientryamount\":260,\"approvetax\":0,\"orientryappamount\":260"), out);
        // The trip total adds the new 260 to the existing 300, giving 560. The approved total is
        // 260, because the existing item's approved amount is 0 and the new item's approved amount
        // equals its amount.
        assertTrue(out.contains("\"triporiamount\":560,") && out.contains("\"tripapporiamount\":260,"), out);
        // With no travellers given, the new item takes the applier, user 1001.
        assertTrue(out.contains("\"trip2travelers\":[{\"fbasedataid\":{\"id\":1001}}]"), out);
    }

    @Test
    void theListShowsTripReimbursementsInProgressAndOpensOneWithItsApprovals(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("list.json");
        // Bill 6801 has status B and bill 6802 has status G; only 6801 is expected in the
        // in-progress list.
        Files.writeString(records, """
            {"er_tripreimbursebill": [{"id": 6801, "billno": "TRB-801", "billstatus": "B", "encashamount": 10.00},
              {"id": 6802, "billno": "TRB-802", "billstatus": "G", "encashamount": 0.00}]}
            """);
        // --open 6801 opens that row's approval records. The menu item then shows the mobile bill
        // form for a new reimbursement.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbursebill", "--type", "mobilelist",
            "--plugin", TripReimburseList.class.getName(), "--control", "tabap=kd.bos.form.container.Tab",
            "--open", "6801", "--menu", "menu:new_tripreimburse");
        assertTrue(out.contains("rows [6801]"), out);
        assertTrue(out.contains("formId=er_approvalrecord") && out.contains("EntityName=er_tripreimbursebill, billId=6801"), out);
        assertTrue(out.contains("shown MobileBillShowParameter{formId=er_tripreimbursebill_mob"), out);
    }

    @Test
    void theOrderDetailPageShowsTheOrdersOfSupportedKindsOnly(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("orders.json");
        Files.writeString(records, """
            {"bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
             "er_planebill": [{"id": 8201, "billno": "PL-1", "ordernum": "ORD-1", "flightno": "MU5101"}]}
            """);
        // ordernum and orderformid are comma lists paired by position: ORD-1 with the plane bill
        // and ORD-9 with the ship bill. The plane order is loaded and shown with its title. The
        // ship bill kind is refused with an error naming it, which does not stop the supported
        // order from showing.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_reimburse_detail_mb", "--type", "mobileform",
            "--param", "ordernum=ORD-1,ORD-9", "--param", "orderformid=er_planebill,er_shipbill", "--param", "currencyId=1",
            "--plugin", ErReimburseDetailMobPlugin.class.getName());
        assertTrue(out.contains("\"orderformid\":\"er_planebill\",\"title\":\"机票\"") && out.contains("\"orderNum\":\"ORD-1\""), out);
        assertTrue(out.contains("error 您当前选定的订单类型为er_shipbill, 目前系统只支持机票订单，酒店订单,用车订单,火车订单"), out);
    }
}
