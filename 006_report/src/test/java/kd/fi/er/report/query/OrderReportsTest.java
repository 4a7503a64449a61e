package kd.fi.er.report.query;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.fi.er.report.plugin.ErOrderBalanceReportPlugin;
import standin.runner.Runner;

/** The travel order reports (runner's report page and report kinds). */
class OrderReportsTest {

    private static String records(String name) throws Exception {
        return Path.of(OrderReportsTest.class.getResource(name).toURI()).toString();
    }

    /** orderbalance.json: plane order O-1 (880.00) paid by PAY-7 and invoiced; hotel order O-2 (420.00) neither. */
    @Test
    void orderBalancesShowWhatIsPaidAndInvoicedPerOrderAndOpenTheOrder() throws Exception {
        // Opens the order numbers of rows 0 and 1: O-1 has a plane order record and O-2 has none.
        String out = Runner.run("form", "--records", records("orderbalance.json"), "--form", "er_orderbalance_rpt", "--type", "report",
            "--plugin", ErOrderBalanceReportPlugin.class.getName(), "--query", ErOrderBalanceReport.class.getName(), "--search",
            "--hyperlink", "reportlistap:order_number@0", "--hyperlink", "reportlistap:order_number@1");
        // 880 ordered and 880 invoiced leave 0 unbilled.
        assertTrue(out.contains("\"order_number\":\"O-1\",\"order_date\":\"2024-03-02\",\"order_amount\":880,\"payable_amount\":880,\"paid_amount\":880,"
            + "\"invoice_amount\":880,\"unbilled_amount\":0,\"invoice_code\":\"C-1\",\"invoice_number\":\"N-1\",\"invoice_date\":\"2024-03-10\""), out);
        // Nothing paid or invoiced, so all 420 is unbilled.
        assertTrue(out.contains("\"order_number\":\"O-2\",\"order_date\":\"2024-03-03\",\"order_amount\":420,\"payable_amount\":420,\"paid_amount\":0,"
            + "\"invoice_amount\":0,\"unbilled_amount\":420,\"invoice_code\":null"), out);
        // Totals: 880 + 420 = 1300 ordered and payable, 880 paid and invoiced, 420 unbilled.
        assertTrue(out.contains("\"server\":\"合计\",") && out.contains("\"order_amount\":1300,\"payable_amount\":1300,\"paid_amount\":880,\"invoice_amount\":880,\"unbilled_amount\":420"), out);
        // O-1 opens its plane order; hotel order O-2 has no record
        assertTrue(out.contains("showForm BaseShowParameter{formId=er_planebill, status=VIEW") && out.contains("pkId=31"), out);
        assertTrue(out.contains("tip 您所查询的数据不存在，请检查后再进行操作！"), out);
    }

    /**
     * triporders.json: HQ's hotel orders H-1 (300.00, paid, invoiced) and H-2 (200.00, by DiDi) and plane order P-1 (900.00,
     * invoiced on a deduction invoice), and the branch's plane order P-2.
     */
    @Test
    void tripOrdersOfACompanyAreTotalledPerSupplier() throws Exception {
        // The company filter drops the branch's P-2.
        String out = Runner.run("report", "--records", records("triporders.json"), "--plugin", TripOrderRpt.class.getName(),
            "--filter", "filter_company.id=100000");
        assertTrue(out.contains("XIECHENG | 100000 | 酒店 | H-1 | 2024-03-02 | 300 | 0 | 300 | 300 | 0 | C-1 | N-1 |"), out);
        assertTrue(out.contains("XIECHENG | 100000 | 机票 | P-1 | 2024-03-05 | 900 | 900 | 0 | 900 | 0 | DC-9 | D-9 |"), out);
        // XIECHENG's line adds H-1 and P-1 column by column: 300 + 900 = 1200, 0 + 900 = 900, 300
        // + 0 = 300, 300 + 900 = 1200.
        assertTrue(out.contains("| null | null | null | null | 1200 | 900 | 300 | 1200 | 0 | null | null | null | 1 | XIECHENG"), out);
        // DIDI's line holds only H-2's 200.
        assertTrue(out.contains("| null | null | null | null | 200 | 200 | 0 | 0 | 200 | null | null | null | 1 | DIDI"), out);
        assertFalse(out.contains("P-2"), out);
    }

    /**
     * unreimbursedorders.json: Li Lei's plane order P-1 of trip request TR-1 (Sales; 30 days to reimburse) and a hotel order
     * dated 2099, Han Mei's hotel order H-3 and her reimbursed order H-4.
     */
    @Test
    void unreimbursedOrdersAreListedPerBookerWithTheirRequestsDepartmentAndAge() throws Exception {
        // Filters to company 100000 and opens the order number of row 0.
        String out = Runner.run("form", "--records", records("unreimbursedorders.json"), "--form", "er_unreimbursedorder_rpt", "--type", "report",
            "--plugin", kd.fi.er.report.plugin.ErUnReimbursementOrderPlugin.class.getName(), "--query", ErUnReimbursementOrderReport.class.getName(),
            "--filter", "company.id=100000", "--search", "--hyperlink", "reportlistap:ordernum@0");
        assertTrue(out.contains("\"ordernum\":\"P-1\",\"happenddatecol\":\"2024-03-02\",\"totalamount\":880,") && out.contains("\"oabillnum\":\"TR-1\",")
            && out.contains("\"billno\":\"TR-1\",\"orgcol\":100010,\"orgcolname\":\"Sales\",\"orgcolid\":100010,\"billaging\":-"), out);
        // overdue: P-1 (30 days after its date) and H-3; not yet: the order of 2099
        assertTrue(out.matches("(?s).*\"ordernum\":\"P-1\".*?\"expireflag\":1\\}.*") && out.matches("(?s).*\"ordernum\":\"H-2\".*?\"expireflag\":0\\}.*")
            && out.matches("(?s).*\"ordernum\":\"H-3\".*?\"expireflag\":1\\}.*"), out);
        assertTrue(out.contains("\"sourcebookedname\":\"小计\",") && out.contains("\"totalamount\":1300,") && out.contains("\"totalamount\":1400,")
            && out.contains("\"sourcebookedname\":\"合计\","), out);
        // H-4 is already reimbursed, so it is not listed.
        assertFalse(out.contains("H-4"), out);
        // Row 0's P-1 opens its plane order, id 31.
        assertTrue(out.contains("showForm BaseShowParameter{formId=er_planebill, status=VIEW") && out.contains("pkId=31"), out);
    }
}
