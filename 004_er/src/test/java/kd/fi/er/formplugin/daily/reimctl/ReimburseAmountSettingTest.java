/*
 * Opens the stored quota record 5501 as a bill with either the person or the department quota
 * plug-in and checks how its company drives the other fields and the pickers. The records place
 * department Sales under the company Head office, put user 1001 in Sales, and give Head office CNY
 * as base currency; Branch is a second company with nobody in it.
 */
package kd.fi.er.formplugin.daily.reimctl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Person and department quota settings: the quota follows its company. */
class ReimburseAmountSettingTest {

    /**
     * Writes the shared records, then opens record 5501 with the given plug-in, binds four fields
     * to user, base data and org edit controls, and appends the caller's steps after them.
     */
    private static String edit(Path dir, Class<?> plugin, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true},
                         {"id": 100010, "number": "1000.10", "name": "Sales", "parent": {"id": 100000}},
                         {"id": 200000, "number": "2000", "name": "Branch", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100010}, "ispartjob": false}]}],
             "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
             "bd_accountingsys": [{"id": 2, "org": {"id": 100000}, "basecurrency": {"id": 1}}],
             "_fields": {"er_reimburseamount": {"employee": "ref:bos_user", "company": "ref:bos_org", "dept": "ref:bos_org",
               "currency": "ref:bd_currency"}},
             "er_reimburseamount": [{"id": 5501, "auditstatus": "0", "dept": {"id": 100010}}]}
            """);
        String[] head = {"form", "--records", records.toString(), "--form", "er_reimburseamount", "--type", "bill", "--pk", "5501",
            "--plugin", plugin.getName(), "--control", "employee=kd.bos.form.field.UserEdit",
            "--control", "expenseitem=kd.bos.form.field.BasedataEdit", "--control", "dept=kd.bos.form.field.OrgEdit",
            "--control", "company=kd.bos.form.field.OrgEdit"};
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void anEmployeeBringsTheCompanyAndItsCurrencyAndIsPickedAmongItsDepartments(@TempDir Path dir) throws Exception {
        String out = edit(dir, ErPersonReimburseAmountPlugin.class, "--value", "employee=1001", "--f7", "employee");
        // Company 100000 is the parent of the user's department 100010, and currency 1 is that
        // company's base currency in its accounting system.
        assertTrue(out.contains("data {\"id\":5501,\"auditstatus\":\"0\",\"employee\":{\"id\":1001},\"company\":{\"id\":100000},\"currency\":{\"id\":1}}"), out);
        // The employee picker is limited to users in that company's departments, here only 100010,
        // and starts from company 100000.
        assertTrue(out.contains("billFormId=bos_user, filters=[entryentity.dpt in [100010]], customParams={initRootOrgId=100000, initOrgId=100000}"), out);
    }

    @Test
    void anotherCompanyDropsAnEmployeeWhoIsNotInIt(@TempDir Path dir) throws Exception {
        // Branch 200000 holds no department of user 1001, so the employee is cleared.
        String out = edit(dir, ErPersonReimburseAmountPlugin.class, "--value", "employee=1001", "--value", "company=200000");
        assertTrue(out.contains("data {\"id\":5501,\"auditstatus\":\"0\",\"company\":{\"id\":200000},"), out);
        assertTrue(!out.contains("\"employee\":{"), out);
    }

    @Test
    void aDepartmentQuotaPicksDepartmentsOfItsCompanyAndNeedsOne(@TempDir Path dir) throws Exception {
        String out = edit(dir, ErDeptReimburseAmountPlugin.class, "--value", "company=100000", "--f7", "dept", "--f7", "expenseitem");
        // The department picker holds only Sales under the chosen company, with all sub-orgs
        // included from that root.
        assertTrue(out.contains("billFormId=bos_org, filters=[id in [100010], id in [100010]], customParams={isIncludeAllSub=true, rootId=100000}"), out);
        // Expense items are limited to leaf items whose quota control flag is 2.
        assertTrue(out.contains("filters=[isreimburseamountctl = 2, isleaf = true], treeFilters=[isreimburseamountctl = 2]"), out);
        // A second run sets the company and then clears it, which brings the empty-company tip.
        out = edit(dir, ErDeptReimburseAmountPlugin.class, "--value", "company=100000", "--value", "company=null");
        assertTrue(out.contains("tip 公司不能为空"), out);
    }
}
