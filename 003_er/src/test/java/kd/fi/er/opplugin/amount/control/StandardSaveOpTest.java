/*
 * Saves er_standard records through StandardSaveOp. Type 81 requires city, seattype and
 * reimburselevel, and type 82 requires hotelclass. The runner prints either the summary written to
 * "dimension" or the reason the save was refused.
 */
package kd.fi.er.opplugin.amount.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Saving a fee standard: its type's dimensions filled, summarised in "dimension", and no twin standard. */
class StandardSaveOpTest {
    /**
     * seattype is declared as a combo whose values have titles, and the city's name is given only
     * in zh_CN. Standards 1 and 3 are identical. Standard 4 has no city. Standard 5 uses type 82,
     * whose hotelclass field is not declared on er_standard.
     */
    private static final String RECORDS = """
        {"_fields": {"er_standard": {"seattype": "combo:1=Economy,2=Business"}},
         "bos_org": [{"id": 100000, "name": "Head"}],
         "bd_currency": [{"id": 1, "name": "CNY"}],
         "er_expenseitemedit": [{"id": 51, "name": "Hotel"}],
         "er_reimburselevel": [{"id": 61, "name": "L1"}],
         "bd_admindivision": [{"id": 71, "name": {"zh_CN": "北京"}}],
         "er_standard_dimension": [{"id": 91, "number": "city"}, {"id": 92, "number": "seattype"}, {"id": 93, "number": "reimburselevel"},
                                   {"id": 94, "number": "hotelclass"}],
         "er_standard_type": [
          {"id": 81, "number": "ST1", "dimension": [{"fbasedataid": {"id": 91}}, {"fbasedataid": {"id": 92}}, {"fbasedataid": {"id": 93}}]},
          {"id": 82, "number": "ST2", "dimension": [{"fbasedataid": {"id": 94}}]}],
         "er_standard": [
          {"id": 1, "stardardtype": {"id": 81}, "reimburselevel": {"id": 61}, "currency": {"id": 1}, "expenseitem": {"id": 51}, "createorg": {"id": 100000}, "city": {"id": 71}, "seattype": "2"},
          {"id": 2, "stardardtype": {"id": 81}, "reimburselevel": {"id": 61}, "currency": {"id": 1}, "expenseitem": {"id": 51}, "createorg": {"id": 100000}, "city": {"id": 71}, "seattype": "1"},
          {"id": 3, "stardardtype": {"id": 81}, "reimburselevel": {"id": 61}, "currency": {"id": 1}, "expenseitem": {"id": 51}, "createorg": {"id": 100000}, "city": {"id": 71}, "seattype": "2"},
          {"id": 4, "stardardtype": {"id": 81}, "reimburselevel": {"id": 61}, "currency": {"id": 1}, "expenseitem": {"id": 51}, "createorg": {"id": 100000}, "city": null, "seattype": "1"},
          {"id": 5, "stardardtype": {"id": 82}, "reimburselevel": {"id": 61}, "currency": {"id": 1}, "expenseitem": {"id": 51}, "createorg": {"id": 100000}}]}
        """;

    private static String save(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_standard", "--op", "save", "--plugin", StandardSaveOp.class.getName(), "--pk", pk);
    }

    @Test
    void aStandardIsSavedWithItsDimensionsSummarisedByNameAndTitle() {
        // the level is a dimension but stays out of the summary
        String out = save("2");
        // The city name and the title of combo value "1" are joined with ";".
        assertTrue(out.contains("changed er_standard 2 {\"dimension\":\"北京;Economy\""), out);
    }

    @Test
    void aTwinStandardAnEmptyDimensionAndADimensionTheBillLacksAreRefused() {
        // Standard 1 matches standard 3 in every field, so it is refused as a duplicate.
        assertTrue(save("1").contains("error 1: 存在相同的记录，请至少修改一项。"));
        // Type 81 needs city, and standard 4 has none.
        assertTrue(save("4").contains("error 4: city没有填写。"));
        // hotelclass, required by type 82, is not a field of er_standard, so standard 5 cannot be
        // saved.
        assertTrue(save("5").contains("error 5: 标准对应的维度没有在元数据中设置。"));
    }
}
