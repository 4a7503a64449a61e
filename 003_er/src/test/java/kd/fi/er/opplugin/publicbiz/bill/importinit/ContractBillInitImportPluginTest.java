/*
 * Imports contract rows through OpRun's import command with ContractBillInitImportPlugin and
 * checks the result line, the saved fields and the logs. A row template is filled per case with
 * bill number, status, contract code, expense item and an optional supplier party, so each case
 * changes only what it tests. A good row resolves applier, currency, item and parties by number
 * and is saved with status F and isimport 1. Bad rows are logged under their start index while the
 * rest still import.
 */
package kd.fi.er.opplugin.publicbiz.bill.importinit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Importing contracts already running: the head, payment plan and parties are resolved and checked, then saved in progress (F). */
class ContractBillInitImportPluginTest {
    /**
     * This is the reference data the importer resolves by number: company 1000 as party A, the
     * user and their department, CNY with its accounting system, the leaf item FEE01, the non-leaf
     * group FEE and supplier SUP01.
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true, "enable": true, "orgpattern": {"id": 401, "_entity": "bos_orgpattern", "patterntype": "1"}},
                     {"id": 100010, "number": "D01", "name": "Sales", "enable": true, "parent": {"id": 100000}}],
         "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "enable": true, "phone": "13800000000",
           "entryentity": [{"dpt": {"id": 100010}, "ispartjob": false, "position": "Manager"}]}],
         "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "sign": "¥", "amtprecision": 2, "enable": true}],
         "bd_accountingsys": [{"id": 2, "org": {"id": 100000}, "basecurrency": {"id": 1}, "exratetable": {"id": 3, "_entity": "bd_exratetable"}}],
         "er_expenseitemedit": [{"id": 51, "number": "FEE01", "name": "Consulting", "enable": "1", "isleaf": true}, {"id": 52, "number": "FEE", "name": "Fees", "enable": "1", "isleaf": false}],
         "er_stdconfig": [{"id": 41, "key": "accentryDiffRange", "value": "0"}],
         "bd_supplier": [{"id": 61, "number": "SUP01", "name": "Supplier Ltd", "enable": "1"}]}
        """;

    /**
     * formatted fills the placeholders in order: billno, billstatus, contractcode, expense item
     * number, extra party rows, then start and end.
     */
    private static final String ROW = """
        {"data": {"billno": "%s", "billstatus": "%s", "applier": {"importprop": "number", "number": "u1001"}, "bizdate": "2024-03-01",
          "signdate": "2024-03-01", "startdate": "2024-03-01", "enddate": "2025-02-28", "contractcode": "%s",
          "contractcurrency": {"importprop": "number", "number": "CNY"}, "contractamount": "1000",
          "expenseentryentity": [{"expenseitem": {"importprop": "number", "number": "%s"}, "entrycurrency": {"importprop": "number", "number": "CNY"},
            "expenseamount": "1000", "happendate": "2024-06-01"}],
          "contractpartyentry": [{"signcontract": "0", "partytype": "bos_org", "contractparty": {"importprop": "number", "number": "1000"}}%s]},
         "start": %d, "end": %d}
        """;

    /**
     * Appended after the org party row as a second party of type bd_supplier; passing an empty
     * string instead leaves the org party alone.
     */
    private static final String SUPPLIER = ", {\"signcontract\": \"1\", \"partytype\": \"bd_supplier\", \"contractparty\": {\"importprop\": \"number\", \"number\": \"SUP01\"}}";

    private static String importRows(String... rows) {
        // The rows are joined into one JSON array and handed to OpRun.file to produce the --data
        // argument.
        return OpRun.run("import", RECORDS, "--form", "er_contractbill", "--plugin", ContractBillInitImportPlugin.class.getName(),
            "--data", OpRun.file("[" + String.join(",", rows) + "]"));
    }

    @Test
    void aRunningContractIsImportedWithItsPlanAndPartiesResolved() {
        String out = importRows(ROW.formatted("HT-IMP-1", "F", "C-IMP-1", "FEE01", SUPPLIER, 1, 1));
        assertTrue(out.contains("result {\"data\":1,\"success\":true}"), out);
        assertTrue(out.contains("\"contractcode\":\"C-IMP-1\""), out);
        assertTrue(out.contains("\"parta\":{\"id\":100000}") && out.contains("\"partb\":{\"id\":61}"), out);
        assertTrue(out.contains("\"billstatus\":\"F\"") && out.contains("\"isimport\":\"1\""), out);
        // The available amount is expected to start equal to the contract amount of 1000.
        assertTrue(out.contains("\"availableamount\":1000"), out);
    }

    @Test
    void rowsWithAnotherStatusOrAGroupItemAndOnePartyAreLoggedAndTheRestImported() {
        // row 2 fails both its plan (group item) and its parties: logged once, the import goes on
        String out = importRows(ROW.formatted("HT-IMP-1", "C", "C-IMP-1", "FEE01", SUPPLIER, 1, 1),
            ROW.formatted("HT-IMP-2", "F", "C-IMP-2", "FEE", "", 2, 2),
            ROW.formatted("HT-IMP-3", "F", "C-IMP-3", "FEE01", SUPPLIER, 3, 3));
        assertTrue(out.contains("log 1: 单据状态只能为执行中。"), out);
        assertTrue(out.contains("log 2: 编码为FEE的费用项目不是叶子节点。"), out);
        assertTrue(out.contains("failed 2"), out);
        assertTrue(out.contains("\"contractcode\":\"C-IMP-3\""), out);
    }
}
