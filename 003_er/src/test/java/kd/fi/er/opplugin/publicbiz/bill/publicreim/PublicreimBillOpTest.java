/*
 * Submits public reimbursement bills through OpRun with PublicreimBillOp, with each of six inline
 * bills triggering one outcome. Contract bills need each expense row matched to a payee row by
 * source entry, and currencies across expense, contract and payee rows must agree. Asset
 * reimbursements need an asset org and asset rows with name and unit. A framework contract bill
 * passes with its payment recorded as unpaid.
 */
package kd.fi.er.opplugin.publicbiz.bill.publicreim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Submitting a public reimbursement: its checks of contract rows, currencies and assets, then the unpaid amounts. */
class PublicreimBillOpTest {
    /**
     * Only P1 carries company 100000, whose relationcontract parameter is 0. P1 pays 120 on entry
     * 5 against an expense of 100 on that entry, while P2 pays entry 5 but its expense row points
     * at entry 6.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"relationcontract": "0"}}],
         "bos_org": [{"id": 100000, "name": "Head"}],
         "bd_currency": [{"id": 1, "name": "CNY"}, {"id": 2, "name": "USD"}],
         "er_publicreimbursebill": [
          {"id": 1, "billno": "P1", "billstatus": "A", "detailtype": "biztype_contract", "company": {"id": 100000}, "writeoffmoney": [],
           "accountentry": [{"seq": 1, "recsrcentryid": 5, "orireceiveamount": 120.00}],
           "expenseentryentity": [{"seq": 1, "wbsrcentryid": 5, "expeapproveamount": 100.00}]},
          {"id": 2, "billno": "P2", "billstatus": "A", "detailtype": "biztype_contract", "writeoffmoney": [],
           "accountentry": [{"seq": 1, "recsrcentryid": 5, "orireceiveamount": 100.00}],
           "expenseentryentity": [{"seq": 1, "wbsrcentryid": 6, "expeapproveamount": 100.00}]},
          {"id": 3, "billno": "P3", "billstatus": "A", "detailtype": "biztype_other", "writeofftype": "1",
           "contractentry": [{"contractexpcurrency": {"id": 1}}], "accountentry": [{"accountcurrency": {"id": 1}}],
           "expenseentryentity": [{"entrycurrency": {"id": 2}}]},
          {"id": 4, "billno": "P4", "billstatus": "A", "detailtype": "biztype_other", "reimbursetype": "asset",
           "accountentry": [], "expenseentryentity": []},
          {"id": 5, "billno": "P5", "billstatus": "A", "detailtype": "biztype_other", "reimbursetype": "asset", "assetorg": {"id": 100000, "_entity": "bos_org"},
           "accountentry": [], "expenseentryentity": [], "assetentry": [{"asset_name": "Desk", "asset_unit": null}]},
          {"id": 6, "billno": "P6", "billstatus": "A", "detailtype": "biztype_contract", "frameworkcontract": true, "payamount": 300.00,
           "writeoffmoney": [], "accountentry": [],
           "expenseentryentity": [{"wbsrcbilltype": "er_contractbill", "wbsrcbillid": 3001, "expnonpayamount": 0},
                                  {"wbsrcbilltype": "er_contractbill", "wbsrcbillid": 3001, "expnonpayamount": 50.00}]}]}
        """;

    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_publicreimbursebill", "--op", "submit", "--plugin", PublicreimBillOp.class.getName(), "--pk", pk);
    }

    @Test
    void frameworkContractReimbursementPutsTheWholePaymentAsUnpaidOnItsFirstRow() {
        String out = submit("6");
        assertTrue(out.contains("\"billstatus\":\"B\""), out);
        // P6's payamount of 300 is expected as an unpaid amount, and the other row's unpaid amount
        // as 0, replacing the 50 it was loaded with.
        assertTrue(out.contains("\"expnonpayamount\":300,"), out);
        assertTrue(out.contains("\"expnonpayamount\":0,"), out);
    }

    @Test
    void overpaidOrUnmatchedContractRowsMixedCurrenciesAndIncompleteAssetsAreRefused() {
        // relationcontract "0": a payee row may not pay more than its expense row
        assertTrue(submit("1").contains("error 1: 收款信息分录中1行的付款金额大于报销金额不能进行付款。"));
        assertTrue(submit("2").contains("error 2: 费用明细分录：1行，没有找到对应的收款信息"));
        // P3 has CNY on its contract and payee rows but USD on its expense row.
        assertTrue(submit("3").contains("error 3: 所有费用明细分录币别、关联合同分录币别、收款信息分录币别必须一致。"));
        // P4 is an asset reimbursement with no assetorg; P5 has one, but its asset row has no
        // unit.
        assertTrue(submit("4").contains("error 4: 资产组织不能为空。"));
        assertTrue(submit("5").contains("error 5: 请填写第1行资产明细中资产名称和计量单位。"));
    }
}
