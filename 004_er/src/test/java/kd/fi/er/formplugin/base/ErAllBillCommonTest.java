/*
 * Saves bill 31 with the common bill plug-in under different datalog.level settings, and counts
 * er_datalog records in the output to check what each level writes.
 */
package kd.fi.er.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The data log that every bill form writes around its save, submit and audit. */
class ErAllBillCommonTest {

    /**
     * The level is stored as the datalog.level key of er_stdconfig. The bill has one expense row
     * of 80, and the save operation runs on it.
     */
    private static String save(String entity, String level) {
        return JobRun.form("{\"er_stdconfig\": [{\"id\": 1, \"key\": \"datalog.level\", \"value\": \"" + level + "\"}],"
            + "\"" + entity + "\": [{\"id\": 31, \"billno\": \"DR-31\", \"billstatus\": \"A\", \"reimburseamount\": 80.0,"
            + " \"expenseentryentity\": [{\"expenseamount\": 80.0}]}]}",
            "--form", entity, "--pk", "31", "--plugin", ErAllBillCommon.class.getName(), "--op", "save");
    }

    @Test
    void saveLogsTheBillBeforeTheOperation() {
        String out = save("er_dailyreimbursebill", "info");
        assertTrue(out.contains("added er_datalog {\"username\":\"admin\",\"opname\":\"save\",\"opdesc\":\"form plugin in beforeDoOperation\","
            + "\"billno\":\"DR-31\",\"billentity\":\"er_dailyreimbursebill\""), out);
        // The logged snapshot holds the entry, with the amount written as the string "80".
        assertTrue(out.contains("\\\"expenseentryentity\\\":[{\\\"expenseamount\\\":\\\"80\\\"}]"), out);
        // Counts records by splitting on the marker: the piece count minus 1. At info level there
        // is exactly one.
        assertEquals(1, out.split("added er_datalog").length - 1, out);
    }

    @Test
    void levelDecidesWhatIsLogged() {
        // Debug writes two records and off writes none.
        assertEquals(2, save("er_dailyreimbursebill", "debug").split("added er_datalog").length - 1);
        assertFalse(save("er_dailyreimbursebill", "off").contains("er_datalog"));
        // bills without a data-log handle are not logged
        assertFalse(save("er_contractbill", "debug").contains("er_datalog"));
    }
}
