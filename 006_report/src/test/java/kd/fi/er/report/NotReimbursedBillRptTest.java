/*
 * Runs NotReimbursedBillRpt through Runner's report kind with a company filter and checks which
 * er_allorderbill orders it lists, in what order, and which request org each row shows.
 */
package kd.fi.er.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The report of approved orders not yet reimbursed, run as the runner's report does. */
class NotReimbursedBillRptTest {

    @Test
    void listsApprovedOrdersOfTheCompanyNewestFirstWithTheRequestsOrg(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Order 3 is not approved and order 4 belongs to company 11, so only orders 1 and 2 should
        // pass with company.id=10.
        Files.writeString(records, """
            {"bos_org": [{"id": 10, "name": "HQ"}, {"id": 11, "name": "Branch"}],
             "bos_user": [{"id": 5, "number": "u5", "name": "Li Lei"}],
             "er_allorderbill": [
               {"id": 1, "isapprove": "1", "sourcebookedid": {"id": 5}, "company": {"id": 10}, "ordernum": "O-1",
                "happenddate": "2024-03-02", "totalamount": 880.00, "oabillnum": "TR-1"},
               {"id": 2, "isapprove": "1", "sourcebookedid": {"id": 5}, "company": {"id": 10}, "ordernum": "O-2",
                "happenddate": "2024-03-05", "totalamount": 420.00, "oabillnum": "TR-9"},
               {"id": 3, "isapprove": "0", "sourcebookedid": {"id": 5}, "company": {"id": 10}, "ordernum": "O-3",
                "happenddate": "2024-03-06", "totalamount": 120.00, "oabillnum": "TR-1"},
               {"id": 4, "isapprove": "1", "sourcebookedid": {"id": 5}, "company": {"id": 11}, "ordernum": "O-4",
                "happenddate": "2024-03-07", "totalamount": 60.00, "oabillnum": "TR-1"}],
             "er_reqbill": [{"id": 6, "billno": "TR-1", "org": {"id": 11}}]}
            """);
        String out = Runner.run("report", "--records", records.toString(), "--plugin", NotReimbursedBillRpt.class.getName(),
            "--filter", "company.id=10");
        // Order 2 has the later date and comes first. Only order 1's TR-1 matches a request bill,
        // so only it shows that request's org 11; TR-9 finds none and prints null.
        assertTrue(out.contains("2 | u5 | Li Lei | 10 | null | null | O-2 | 2024-03-05 | 420 | null | TR-9 | null\n"
            + "1 | u5 | Li Lei | 10 | null | null | O-1 | 2024-03-02 | 880 | null | TR-1 | 11\n2 rows"), out);
    }
}
