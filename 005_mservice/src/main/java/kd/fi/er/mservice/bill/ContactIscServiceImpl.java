/*
 * Implements IContactIscService by handing each lookup to a business service helper: user info
 * comes from CommonServiceHelper with the user id, null for both other lookup arguments and true,
 * and the company id comes from the department-based initialisation in CoreBaseBillServiceHelper.
 */
package kd.fi.er.mservice.bill;

import java.util.Map;

import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

public class ContactIscServiceImpl implements IContactIscService {
    /**
     * 根据userId获取用户信息
     *
     * @param userId：用户id
     */
    @Override
    public Map<String, Object> getUserInfo(long userId) throws Exception {
        return CommonServiceHelper.getUserMap(userId, null, true, null);
    }

    /**
     * 根据部门 获取公司id
     *
     * @param orgId：部门id
     */
    @Override
    public long getUserCompnyInfo(long orgId) throws Exception {
        long companyId = CoreBaseBillServiceHelper.initCompanyByDept(orgId);
        return companyId;
    }
}
