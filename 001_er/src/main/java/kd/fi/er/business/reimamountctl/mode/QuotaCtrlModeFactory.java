/*
 * Picks the quota control mode for a request from its control dimension, handing out two shared
 * instances.
 */
package kd.fi.er.business.reimamountctl.mode;

import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/**
 * 按控制维度取额度控制：2 部门，其余个人
 */
public class QuotaCtrlModeFactory {

    private static final QuotaCtrlMode EMP_MODE = new EmpQuotaCtrlMode();

    private static final QuotaCtrlMode DEPT_MODE = new DeptQuotaCtrlMode();

    public static QuotaCtrlMode getQuotaCtrlMode(QuotaAmountBO quotaAmountBO) {
        // Only "2" selects department control; "1", null or any other value falls to EMP_MODE.
        return "2".equals(quotaAmountBO.getCtrlMode()) ? DEPT_MODE : EMP_MODE;
    }
}
