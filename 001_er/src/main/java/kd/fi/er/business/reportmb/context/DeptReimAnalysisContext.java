package kd.fi.er.business.reportmb.context;

/**
 * 部门报销分析上下文
 */
public class DeptReimAnalysisContext extends AbstractReportContext {

    /**
     * 月份区间: the number of months, up to and including the chosen month, that the board shows
     */
    private Integer monthrange;

    /**
     * Null, zero or a negative value makes getMonths fall back to the months the rows fall in.
     */
    public Integer getMonthrange() {
        return monthrange;
    }

    public void setMonthrange(Integer monthrange) {
        this.monthrange = monthrange;
    }
}
