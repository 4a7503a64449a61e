package kd.fi.er.formplugin.entryimport.excelhandle;

/**
 * Checks imported expense rows of the trip reimbursement grid: the rows carry the same cost
 * company, cost department, expense item, currency and project columns as the expense entry, and
 * are checked the same way.
 */
public class TripGridEntryExcelDataHandler extends ExpenseEntryExcelDataHandler {
}
