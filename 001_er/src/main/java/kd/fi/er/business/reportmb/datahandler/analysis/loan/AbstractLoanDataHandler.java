package kd.fi.er.business.reportmb.datahandler.analysis.loan;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.context.DeptLoanAnalysisContext;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;
import kd.fi.er.business.reportmb.datahandler.AbstractTableDataHandler;

/**
 * A loan row is "dead" (已到期) when its repayment date is before today, "coming" (即将到期) when it
 * falls within the context's coming days from today, else "notday" (未到期, also without a date).
 */
abstract class AbstractLoanDataHandler<T> extends AbstractTableDataHandler<T> {

    static final String DEAD = "dead";
    static final String COMING = "coming";
    static final String NOTDAY = "notday";

    AbstractLoanDataHandler(Map<TableDO, List<Object[]>> data) {
        super(data);
    }

    /**
     * @return {today, the last coming day}
     */
    static Date[] getDeadlines(AbstractReportContext context) {
        // Midnight today: a repayment date earlier than today is dead, while today itself is not.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date today = cal.getTime();
        Integer comingDays = context instanceof DeptLoanAnalysisContext
                ? ((DeptLoanAnalysisContext) context).getComingDays() : null;
        // With no coming days, or another kind of context, both bounds are today's midnight, so
        // only a date at exactly that instant is coming.
        cal.add(Calendar.DAY_OF_MONTH, comingDays == null ? 0 : comingDays);
        return new Date[]{today, cal.getTime()};
    }

    static String getSlot(TableDO table, Object[] row, Date[] deadlines) {
        Object repayDate = getValue(table, row, FieldDO.repayDateField);
        if (!(repayDate instanceof Date)) {
            return NOTDAY;
        }
        if (((Date) repayDate).before(deadlines[0])) {
            return DEAD;
        }
        // Both bounds are inclusive: with 7 coming days, dates from today's midnight to midnight
        // seven days on are coming.
        return ((Date) repayDate).after(deadlines[1]) ? NOTDAY : COMING;
    }
}
