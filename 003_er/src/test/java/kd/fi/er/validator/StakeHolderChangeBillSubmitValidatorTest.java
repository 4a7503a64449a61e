/*
 * Checks StakeHolderChangeBillSubmitValidator by submitting two stakeholder change bills through
 * OpRun. A passing submit shows as billstatus changed to B. A refused one shows as an error line
 * carrying the bill's id.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** A stakeholder change bill is submitted only from saved (A) or rejected (D). */
class StakeHolderChangeBillSubmitValidatorTest {
    /**
     * Bill 1 is in status D and passes. Bill 2 is in status C and is refused.
     */
    private static final String RECORDS = """
        {"er_stakeholderchangebill": [{"id": 1, "billno": "BG1", "billstatus": "D"}, {"id": 2, "billno": "BG2", "billstatus": "C"}]}
        """;

    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_stakeholderchangebill", "--op", "submit", "--validator", StakeHolderChangeBillSubmitValidator.class.getName(), "--pk", pk);
    }

    @Test
    void aRejectedBillIsSubmittedAndAnAuditedOneIsNot() {
        assertTrue(submit("1").contains("changed er_stakeholderchangebill 1 {\"billstatus\":\"B\"}"));
        assertTrue(submit("2").contains("error 2: 只有暂存或审核未通过的数据才允许提交。"));
    }
}
