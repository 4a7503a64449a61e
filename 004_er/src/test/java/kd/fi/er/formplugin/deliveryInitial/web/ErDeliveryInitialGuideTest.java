/*
 * Tests for the implementation guide form and for the progress list that opens it, both run
 * through JobRun.form with RECORDS as text. Scheme 831 has group 811 with configs 821 and 822, and
 * group 812 with config 823. Progress 841 belongs to organisation 100000, and unit 851 already
 * marks 823 done. guide opens the form with the progress, scheme and organisation ids as
 * parameters, then applies row selections and a button click. The output is checked for added or
 * deleted progress units and for changes to the progress record.
 */
package kd.fi.er.formplugin.deliveryInitial.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;
import kd.fi.er.formplugin.deliveryInitial.list.ErInitialProgressList;

/** The implementation guide: a scheme's groups and configs, marked done per organisation, and the scheme's progress. */
class ErDeliveryInitialGuideTest {

    /**
     * Three configs in total, one of them already done. Completing 821 and 822 therefore reaches 3
     * of 3, which the first test reads as a total progress of 1.
     */
    private static final String RECORDS = """
        {"_fields": {"er_initialguide": {"baseaccorg": "basedata:bos_org", "entryentity": "entry", "entryentity.initgroup": "basedata:er_initgroup",
           "entryentity.subentryentity": "entry", "entryentity.subentryentity.config": "basedata:er_initializeconfig",
           "entryentity.subentryentity.markcomplete": "boolean"}},
         "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
         "er_initgroup": [{"id": 811, "number": "G1", "name": "Base data"}, {"id": 812, "number": "G2", "name": "Parameters"}],
         "er_initializeconfig": [{"id": 821, "number": "er_expenseitemedit", "name": "Expense items"},
                                 {"id": 822, "number": "er_reimbursetype", "name": "Types"}, {"id": 823, "number": "er_param", "name": "Parameters"}],
         "er_initialscheme": [{"id": 831, "number": "SCH1", "name": "Scheme", "entryentity": [
            {"initgroup": {"id": 811}, "subentryentity": [{"initconfig": {"id": 821}}, {"initconfig": {"id": 822}}]},
            {"initgroup": {"id": 812}, "subentryentity": [{"initconfig": {"id": 823}}]}]}],
         "er_initialprogress": [{"id": 841, "initialscheme": {"id": 831}, "baseaccorg": {"id": 100000}, "totalprogress": 0.0}],
         "er_progressunit": [{"id": 851, "baseaccorg": {"id": 100000}, "initialgroup": {"id": 812}, "initialconfig": {"id": 823}, "completed": true}]}
        """;

    /**
     * The three params point the guide at progress 841, scheme 831 and organisation 100000, which
     * match the records.
     */
    private static String guide(String... steps) {
        String[] args = {"--form", "er_initialguide", "--type", "form", "--plugin", ErDeliveryInitialGuide.class.getName(),
            "--param", "scheme_progress_pk=841L", "--param", "schemeid=831L", "--param", "baseaccorg=100000L",
            "--control", "grouplable=kd.bos.form.control.Label", "--control", "markcompleted=kd.bos.form.control.Button",
            "--control", "markuncompleted=kd.bos.form.control.Button"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        // Unlike Runner.run in the other files, JobRun.form takes the records JSON itself rather
        // than a file path.
        return JobRun.form(RECORDS, all);
    }

    @Test
    void markingTheLastConfigsCompletesTheScheme() {
        // Group row 0 is 811, and its sub-rows 0 and 1 are configs 821 and 822. Clicking
        // markcompleted should add one progress unit for each selected config.
        String out = guide("--select", "entryentity:0", "--select", "subentryentity:0,1", "--click", "markcompleted");
        // the guide shows the scheme's groups and configs, the one already done ticked
        assertTrue(out.contains("control grouplable text=Base data"), out);
        // Group 812 is the second row (seq 2), and its only config 823 shows as completed because
        // unit 851 exists.
        assertTrue(out.contains("{\"seq\":2,\"initgroup\":{\"id\":812},\"subentryentity\":[{\"seq\":1,\"config\":{\"id\":823},\"markcomplete\":true}]}"), out);
        assertTrue(out.contains("added er_progressunit {\"baseaccorg\":{\"id\":100000},\"initialgroup\":{\"id\":811},\"initialconfig\":{\"id\":821},\"completed\":true,"), out);
        assertTrue(out.contains("added er_progressunit {\"baseaccorg\":{\"id\":100000},\"initialgroup\":{\"id\":811},\"initialconfig\":{\"id\":822},\"completed\":true,"), out);
        // Before the click 1 of 3 configs was done, after it 3 of 3, so totalprogress becomes 1
        // and a completion time is written.
        assertTrue(out.contains("changed er_initialprogress 841 {\"totalprogress\":1,\"completedtime\":"), out);
    }

    @Test
    void unmarkingRemovesTheUnitAndARowMustBeChosen() {
        // Group row 1 is 812 and its sub-row 0 is config 823. Unmarking it deletes the existing
        // unit 851 and shows the row unticked.
        String out = guide("--select", "entryentity:1", "--select", "subentryentity:0", "--click", "markuncompleted");
        assertTrue(out.contains("deleted er_progressunit 851"), out);
        assertTrue(out.contains("\"config\":{\"id\":823},\"markcomplete\":false"), out);
        // Only a group row is chosen and no config row, so the guide asks for at least one row and
        // writes no progress unit.
        String none = guide("--select", "entryentity:0", "--click", "markcompleted");
        assertTrue(none.contains("tip 请至少选择一行。"), none);
        assertFalse(none.contains("er_progressunit"), none);
    }

    @Test
    void progressListOpensTheGuideOfTheRow() {
        // Selecting progress 841 and pressing view opens the guide. "--return null" answers the
        // guide's closing, which is what triggers the list refresh checked below.
        String out = JobRun.form(RECORDS, "--form", "er_initialprogress", "--type", "list", "--plugin", ErInitialProgressList.class.getName(),
            "--control", "treeview=kd.bos.form.control.TreeView", "--select", "841", "--item", "toolbarap:bar_view:view", "--return", "null");
        // The guide is opened as a new form, and its custom params carry the row's progress id,
        // scheme id and organisation.
        assertTrue(out.contains("shown FormShowParameter{formId=er_initialguide, status=ADDNEW, customParams={scheme_progress_pk=841, schemeid=831, baseaccorg=100000}}"), out);
        // closing the guide refreshes the progress list; the list hides "include child units"
        assertTrue(out.contains("operation refresh success"), out);
        assertTrue(out.contains("visible {\"chkincludechild\":false}"), out);
    }
}
