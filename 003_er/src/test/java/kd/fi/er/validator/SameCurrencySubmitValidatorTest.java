/*
 * Submits reimbursements through OpRun with SameCurrencySubmitValidator and matches its output. A
 * daily bill compares its expense rows with its payee rows. A trip bill compares the detail rows
 * nested under each tripentry, across all its trips.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** One currency, one exchange rate, across the expense (or trip detail) rows and the payee rows. */
class SameCurrencySubmitValidatorTest {
    /**
     * Bill 1 has USD at 7.10 and CNY at 1 in its expense rows, and USD at 7.1 in its payee row,
     * which passes. So 7.1 and 7.10 count as one rate, and different currencies may have different
     * rates. Bill 2 has USD 7.10 against 7.20. Trip bill 3 has USD 7.10 and 6.90 in detail rows of
     * two different trips.
     */
    private static final String RECORDS = """
        {"bd_currency": [{"id": 1, "name": "CNY"}, {"id": 2, "name": "USD"}],
         "er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "A",
           "expenseentryentity": [{"entrycurrency": {"id": 2}, "exchangerate": 7.10}, {"entrycurrency": {"id": 1}, "exchangerate": 1}],
           "accountentry": [{"accountcurrency": {"id": 2}, "accexchangerate": 7.1}]},
          {"id": 2, "billno": "R2", "billstatus": "A",
           "expenseentryentity": [{"entrycurrency": {"id": 2}, "exchangerate": 7.10}],
           "accountentry": [{"accountcurrency": {"id": 2}, "accexchangerate": 7.20}]}],
         "er_tripreimbursebill": [
          {"id": 3, "billno": "TB3", "billstatus": "A", "accountentry": [],
           "tripentry": [{"entryentity": [{"entrycurrency": {"id": 2}, "exchangerate": 7.10}]}, {"entryentity": [{"entrycurrency": {"id": 2}, "exchangerate": 6.90}]}]}]}
        """;

    private static String submit(String entity, String pk) {
        return OpRun.op(RECORDS, "--entity", entity, "--op", "submit", "--validator", SameCurrencySubmitValidator.class.getName(), "--pk", pk);
    }

    @Test
    void rowsOfOneCurrencyWithOneRateAreSubmitted() {
        assertTrue(submit("er_dailyreimbursebill", "1").contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"B\"}"));
    }

    @Test
    void twoRatesForOneCurrencyInPayeeOrTripDetailRowsAreRefused() {
        assertTrue(submit("er_dailyreimbursebill", "2").contains("error 2: 同一种币别请录入相同汇率。"));
        assertTrue(submit("er_tripreimbursebill", "3").contains("error 3: 同一种币别请录入相同汇率。"));
    }
}
