/*
 * Saves travel standards of the accommodation entity through OpRun with TripStandardSaveValidator.
 * Each standard is compared with the other standards of its createorg by reimbursement level and
 * by the type, area and currency of its rows, and by name. Its own rows are checked for
 * completeness and repeats.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Saving a travel standard: rows complete and unique, no other standard of the org with its level, area, type and currency, a name of its own. */
class TripStandardSaveValidatorTest {
    /**
     * Standards 1 and 2 share level 61 and the row type 71, area 81, currency 1, and standards 1
     * and 3 share a name. Standard 3 repeats one row. Standard 5 shares level 62 with standards 3
     * and 4, but its area-82 row matches none of their rows. Standard 4 leaves area and currency
     * null.
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "name": "Head"}],
         "bd_currency": [{"id": 1, "name": "CNY"}],
         "er_reimburselevel": [{"id": 61, "name": "L1"}, {"id": 62, "name": "L2"}],
         "er_tripstandardtype": [{"id": 71, "name": "Hotel"}],
         "er_triparea": [{"id": 81, "name": "Tier 1"}, {"id": 82, "name": "Tier 2"}],
         "er_tripstand_accmodation": [
          {"id": 1, "name": "Hotel L1", "createorg": {"id": 100000}, "reimburselevel": [{"fbasedataid": {"id": 61}}],
           "entryentity": [{"tripstandardtype": {"id": 71}, "triparea": {"id": 81}, "currency": {"id": 1}}, {"tripstandardtype": {"id": 71}, "triparea": {"id": 82}, "currency": {"id": 1}}]},
          {"id": 2, "name": "Hotel L1 again", "createorg": {"id": 100000}, "reimburselevel": [{"fbasedataid": {"id": 61}}],
           "entryentity": [{"tripstandardtype": {"id": 71}, "triparea": {"id": 81}, "currency": {"id": 1}}]},
          {"id": 3, "name": "Hotel L1", "createorg": {"id": 100000}, "reimburselevel": [{"fbasedataid": {"id": 62}}],
           "entryentity": [{"tripstandardtype": {"id": 71}, "triparea": {"id": 81}, "currency": {"id": 1}}, {"tripstandardtype": {"id": 71}, "triparea": {"id": 81}, "currency": {"id": 1}}]},
          {"id": 5, "name": "Hotel L2 tier 2", "createorg": {"id": 100000}, "reimburselevel": [{"fbasedataid": {"id": 62}}],
           "entryentity": [{"tripstandardtype": {"id": 71}, "triparea": {"id": 82}, "currency": {"id": 1}}]},
          {"id": 4, "name": "Incomplete", "createorg": {"id": 100000}, "reimburselevel": [{"fbasedataid": {"id": 62}}],
           "entryentity": [{"tripstandardtype": {"id": 71}, "triparea": null, "currency": null}]}]}
        """;

    private static String save(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_tripstand_accmodation", "--op", "save", "--validator", TripStandardSaveValidator.class.getName(), "--pk", pk);
    }

    @Test
    void aStandardForAnotherLevelAndAreaIsSaved() {
        // Standard 1 also has a type 71, area 82, CNY row. Saving standard 5 still passes because
        // standard 1 is at level 61, so a clash needs both the level and the row to match.
        assertTrue(save("5").contains("operation save success"));
    }

    @Test
    void overlappingStandardsRepeatedRowsTakenNamesAndIncompleteRowsAreRefused() {
        String out = save("1");
        assertTrue(out.contains("error 1: 同一公司报销级别，出差地域，标准类型，币别必须唯一。"), out);
        // Standard 1 draws two errors in one save. Its area-81 row overlaps standard 2, and
        // standard 3 carries the same name.
        assertTrue(out.contains("error 1: 同一组织下名称不能重复。"), out);
        assertTrue(save("3").contains("error 3: 分录出差地域，标准类型，币别必须唯一"));
        out = save("4");
        // Each empty field of a row gets its own message, so both appear in one output.
        assertTrue(out.contains("error 4: 出差地域不能为空") && out.contains("error 4: 币别不能为空"), out);
    }
}
