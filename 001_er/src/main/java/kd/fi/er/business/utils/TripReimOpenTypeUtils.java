/*
 * Decides whether changing the applicant's company switches between the card and grid trip
 * reimbursement bills, by comparing the old and new companies' trip reimbursement type parameter.
 */
package kd.fi.er.business.utils;

import kd.bos.form.IFormView;

/**
 * 差旅报销模式：按公司参数 tripreimbursetype 决定打开卡片式还是网格式差旅报销单
 */
public class TripReimOpenTypeUtils {

    /**
     * 切换申请人后应使用的差旅报销模式：取新公司的参数
     */
    public static String getTripReimburseOpenType(Long oldCompanyId, Long companyId, Long userId) {
        return SystemParamterUtil.getTripReimburseType(companyId);
    }

    /**
     * 新旧公司的差旅报销模式是否相同；不同时须换用另一种报销单
     */
    public static boolean isSameType(IFormView view, Long userId, Long oldCompanyId, Long companyId) {
        // Compares the old company's type with the new company's type; the view and userId do not
        // affect the result.
        return SystemParamterUtil.getTripReimburseType(oldCompanyId)
                .equals(getTripReimburseOpenType(oldCompanyId, companyId, userId));
    }
}
