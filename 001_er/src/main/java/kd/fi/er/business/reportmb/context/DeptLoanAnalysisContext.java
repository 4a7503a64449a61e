package kd.fi.er.business.reportmb.context;

/**
 * 部门借款分析上下文
 */
public class DeptLoanAnalysisContext extends AbstractReportContext {

    /**
     * 即将到期天数: a loan due within this many days from today is "coming"
     */
    private Integer comingDays;

    /**
     * The value is null until set, and nothing here gives a default.
     */
    public Integer getComingDays() {
        return comingDays;
    }

    public void setComingDays(Integer comingDays) {
        this.comingDays = comingDays;
    }
}
