/*
 * Imports five payee account rows through ErPayeerImportDataPlugin and checks the default-account
 * rule. A staff payee may have one default, counting both earlier rows in the same file and
 * accounts already stored, while a non-staff payee may have none. Saved rows get payeraccountname
 * filled from the payee user's name, or from outpayer for outsiders.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Importing payee accounts: one default account a staff payee, none for outsiders; the account name filled from the payee. */
class ErPayeerImportDataPluginTest {
    /**
     * User 1002 already owns stored default account 9001. User 1001 has none.
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "name": "Head"}],
         "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]},
                      {"id": 1002, "number": "u1002", "name": "Wang", "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]}],
         "er_payeer": [{"id": 9001, "payer": {"id": 1002}, "isdefault": true, "isemployee": true, "payeraccount": "6222000011110000", "payeraccountname": "Wang", "enable": true}]}
        """;

    /**
     * Row 1 sets the first default for u1001 and row 2 a second one. Row 3 sets a default for
     * u1002, who already has one stored. Row 4 sets a default for an outsider, and row 5 is a
     * non-default outsider account. Only rows 1 and 5 are expected to save.
     */
    private static final String DATA = """
        [{"data": {"payer": {"importprop": "number", "number": "u1001", "name": "Li Lei"}, "isemployee": true, "isdefault": true, "payeraccount": "6222000011112222"}, "start": 1, "end": 1},
         {"data": {"payer": {"importprop": "number", "number": "u1001"}, "isemployee": true, "isdefault": true, "payeraccount": "6222000011113333"}, "start": 2, "end": 2},
         {"data": {"payer": {"importprop": "number", "number": "u1002"}, "isemployee": true, "isdefault": true, "payeraccount": "6222000011114444"}, "start": 3, "end": 3},
         {"data": {"isemployee": false, "isdefault": true, "outpayer": "Supplier Ltd", "payeraccount": "6222000099990000"}, "start": 4, "end": 4},
         {"data": {"isemployee": false, "isdefault": false, "outpayer": "Supplier Ltd", "payeraccount": "6222000099991111"}, "start": 5, "end": 5}]
        """;

    private static String importRows() {
        return OpRun.run("import", RECORDS, "--form", "er_payeer", "--plugin", ErPayeerImportDataPlugin.class.getName(), "--data", OpRun.file(DATA));
    }

    @Test
    void validRowsAreSavedWithTheirAccountNameFilled() {
        String out = importRows();
        // Row 1 gives no account name, so "Li Lei" must come from user u1001.
        assertTrue(out.contains("\"payeraccount\":\"6222000011112222\"") && out.contains("\"payeraccountname\":\"Li Lei\""), out);
        // For an outsider, the account name repeats outpayer.
        assertTrue(out.contains("added er_payeer {\"outpayer\":\"Supplier Ltd\",\"payeraccountname\":\"Supplier Ltd\",\"payeraccount\":\"6222000099991111\""), out);
        assertTrue(out.contains("result {\"data\":2,"), out);
    }

    @Test
    void aSecondDefaultForAPayeeInTheFileOrInTheStoreAndADefaultForAnOutsiderAreRefused() {
        String out = importRows();
        // Row 2 clashes with row 1 of the same file, and row 3 clashes with stored account 9001;
        // both get the same message.
        assertTrue(out.contains("log 2: 收款人已经存在默认的收款信息，不能再设置。"), out);
        assertTrue(out.contains("log 3: 收款人已经存在默认的收款信息，不能再设置。"), out);
        assertTrue(out.contains("log 4: 非职员的收款信息不能设置成默认。"), out);
        // Rows 2, 3 and 4 make up the three failures.
        assertTrue(out.contains("failed 3"), out);
    }
}
