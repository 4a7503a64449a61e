package kd.fi.er.formplugin.botp.up;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import standin.runner.Runner;

/**
 * Pulling source bills into a bill through the common base: the "add row" operation opens the pick form
 * with the bill's scope, and the rows picked there are drawn into the bill. No bill plug-in of the repo
 * extends the base, so a bill's part of it (which rule, how results merge) is given here.
 */
class ErAbstractBotpUpPluginTest {

    /** A reimbursement bill's part: one rule per source, the first drawn bill is pushed. */
    public static class ReimburseUpPlugin extends ErAbstractBotpUpPlugin {
        /**
         * The delete-row key paired with the add-row key newloanentry.
         */
        @Override
        protected String getDelelteOperateKey() {
            return "deleteloanentry";
        }

        @Override
        protected Object getApplier() {
            return 1001L;
        }

        @Override
        protected Long getCostCompany() {
            return 100000L;
        }

        @Override
        protected Long getCompany() {
            return 100000L;
        }

        @Override
        protected boolean getWriteType() {
            return true;
        }

        @Override
        protected String getOperateKey() {
            return "newloanentry";
        }

        @Override
        protected Long getDept() {
            return 200L;
        }

        /**
         * Bill 4002, row 42 reaches the pick form unchanged as filterbill.
         */
        @Override
        protected Map<Long, List<Long>> getFilterBill() {
            return Collections.singletonMap(4002L, List.of(42L));
        }

        @Override
        protected String getDetailType() {
            return null;
        }

        /**
         * Only the first drawn bill is kept. An empty list would throw here.
         */
        @Override
        protected DynamicObject mergeResult(List<DynamicObject> dataEntitys) {
            return dataEntitys.get(0);
        }

        /**
         * Nothing to recalculate for this bill.
         */
        @Override
        protected void recalculateAmount() {
        }

        @Override
        protected String getRuleId(String entityName) {
            // One rule id per source entity, e.g. rule-er_dailyloanbill.
            return "rule-" + entityName;
        }

        /**
         * Link clicks do nothing on this bill.
         */
        @Override
        public void hyperLinkClick(kd.bos.form.events.HyperLinkClickEvent e) {
        }
    }

    @Test
    void addRowOpensThePickFormAndDrawsThePickedLoan(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"er_dailyloanbill": [{"id": 4001, "billno": "LN-1", "billstatus": "G", "description": "Trip cash",
               "writeoffmoney": [{"id": 41, "loanbillnov1": "LN-1", "accloanamount": 300.00}]}]}
            """);
        // --optype makes newloanentry an add-row operation, and --return is what the pick form
        // hands back: loan 4001.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_dailyreimbursebill",
            "--plugin", ReimburseUpPlugin.class.getName(), "--optype", "newloanentry=newentry", "--op", "newloanentry",
            "--return", "{\"er_dailyloanbill\": {\"_rows\": [4001]}}");
        // The add-row operation opens the pick form rather than adding an empty row.
        assertTrue(out.contains("showForm FormShowParameter{formId=er_tripreimbure_botp"), out);
        assertTrue(out.contains("filterbill={4002=[42]}"), out);
        // The pick form is offered trip requests and loans as sources.
        assertTrue(out.contains("filterentity=[er_tripreqbill, er_dailyloanbill]"), out);
        // With getDetailType returning null, relatedbiz comes out as relatedtype_other.
        assertTrue(out.contains("relatedbiz=relatedtype_other"), out);
        // the loan's write-off row is drawn into the bill
        assertTrue(out.contains("\"loanbillnov1\":\"LN-1\",\"accloanamount\":300"), out);
    }
}
