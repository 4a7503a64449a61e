package kd.fi.er.formplugin.report.mb.meta;

import java.util.Arrays;
import java.util.List;

import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;

/**
 * The tables the mobile department reimbursement board reads: which fields each kind of
 * reimbursement bill gives, in the column order the data handlers and the detail list read them.
 */
public class DeptReimAnalysisTableMeta {

    /**
     * Kinds of reimbursement bill on the board; the trip reimbursement grid layout has its own
     * rows.
     */
    public enum BILLTYPE {
        DAILYREIM, PUBREIM, TRIPREIM, TRIPREIM_GRID
    }

    /**
     * Daily and public reimbursements; columns are read by position, so a new field goes at the
     * end or the readers must move with it.
     */
    private static final List<FieldDO> EXPENSE_FIELDS = Arrays.asList(FieldDO.billnoField, FieldDO.billStatusField,
            FieldDO.applierField, FieldDO.orgField, FieldDO.dateField, FieldDO.currencyField, FieldDO.descriptionField,
            FieldDO.expenseitemField, FieldDO.amountField, FieldDO.encashedAmtField);

    /**
     * Trip bills add the trip expense item between expense item and amount, giving 11 columns
     * instead of 10.
     */
    private static final List<FieldDO> TRIP_FIELDS = Arrays.asList(FieldDO.billnoField, FieldDO.billStatusField,
            FieldDO.applierField, FieldDO.trip_orgField, FieldDO.dateField, FieldDO.currencyField, FieldDO.descriptionField,
            FieldDO.trip_expenseitemField, FieldDO.trip_tripexpenseitemField, FieldDO.trip_amountField,
            FieldDO.trip_encashedAmtField);

    /**
     * Same order as TRIP_FIELDS; only org, expense item and amount come from the grid layout's
     * fields.
     */
    private static final List<FieldDO> TRIP_GRID_FIELDS = Arrays.asList(FieldDO.billnoField, FieldDO.billStatusField,
            FieldDO.applierField, FieldDO.trip_orgField_grid, FieldDO.dateField, FieldDO.currencyField,
            FieldDO.descriptionField, FieldDO.trip_expenseitemField_grid, FieldDO.trip_tripexpenseitemField,
            FieldDO.trip_amountField_grid, FieldDO.trip_encashedAmtField);

    /**
     * @param entityId the bill entity the table reads; null when only the column layout is needed
     */
    public static TableDO createTableDO(BILLTYPE billtype, String entityId) {
        // DAILYREIM and PUBREIM both take the default branch.
        switch (billtype) {
            case TRIPREIM:
                return new TableDO(billtype.name(), entityId, TRIP_FIELDS);
            case TRIPREIM_GRID:
                return new TableDO(billtype.name(), entityId, TRIP_GRID_FIELDS);
            default:
                return new TableDO(billtype.name(), entityId, EXPENSE_FIELDS);
        }
    }
}
