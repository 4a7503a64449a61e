/*
 * Feeds three import rows through ErBillImportDataPlugin for each of three bill forms. Rows with a
 * known applier are added with their expense and payee entries, while a row naming an unknown
 * applier is logged and counted as failed. Each parameter pair gives a form and a field fragment
 * that its added rows must carry, pinning the form-specific handling: reimburser taken from the
 * applier, status A, or reimbursetype expense. RECORDS is a format string whose %s receives the
 * form name as the bill type of the expense item's binding, so FEE01 is valid on whichever form
 * runs.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.fi.er.OpRun;

/** Importing daily reimbursements, daily applies and public reimbursements: the bill's own handle checks and fills each row before the save. */
class ErBillImportDataPluginTest {
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true, "enable": true},
                     {"id": 100010, "number": "D01", "name": "Sales", "enable": true, "parent": {"id": 100000}}],
         "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "enable": true, "entryentity": [{"dpt": {"id": 100010}, "ispartjob": false}]}],
         "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
         "bd_accountingsys": [{"id": 2, "org": {"id": 100000}, "basecurrency": {"id": 1}}],
         "er_expenseitemedit": [{"id": 51, "number": "FEE01", "enable": "1", "isleaf": true}],
         "er_expenseitembill": [{"id": 61, "expenseitem": {"id": 51}, "billtype": {"id": 71, "_entity": "bos_entityobject", "number": "%s"}, "enable": true}],
         "bd_bebank": [{"id": 81, "number": "B01", "enable": "1"}],
         "_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"costdeptscope": "2"}}]}
        """;

    /**
     * %s is the applier's user number. %2$d, used three times, puts the same row number into
     * rowNum, start and end, and the log line reports that number.
     */
    private static final String ROW = """
        {"data": {"applier": {"importprop": "number", "number": "%s"}, "bizdate": "2024-03-01", "description": "Taxi", "auditdate": "2024-03-01",
          "billpayertype": "bd_supplier", "iscurrency": false, "ismultireimburser": false, "amount": "100",
          "expenseentryentity": [{"rowNum": %2$d, "expenseitem": {"importprop": "number", "number": "FEE01"}, "expenseamount": "100", "offset": false}],
          "accountentry": [{"payertype": "other", "payername": "Zhang", "payerbank": {"importprop": "number", "number": "B01"},
            "orireceiveamount": "100", "ispaynow": true, "payeraccount": "6222"}]}, "start": %2$d, "end": %2$d}
        """;

    @ParameterizedTest
    @CsvSource({"er_dailyreimbursebill, \"reimburser\":{\"id\":1001}", "er_dailyapplybill, \"billstatus\":\"A\"",
        "er_publicreimbursebill, \"reimbursetype\":\"expense\""})
    void goodRowsAreSavedWithTheirEntriesByTheBillsHandleAndAnUnknownApplierIsLogged(String bill, String handled) {
        // Rows 1 and 3 use the stored user u1001. Row 2 uses u9999, which no stored user has.
        String data = "[" + ROW.formatted("u1001", 1) + "," + ROW.formatted("u9999", 2) + "," + ROW.formatted("u1001", 3) + "]";
        String out = OpRun.run("import", RECORDS.formatted(bill), "--form", bill, "--plugin", ErBillImportDataPlugin.class.getName(),
            "--data", OpRun.file(data));
        // The expected output order is the log for row 2, then one failure, then a result whose
        // data count is 2.
        assertTrue(out.contains("log 2: 申请人未找到\nfailed 1\nresult {\"data\":2,"), out);
        List<String> added = out.lines().filter(l -> l.startsWith("added " + bill)).toList();
        assertEquals(2, added.size(), out);
        // expenseamount stays the imported string "100". The payee row gets a numeric
        // receiveamount of 100, although the row supplies only orireceiveamount.
        added.forEach(l -> assertTrue(l.contains(handled) && l.contains("\"expenseamount\":\"100\"") && l.contains("\"receiveamount\":100"), l));
    }
}
