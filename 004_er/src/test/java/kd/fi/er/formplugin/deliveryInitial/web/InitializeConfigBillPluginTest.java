/*
 * Tests for the config item bill: choose loads config 72, which has an empty number and an entity
 * id of 0, sets its entitymeta to the given entity id and saves. Config 71 already uses entity
 * 801, so choosing 801 for 72 is a duplicate, while 802 is free.
 */
package kd.fi.er.formplugin.deliveryInitial.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Implementation config items: the code follows the chosen base data entity, and an entity is configured once. */
class InitializeConfigBillPluginTest {

    private static String choose(String entity) {
        return JobRun.form("""
            {"bos_entityobject": [{"id": 801, "number": "er_expenseitemedit", "name": "Expense items"},
                                  {"id": 802, "number": "er_reimbursetype", "name": "Reimbursement types"}],
             "er_initializeconfig": [{"id": 71, "number": "er_expenseitemedit", "entitymeta": {"id": 801}, "status": "A"},
                                     {"id": 72, "number": "", "entitymeta": {"id": 0, "_entity": "bos_entityobject"}, "status": "A"}]}
            """, "--form", "er_initializeconfig", "--type", "bill", "--pk", "72", "--plugin", InitializeConfigBillPlugin.class.getName(),
            "--value", "entitymeta=" + entity, "--op", "save");
    }

    @Test
    void codeFollowsTheEntityAndEachEntityOnce() {
        // Entity 802 is free. Saving succeeds, and the config's number is copied from the entity's
        // number, er_reimbursetype.
        String out = choose("802");
        assertTrue(out.contains("operation save success pks=[72]"), out);
        assertTrue(out.contains("changed er_initializeconfig 72 {\"number\":\"er_reimbursetype\",\"entitymeta\":{\"id\":802}"), out);
        // Entity 801 is already used by config 71, so a tip says the config item exists, and
        // record 72 is not changed.
        String twice = choose("801");
        assertTrue(twice.contains("tip 初始化配置项目已存在，请重新选择。"), twice);
        assertFalse(twice.contains("changed er_initializeconfig"), twice);
    }
}
