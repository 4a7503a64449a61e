package kd.fi.er.ext.opplugin.checkeasbudget;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * The external ERP budget check on submit goes through the integration application, which is not here (the
 * stand-in answers empty): the bill can't be translated, so the submit is refused with that reason.
 */
class SubmitBillCheckEASBudgetOpTest {
    @Test
    void withoutTheIntegrationsTranslationTheSubmitIsRefused() {
        // The setting rows hold the budget scheme key and the database link number that the plugin
        // reads. Only bill 1 is submitted.
        String out = OpRun.op("""
            {"er_isc_setting": [{"id": 1, "number": "setting", "entryentity": [
               {"key": "er_dailyreimbursebill_isc_eas_budget", "value": "DRB_BUDGET(IERP-EAS)"}, {"key": "isc_database_link_number", "value": "EAS01"}]}],
             "er_dailyreimbursebill": [{"id": 1, "billno": "R1", "billstatus": "A", "expenseentryentity": [{"expenseamount": 100.00}]}]}
            """, "--entity", "er_dailyreimbursebill", "--op", "submit", "--plugin", SubmitBillCheckEASBudgetOp.class.getName(), "--pk", "1");
        // The message must match exactly, half-width comma included, and is reported against pk 1.
        assertTrue(out.contains("error 1: 苍穹根据集成方案编码转换EAS单据实体失败,转换后实体为空"), out);
    }
}
