/*
 * Static organization lookups. Each method queries the org services or the bos_org data on its
 * own, with no shared state and no required call order. The sub-organization method narrows the
 * administrative-view subordinates to those whose company is the given one. The company lookup
 * resolves a department to its company and loads that company from cache. The other two check
 * accounting status by org number and load an org's structure row for one view.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织相关查询
 */
public class OrgServiceHelper {

	/**
	 * 行政组织视图
	 */
	private static final String ADMIN_VIEW = "01";

	/**
	 * 公司下的全部下级组织(不含公司本身)，只取属于该公司的组织，下级公司及其部门除外
	 */
	public static List<Long> getAllSubOrgWithoutCompany(Long companyId) {
		List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(ADMIN_VIEW,
				Collections.singletonList(companyId), false);
		List<Long> result = new ArrayList<>(subOrgs.size());
		for (Long orgId : subOrgs) {
			Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgId);
			// An org under a sub-company reports that sub-company's id and is dropped, so only the
			// given company's own orgs remain.
			if (company != null && companyId.equals(company.get("id"))) {
				result.add(orgId);
			}
		}
		return result;
	}

	/**
	 * 部门所属公司，找不到时返回null
	 */
	public static DynamicObject getCompanyBy(Long deptId) {
		if (deptId == null) {
			return null;
		}
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
		// A missing company map and a map without an id both give null instead of a failed load.
		if (company == null || company.get("id") == null) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingleFromCache(company.get("id"), "bos_org", "id,number,name");
	}

	/**
	 * 编码对应的组织是否核算组织
	 */
	public static boolean isAccountingOrg(String orgNumber) {
		QFilter filter = new QFilter("number", "=", orgNumber);
		filter.and(new QFilter("fisaccounting", "=", Boolean.TRUE));
		return QueryServiceHelper.exists("bos_org", new QFilter[] { filter });
	}

	/**
	 * 组织在给定视图中的组织结构数据，找不到时返回null
	 */
	public static DynamicObject getBosOrgStructureDO(Long orgId, Long orgViewId) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("view", "=", orgViewId));
		return BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "id,org,view,parent",
				new QFilter[] { filter });
	}
}
