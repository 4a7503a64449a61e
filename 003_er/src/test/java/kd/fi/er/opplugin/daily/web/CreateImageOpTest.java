/*
 * Runs submit and save with CreateImageOp. A loan bill with a company gets an image number
 * starting with IMG, together with needimagescan, whose value follows that company's app
 * parameters. A company marked ispaperlessreport gets 2 instead of 1, and a bill without a company
 * gets no image fields. Company 100002, which sets isapplybillneedimage, fails the submit with a
 * message asking for a bill image template to be configured.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** A bill gets its image number from the image service on submit (and after save); whether it needs scanning follows the company. */
class CreateImageOpTest {
    /**
     * Org 100000 has no app parameters, org 100001 is marked paperless, and org 100002 sets
     * isapplybillneedimage. Loans 1, 4 and 5 belong to these three companies in that order. Trip
     * request 3 has no company.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100001, "params": {"ismapinvoicecloudimage": "1", "ispaperlessreport": "1"}},
                        {"app": "10MYBGBYHXDU", "org": 100002, "params": {"ismapinvoicecloudimage": "1", "isapplybillneedimage": "1"}}],
         "bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Paperless"}, {"id": 100002, "name": "Images"}],
         "bos_user": [{"id": 1001, "name": "Li"}],
         "er_dailyloanbill": [
          {"id": 1, "billno": "J1", "billstatus": "A", "company": {"id": 100000}, "creator": {"id": 1001}, "imageno": ""},
          {"id": 4, "billno": "J4", "billstatus": "A", "company": {"id": 100001}, "creator": {"id": 1001}, "imageno": ""},
          {"id": 5, "billno": "J5", "billstatus": "A", "company": {"id": 100002}, "creator": {"id": 1001}, "imageno": ""}],
         "er_tripreqbill": [{"id": 3, "billno": "T3", "billstatus": "A", "creator": {"id": 1001}}]}
        """;

    private static String run(String op, String entity, String pk) {
        return OpRun.op(RECORDS, "--entity", entity, "--op", op, "--plugin", CreateImageOp.class.getName(), "--pk", pk);
    }

    @Test
    void aSubmittedLoanGetsAnImageNumberAndNeedsScanning() {
        String out = run("submit", "er_dailyloanbill", "1");
        assertTrue(out.contains("changed er_dailyloanbill 1 {\"billstatus\":\"B\",\"imageno\":\"IMG"), out);
        assertTrue(out.contains("\"needimagescan\":\"1\"}"), out);
        // A plain save also assigns the image number, but without the status change to B.
        assertTrue(run("save", "er_dailyloanbill", "1").contains("changed er_dailyloanbill 1 {\"imageno\":\"IMG"));
    }

    @Test
    void paperlessCompaniesNeedNoScanABillWithoutCompanyGetsNoNumberAndAMissingTemplateStopsSubmit() {
        assertTrue(run("submit", "er_dailyloanbill", "4").contains("\"needimagescan\":\"2\"}"));
        // The trailing newline shows that the change holds only billstatus, so no image field was
        // written for a bill without a company.
        assertTrue(run("submit", "er_tripreqbill", "3").contains("changed er_tripreqbill 3 {\"billstatus\":\"B\"}\n"));
        assertTrue(run("submit", "er_dailyloanbill", "5").contains("operation submit failed: 请联系系统管理员配置单据影像模板。"));
    }
}
