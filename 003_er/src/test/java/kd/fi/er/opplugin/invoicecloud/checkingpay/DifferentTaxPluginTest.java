package kd.fi.er.opplugin.invoicecloud.checkingpay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** The checking pay bill's tax difference: special invoice offsets less the rows' tax, when the special invoices cover the rows. */
class DifferentTaxPluginTest {
    private static final String RECORDS = """
        {"er_checkingpaybill": [
          {"id": 1, "billno": "S1", "billstatus": "A", "operationtype": "1", "differenttax": 0,
           "entryentity": [{"actentryamount": 1000.00, "taxamount": 54.00}],
           "invoiceentry": [{"invoicetype": "4", "totalamount": 1000.00, "offsetamount": 60.00}, {"invoicetype": "1", "totalamount": 30.00, "offsetamount": 10.00}]},
          {"id": 2, "billno": "S2", "billstatus": "A", "operationtype": "2", "differenttax": 0,
           "entryentity": [{"serviceitem": "SERVICE", "actentryamount": 800.00, "taxamount": 40.00}, {"serviceitem": "GOODS", "actentryamount": 200.00, "taxamount": 20.00}],
           "invoiceentry": [{"invoicetype": "4", "totalamount": 800.00, "offsetamount": 48.00}, {"invoicetype": "1", "totalamount": 200.00, "offsetamount": 5.00}]},
          {"id": 3, "billno": "S3", "billstatus": "A", "operationtype": "1", "differenttax": 9,
           "entryentity": [{"actentryamount": 900.00, "taxamount": 54.00}],
           "invoiceentry": [{"invoicetype": "4", "totalamount": 1000.00, "offsetamount": 50.00}]},
          {"id": 4, "billno": "S4", "billstatus": "A", "operationtype": "9", "differenttax": 9, "entryentity": [], "invoiceentry": []}]}
        """;

    private static String save(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_checkingpaybill", "--op", "save", "--plugin", DifferentTaxPlugin.class.getName(), "--pk", pk);
    }

    @Test
    void theDifferenceIsTheOffsetsLessTheTax() {
        // the special invoice's offset 60 less the tax 54; the other invoice's offset 10 does not count
        assertTrue(save("1").contains("changed er_checkingpaybill 1 {\"differenttax\":6}"));
    }

    @Test
    void serviceOperationsCountOnlySpecialInvoicesAndServiceRowsAndOtherwiseTheDifferenceIsZero() {
        // special invoice offset 48 less the service row's tax 40
        assertTrue(save("2").contains("changed er_checkingpaybill 2 {\"differenttax\":8}"));
        // special invoices 1000 do not cover rows of 900; an unknown operation type
        assertTrue(save("3").contains("changed er_checkingpaybill 3 {\"differenttax\":0}"));
        assertTrue(save("4").contains("changed er_checkingpaybill 4 {\"differenttax\":0}"));
    }
}
