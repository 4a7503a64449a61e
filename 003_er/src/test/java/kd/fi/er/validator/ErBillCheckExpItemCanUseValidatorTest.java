/*
 * Submits three reimbursements through the expense-item validator. The relation table links bill
 * type er_dailyreimbursebill only to HOTEL, so GIFT is the unrelated item. R1 uses HOTEL alone, R2
 * adds GIFT on its second row, and R3 is marked special.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Submit refuses an expense item that isn't related to the bill type (unless the bill is special). */
class ErBillCheckExpItemCanUseValidatorTest {
    /**
     * The bill type's number equals the name of the submitted entity. Without the
     * er_expenseitembill row, even HOTEL would have no relation.
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Dept A"}],
         "er_billtype": [{"id": 61, "number": "er_dailyreimbursebill"}],
         "er_expenseitemedit": [{"id": 51, "number": "HOTEL", "name": "Hotel", "enable": true}, {"id": 52, "number": "GIFT", "name": "Gift", "enable": true}],
         "er_expenseitembill": [{"id": 71, "billtype": {"id": 61}, "expenseitem": {"id": 51}}],
         "er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "A", "company": {"id": 100000},
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycostdept": {"id": 100001}, "entrycostcompany": {"id": 100000}}]},
          {"id": 2, "billno": "R2", "billstatus": "A", "company": {"id": 100000},
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycostdept": {"id": 100001}, "entrycostcompany": {"id": 100000}},
                                  {"expenseitem": {"id": 52}, "entrycostdept": {"id": 100001}, "entrycostcompany": {"id": 100000}}]},
          {"id": 3, "billno": "R3", "billstatus": "A", "company": {"id": 100000}, "specialbill": "1",
           "expenseentryentity": [{"expenseitem": {"id": 52}, "entrycostdept": {"id": 100001}, "entrycostcompany": {"id": 100000}}]}]}
        """;

    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_dailyreimbursebill", "--op", "submit", "--validator", ErBillCheckExpItemCanUseValidator.class.getName(), "--pk", pk);
    }

    @Test
    void itemsRelatedToTheBillTypeAreSubmitted() {
        assertTrue(submit("1").contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"B\"}"));
    }

    @Test
    void anUnrelatedItemIsRefusedByRowExceptOnSpecialBills() {
        // The row number in the error is 1-based: GIFT sits at index 1 of R2's entries and is
        // reported as row 2.
        assertTrue(submit("2").contains("error 2: 第2行，费用项目没有关联此单，不允许提交。"));
        // R3's only item is GIFT, so its success shows that specialbill 1 skips the check.
        assertTrue(submit("3").contains("operation submit success"));
    }
}
