/*
 * Drives the mobile contract bill plugin and its child-page plugins for plan, party, term and
 * project rows through JobRun, always on bill 7. Each test clicks an add button or taps a row,
 * enters the child page's plugin, edits a row and saves. It then checks both the data the page
 * started with and the row written back to the contract. The records come from
 * ContractBillEditTest by String.replace, so each replace target must match that text exactly;
 * otherwise the records stay unchanged.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The contract bill on mobile: its entry pages open with the bill's state; submitting needs a business category. */
class ContractBillMobPluginTest {

    /**
     * Declares contractparty, projecttype and payterms as base-data edit controls for the run. Pk
     * 7 selects the contract, and steps follow the fixed arguments.
     */
    static String open(String records, String... steps) {
        List<String> args = new ArrayList<>(List.of("--form", "er_contractbill", "--type", "mobile", "--pk", "7",
            "--plugin", ContractBillMobPlugin.class.getName(), "--control", "contractparty=kd.bos.form.field.BasedataEdit",
            "--control", "projecttype=kd.bos.form.field.BasedataEdit", "--control", "payterms=kd.bos.form.field.BasedataEdit"));
        args.addAll(Arrays.asList(steps));
        return JobRun.form(records, args.toArray(new String[0]));
    }

    private static String records() {
        // Inserts costcompany, org and applier right after the company entry. The test that strips
        // costcompany again relies on this exact inserted text.
        return ContractBillEditTest.records().replace("\"company\": {\"id\": 100000},",
            "\"company\": {\"id\": 100000}, \"costcompany\": {\"id\": 100000}, \"org\": {\"id\": 100000}, \"applier\": {\"id\": 1001},");
    }

    @Test
    void planButtonOpensThePlanPageOfTheBill() {
        // index=-1 marks a new plan row; compare index=1 when an existing party row is tapped.
        // billstatus=A passes the contract's state to the page.
        String out = open(records(), "--click", "btn_plan_add");
        assertTrue(out.contains("shown MobileBillShowParameter{formId=er_contractplan_mb, status=ADDNEW, billStatus=ADDNEW, "
            + "customParams={isquerybudget=null, billstatus=A, index=-1, parentformstatus=ADDNEW, std_costcenter=null}}"), out);
        // the bill shows its plan rows in delete-able cards; project rows are empty and folded away
        assertTrue(out.contains("\"contractprojectflex\":false,\"projectentryentity\":false"), out);
    }

    @Test
    void submitNeedsABusinessCategoryAndAChangeBillOpensTheChangePlanPage() {
        // Without a business category, submit stops with the fill-in tip.
        assertTrue(open(records(), "--op", "submit").contains("tip 请按要求填写“业务分类”。"));
        // The same button on a change bill (biztype_changebill) opens the change plan page,
        // er_contractplan_change_mb.
        String change = open(records().replace("\"detailtype\": \"biztype_applybill\"", "\"detailtype\": \"biztype_changebill\""),
            "--click", "btn_plan_add");
        assertTrue(change.contains("shown MobileBillShowParameter{formId=er_contractplan_change_mb,"), change);
        // Without a cost company, the plan button gives an error instead of opening the page.
        assertTrue(open(records().replace("\"costcompany\": {\"id\": 100000},", ""), "--click", "btn_plan_add")
            .contains("error 费用承担公司为空，请联系管理员设置。"));
    }

    @Test
    void planPageAddsItsRowToTheContract() {
        // Adds a _fields block for er_contractplan_mb in front of _appparams, giving the plan page
        // typed cost-centre, amount and org fields so its row can hold them.
        String records = records().replace(" \"_appparams\":", " \"_fields\": {\"er_contractplan_mb\": {"
            + "\"entrycostcenter\": \"basedata:bos_costcenter\", \"expenseentryentity.expenseamount\": \"amount\","
            + " \"expenseentryentity.entrycostdept\": \"basedata:bos_org\", \"expenseentryentity.entrycostcompany\": \"basedata:bos_org\","
            + " \"expenseentryentity.entrycostcenter\": \"basedata:bos_costcenter\"}},\n \"_appparams\":");
        // Click add, enter the plan plugin, add one expense row, set its amount to 300, then save.
        String out = open(records, "--click", "btn_plan_add", "--enter", ContractPlanEntryAddMobPlugin.class.getName(),
            "--newrow", "expenseentryentity", "--value", "expenseamount@0=300.0", "--click", "btn_save");
        // the page starts from the contract's cost company
        assertTrue(out.contains("\"expenseentryentity\":[{\"seq\":1,\"entrycostcompany\":{\"id\":100000},\"expenseamount\":300,"), out);
        // The page returns index -1, so its row is appended as a new row on the contract, and the
        // page then closes.
        assertTrue(out.contains("returned {\"index\":-1}\nclosed"), out);
        // back on the contract: a second plan row, the contract amount 100 + 300
        assertTrue(out.contains("{\"seq\":2,\"expenseamount\":300,"), out);
        // The existing plan row of 100 plus the new 300 gives a contract amount of 400.
        assertTrue(out.contains("\"contractamount\":400,"), out);
    }

    /** The records with the party and term pages' fields declared (and the contract's term name). */
    private static String entryPageRecords() {
        // Extends the base _fields text with term and party field types for the contract and both
        // child pages; the target string must match the base records exactly.
        return records().replace("\"_fields\": {\"er_contractbill\": {\"expenseentryentity.num\": \"int\"}}",
            "\"_fields\": {\"er_contractbill\": {\"expenseentryentity.num\": \"int\", \"termentry.termname\": \"text\"},"
            + " \"er_contractpart_mb\": {\"contractpartyentry.partperson\": \"text\", \"contractpartyentry.signcontract\": \"text\"},"
            + " \"er_contractitem_mb\": {\"termentry.termname\": \"text\"}}");
    }

    @Test
    void partyPageAddsANewPartyOrChangesTheTappedOne() {
        // The contract already holds Han Mei (seq 1) and Example Ltd (seq 2), so the new party
        // Wang lands at seq 3.
        String added = open(entryPageRecords(), "--click", "btn_contractpart_add", "--enter", ContractPartEntryAddMobPlugin.class.getName(),
            "--newrow", "contractpartyentry", "--value", "partperson@0=Wang", "--click", "btn_save");
        // the page starts from the contract's company and state
        assertTrue(added.contains("data {\"billstatus\":\"A\",\"costcompany\":{\"id\":100000},\"company\":{\"id\":100000},"
            + "\"contractpartyentry\":[{\"seq\":1,\"partperson\":\"Wang\"}]}"), added);
        assertTrue(added.contains("returned {\"index\":-1}\nclosed"), added);
        assertTrue(added.contains("{\"seq\":2,\"partperson\":\"Example Ltd\",\"signcontract\":\"1\",\"id\":1000003},{\"seq\":3,"), added);
        // Tapping row 1 (the second party) opens the page with index=1. Saving replaces the name
        // with Example Group while keeping id 1000003 and signcontract 1.
        String changed = open(entryPageRecords(), "--rowclick", "contractpartyentry@1", "--enter", ContractPartEntryAddMobPlugin.class.getName(),
            "--value", "partperson@0=Example Group", "--click", "btn_save");
        assertTrue(changed.contains("customParams={isquerybudget=null, billstatus=A, index=1,"), changed);
        assertTrue(changed.contains("\"contractpartyentry\":[{\"seq\":1,\"partperson\":\"Han Mei\",\"signcontract\":\"0\",\"id\":1000002},"
            + "{\"seq\":2,\"partperson\":\"Example Group\",\"signcontract\":\"1\",\"id\":1000003}]"), changed);
    }

    @Test
    void termPageAddsATermAndTheTermsPanelShows() {
        // Enters the term page and names its single row Delivery. Back on the contract the row
        // appears in termentry and the terms panel is made visible.
        String out = open(entryPageRecords(), "--click", "btn_contractitem_add", "--enter", ContractItemEntryAddMobPlugin.class.getName(),
            "--value", "termname@0=Delivery", "--click", "btn_save");
        // the page starts with one empty term row
        assertTrue(out.contains("data {\"billstatus\":\"A\",\"termentry\":[{\"seq\":1,\"termname\":\"Delivery\"}]}"), out);
        // back on the contract
        assertTrue(out.contains("\"termentry\":[{\"seq\":1,\"termname\":\"Delivery\"}],\"contractrelation\""), out);
        assertTrue(out.contains("  visible true contractitemflex,termentry\n"), out);
    }

    @Test
    void projectPageWritesOffAtMostWhatTheProjectHasLeft() {
        // Gives the contract one project row, PJ-1, with 500 left to write off at rate 1.0.
        // Decimal, text and currency types are declared for both the contract and the project
        // page.
        String records = records().replace("\"projectentryentity\": []", "\"projectentryentity\": [{\"projectbillno\": \"PJ-1\","
                + " \"projectwriteoffamount\": 0.0, \"oriprojectwriteoffamount\": 0.0, \"oriprojectcanamount\": 500.0,"
                + " \"projectcurrency\": {\"id\": 1}, \"projectchangerate\": 1.0, \"projectquotetype\": \"0\"}]")
            .replace("\"_fields\": {\"er_contractbill\": {\"expenseentryentity.num\": \"int\"}}",
                "\"_fields\": {\"er_contractbill\": {\"expenseentryentity.num\": \"int\", \"projectentryentity.projectwriteoffamount\": \"decimal\","
                + " \"projectentryentity.oriprojectwriteoffamount\": \"decimal\", \"projectentryentity.projectcurrency\": \"basedata:bd_currency\"},"
                + " \"er_contract_project_entry\": {\"projectentryentity.projectwriteoffamount\": \"decimal\","
                + " \"projectentryentity.oriprojectwriteoffamount\": \"decimal\", \"projectentryentity.oriprojectcanamount\": \"decimal\","
                + " \"projectentryentity.projectchangerate\": \"decimal\", \"projectentryentity.projectcurrency\": \"basedata:bd_currency\","
                + " \"projectentryentity.projectquotetype\": \"text\", \"projectentryentity.projectbillno\": \"text\", \"writeofftype\": \"text\"}}");
        // Writing off 40 is within the 500 left. At rate 1.0 both the converted and original
        // amounts become 40, and the page returns index 0.
        String part = open(records, "--rowclick", "projectentryentity@0", "--enter", ContractProjectEntryEditMobPlugin.class.getName(),
            "--value", "oriprojectwriteoffamount@0=40", "--click", "btn_save");
        assertTrue(part.contains("returned {\"index\":0}"), part);
        assertTrue(part.contains("{\"seq\":1,\"projectbillno\":\"PJ-1\",\"projectwriteoffamount\":40,\"oriprojectwriteoffamount\":40,"), part);
        String over = open(records, "--rowclick", "projectentryentity@0", "--enter", ContractProjectEntryEditMobPlugin.class.getName(),
            "--value", "oriprojectwriteoffamount@0=600", "--click", "btn_save");
        // Asking for 600 exceeds the 500 left, so both amounts are capped at 500.
        assertTrue(over.contains("{\"seq\":1,\"projectbillno\":\"PJ-1\",\"projectwriteoffamount\":500,\"oriprojectwriteoffamount\":500,"), over);
    }
}
