package kd.fi.er.formplugin.report.mb.meta;

import java.util.Arrays;
import java.util.List;

import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;

/**
 * The tables the mobile department loan board reads: which fields each kind of loan bill gives,
 * one row per loan line still to be repaid.
 */
public class DeptLoanAnalysisTableMeta {

    /**
     * Kinds of loan bill on the board.
     */
    public enum BILLTYPE {
        DAILYLOAN, TRIPLOAN, PREPAYBILL
    }

    /**
     * Daily loans and prepay bills share these columns, taking the org and balance from the bill
     * head and its entry.
     */
    private static final List<FieldDO> LOAN_FIELDS = Arrays.asList(FieldDO.billnoField, FieldDO.applierField,
            FieldDO.orgField, FieldDO.currencyField, FieldDO.repayDateField, FieldDO.balanceAmtField,
            FieldDO.entry_balanceAmtField);

    /**
     * Trip loans give the same columns in the same order, but org and line balance come from the
     * trip fields.
     */
    private static final List<FieldDO> TRIP_LOAN_FIELDS = Arrays.asList(FieldDO.billnoField, FieldDO.applierField,
            FieldDO.trip_orgField, FieldDO.currencyField, FieldDO.repayDateField, FieldDO.balanceAmtField,
            FieldDO.trip_entry_balanceAmtField);

    /**
     * @param entityId the bill entity the table reads
     */
    public static TableDO createTableDO(BILLTYPE billtype, String entityId) {
        // The enum name becomes the table name, so renaming a constant renames the table.
        return new TableDO(billtype.name(), entityId, billtype == BILLTYPE.TRIPLOAN ? TRIP_LOAN_FIELDS : LOAN_FIELDS);
    }
}
