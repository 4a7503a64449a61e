package kd.fi.er.business.bean;

/**
 * 费用承担部门变更参数: whether the change came from the F7 picker, the new cost department, the
 * cost company on the bill and the bill's company (each a DynamicObject or an id).
 */
public class CostDeptF7ChangePram {

    /**
     * This is a boxed Boolean, so null is possible and is distinct from false.
     */
    private final Boolean isF7;

    /**
     * Each of these three holds either a DynamicObject or an id, so readers must check the type
     * before use.
     */
    private final Object costDept;

    private final Object costCompany;

    private final Object company;

    public CostDeptF7ChangePram(Boolean isF7, Object costDept, Object costCompany, Object company) {
        this.isF7 = isF7;
        this.costDept = costDept;
        this.costCompany = costCompany;
        this.company = company;
    }

    public Boolean getIsF7() {
        return isF7;
    }

    public Object getCostDept() {
        return costDept;
    }

    public Object getCostCompany() {
        return costCompany;
    }

    public Object getCompany() {
        return company;
    }
}
