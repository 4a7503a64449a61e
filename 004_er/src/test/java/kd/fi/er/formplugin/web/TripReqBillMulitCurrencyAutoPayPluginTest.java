/*
 * Runs the multi-currency auto-pay button of a trip request through JobRun and checks the payee
 * rows it writes. Bill 51 is a loan in three trip currencies, CNY, USD and EUR. Applier 1001 has
 * payee accounts in only two of them: CNY (the default account, 9001) and USD (9002). The one
 * blank account row is expected to become one row for each currency that has an account. The euro
 * amount has no account, so it is folded into the bill-currency row, and a confirm tells the user
 * so.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/**
 * The trip request's loan paid in several currencies: one payee row per currency the applier has an
 * account in; the amounts of the other currencies join the bill-currency row at the bill's rate.
 */
class TripReqBillMulitCurrencyAutoPayPluginTest {

    @Test
    void oneRowPerCurrencyWithAnAccount() {
        // Each trip row carries its original amount and the bill-currency value at its rate. For
        // example, USD 100 at 7.1 gives 710, and EUR 10 at 7.8 gives 78.
        String out = JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": {"zh_CN": "人民币"}, "amtprecision": 2},
                             {"id": 2, "number": "USD", "name": {"zh_CN": "美元"}, "amtprecision": 2},
                             {"id": 3, "number": "EUR", "name": {"zh_CN": "欧元"}, "amtprecision": 2}],
             "er_payeer": [{"id": 9001, "payer": {"id": 1001}, "isdefault": "1", "enable": true, "currency": {"id": 1},
                            "payeraccount": "6222-CNY", "payeraccountname": "Li Lei", "payername": "Li Lei"},
                           {"id": 9002, "payer": {"id": 1001}, "isdefault": "0", "enable": true, "currency": {"id": 2},
                            "payeraccount": "6222-USD", "payeraccountname": "Li Lei", "payername": "Li Lei"}],
             "er_tripreqbill": [{"id": 51, "billno": "TR-51", "billstatus": "A", "company": {"id": 100000}, "applier": {"id": 1001},
               "currency": {"id": 1}, "isloan": true, "iscurrency": true,
               "tripentry": [{"tripcurrency": {"id": 1}, "triporiaccappamount": 500.0, "tripaccappamount": 500.0, "tripexchangerate": 1.0},
                             {"tripcurrency": {"id": 2}, "triporiaccappamount": 100.0, "tripaccappamount": 710.0, "tripexchangerate": 7.1},
                             {"tripcurrency": {"id": 3}, "triporiaccappamount": 10.0, "tripaccappamount": 78.0, "tripexchangerate": 7.8}],
               "accountentry": [{"payertype": "", "payer": {"id": 0, "_entity": "bos_user"}, "payeraccount": "", "orireceiveamount": 0.0,
                 "accexchangerate": 1.0, "accountcurrency": {"id": 1}, "paymode": {"id": 0, "_entity": "er_paymode"}, "payername": ""}]}]}
            """, "--form", "er_tripreqbill", "--pk", "51", "--plugin", TripReqBillMulitCurrencyAutoPayPlugin.class.getName(),
            "--item", "advcontoolbarap2:multicurrencyautopay");
        // 500 CNY plus the euro trip's 78 CNY; 100 USD at 7.1
        assertTrue(out.contains("\"accountcurrency\":{\"id\":1},\"accexchangerate\":1,\"payer\":{\"id\":9001},\"payeraccount\":\"6222-CNY\","
            + "\"orireceiveamount\":578}"), out);
        // The USD row keeps the trip rate 7.1 and the original amount 100, and pays to the USD
        // account 9002.
        assertTrue(out.contains("\"accountcurrency\":{\"id\":2},\"accexchangerate\":7.1,\"payer\":{\"id\":9002},\"payeraccount\":\"6222-USD\","
            + "\"orireceiveamount\":100}"), out);
        // The confirm names the euro currency, which got no payee row of its own.
        assertTrue(out.contains("confirm [欧元]币别没有自动产生收款信息，已按单据本位币换算收款！"), out);
    }
}
