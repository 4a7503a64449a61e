/*
 * Runs the mobile quota application, its quota rows page and the applier picker through Runner
 * against one set of records. User 1001 holds two positions: Clerk in Sales under a structure that
 * is not frozen, and Auditor in Head office under a frozen one. The bill helper opens a new
 * application with the change-applier and expense-row plug-ins and binds the header labels, photo
 * and row pickers to their control types; the picker test opens the picker form directly.
 */
package kd.fi.er.formplugin.daily.reimctl.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.daily.mobile.common.ExpenseEntryMobPlugin;
import kd.fi.er.formplugin.mobile.SwitchApplierMobPlugin;
import standin.runner.Runner;

/** The mobile quota application: its applier, the change of applier, and its quota rows page. */
class ReimctlApplyMobTest {

    /**
     * Control type shared by the header labels the applier plug-in writes to.
     */
    private static final String LABEL = "kd.bos.form.control.Label";

    /**
     * Returns the path of the records it writes, so both the bill helper and the picker test read
     * the same data.
     */
    private static Path records(Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true},
                         {"id": 100010, "number": "1000.10", "name": "Sales", "parent": {"id": 100000}},
                         {"id": 200000, "number": "2000", "name": "Branch", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100010}, "ispartjob": false}]}],
             "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
             "bd_accountingsys": [{"id": 2, "org": {"id": 100000}, "basecurrency": {"id": 1}}],
             "er_expenseitemedit": [{"id": 801, "number": "TAXI", "name": "Taxi", "createorg": {"id": 200000}}],
             "bos_adminorg_structure": [{"id": 3001, "isfreeze": false}, {"id": 3002, "isfreeze": true}],
             "bos_userposition": [
               {"id": 3101, "user": {"id": 1001}, "org": {"id": 100010}, "position": "Clerk", "orgstructure": {"id": 3001}},
               {"id": 3102, "user": {"id": 1001}, "org": {"id": 100000}, "position": "Auditor", "orgstructure": {"id": 3002}}],
             "_fields": {
               "er_reimctlapplybill": {"applier": "ref:bos_user", "org": "ref:bos_org", "costdept": "ref:bos_org", "company": "ref:bos_org",
                 "currency": "ref:bd_currency", "creator": "ref:bos_user"},
               "er_reimctl_apply_entry": {"expenseentryentity.entrycompany": "ref:bos_org", "expenseentryentity.entryemployee": "ref:bos_user",
                 "expenseentryentity.entrycostcompany": "ref:bos_org", "expenseentryentity.expenseitem": "ref:er_expenseitemedit",
                 "expenseentryentity.entrycurrency": "ref:bd_currency", "expenseentryentity.expenseamount": "decimal",
                 "expenseentryentity.entryeffectivedate": "date", "expenseentryentity.entryduedate": "date"},
               "er_daily_applier_mb": {"applierentry.applier": "ref:bos_user", "applierentry.dept": "ref:bos_org",
                 "applierentry.company": "ref:bos_org", "applierentry.showhead": "boolean", "applierentry.position": "text"}}}
            """);
        return records;
    }

    /**
     * No primary key is passed, so the application opens as a new bill before the caller's steps
     * run on it.
     */
    private static String bill(Path dir, String... steps) throws Exception {
        String[] head = {"form", "--records", records(dir).toString(), "--form", "er_reimctlapplybill", "--type", "mobile",
            "--plugin", ErChangeApplierMobPlugin.class.getName(), "--plugin", ExpenseEntryMobPlugin.class.getName(),
            "--control", "imageap_photo=kd.bos.form.control.Image", "--control", "lb_name=" + LABEL, "--control", "lb_org=" + LABEL,
            "--control", "lb_tel=" + LABEL, "--control", "lab_position=" + LABEL, "--control", "expenseitem=kd.bos.form.field.BasedataEdit",
            "--control", "entrycostcompany=kd.bos.form.field.BasedataEdit", "--control", "entryemployee=kd.bos.form.field.UserEdit"};
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void aNewApplicationTakesTheUsersCompanyAndAnotherApplierCanBePicked(@TempDir Path dir) throws Exception {
        // Taps the change link and answers the picker with a returned applier, org, company,
        // position text and phone.
        String out = bill(dir, "--click", "lb_change", "--return",
            "{\"applier\": {\"id\": 1001}, \"org\": {\"id\": 100000}, \"company\": {\"id\": 100000}, \"applierpositionstr\": \"Auditor\", \"tel\": \"139\"}");
        // The picker opens as a new mobile form that is given the bill type and the current
        // applier 1001.
        assertTrue(out.contains("shown MobileFormShowParameter{formId=er_daily_applier_mb, status=ADDNEW, customParams={billtype=er_reimctlapplybill, applier=1001}}"), out);
        // The new bill took company 100000 and that company's base currency 1.
        assertTrue(out.contains("\"org\":{\"id\":100000},\"company\":{\"id\":100000},\"currency\":{\"id\":1},"), out);
        // The returned position and phone are stored on the bill.
        assertTrue(out.contains("\"applierpositionstr\":\"Auditor\",\"tel\":\"139\""), out);
        // The same values reach the header labels, and the org label shows the org's name.
        assertTrue(out.contains("control lab_position text=Auditor\n  control lb_tel text=139\n  control lb_org text=Head office"), out);
    }

    @Test
    void aQuotaRowStartsWithTheBillsCompanyAndApplierAndNeedsItsFieldsToBeSaved(@TempDir Path dir) throws Exception {
        // Opens the quota rows page under its detail plug-in, adds a row, fills only the item and
        // cost company, and tries to save.
        String out = bill(dir, "--click", "btn_expense_add", "--enter", ErReimctlDetailMobPlugin.class.getName(),
            "--newrow", "expenseentryentity", "--value", "expenseitem@0=801", "--value", "entrycostcompany@0=100000", "--click", "btn_save");
        // The new row takes its company and employee from the bill's header.
        assertTrue(out.contains("\"entrycompany\":{\"id\":100000},\"entryemployee\":{\"id\":1001},\"entryeffectivedate\":"), out);
        // Saving is refused with a tip naming row 1 and the expense item, currency and amount
        // fields.
        assertTrue(out.contains("tip 第1行请填写expenseitem，entrycurrency，expenseamount。"), out);
    }

    @Test
    void thePickerListsTheUsersUnfrozenPositionsAndReturnsTheOneTapped(@TempDir Path dir) throws Exception {
        // Opens the picker for a quota application and taps its first row.
        String out = Runner.run("form", "--records", records(dir).toString(), "--form", "er_daily_applier_mb", "--type", "mobileform",
            "--param", "billtype=er_reimctlapplybill", "--plugin", SwitchApplierMobPlugin.class.getName(), "--rowclick", "applierentry@0");
        // The tapped row returns applier, company, department and position; company 100000 is the
        // parent of department 100010.
        assertTrue(out.contains("returned {\"applier\":1001,\"company\":100000,\"dept\":100010,\"position\":\"Clerk\"}"), out);
        assertTrue(out.contains("\"applierentry\":[{\"seq\":1,\"applier\":{\"id\":1001},\"dept\":{\"id\":100010},\"company\":{\"id\":100000}"), out);
        // The Auditor position sits under a frozen structure and appears nowhere in the trace.
        assertTrue(!out.contains("Auditor"), out);
    }
}
