/*
 * Presets a report's organization filter column to the user's current organization when the list's
 * bill entity and the user's permissions allow it. In every other case the column's default value
 * is left unchanged.
 */
package kd.fi.er.formplugin.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AbstractReportUtil {
	public static void initFilterColumn(FilterColumn commonFilterColumn, IFormView view) {

		long orgId = RequestContext.get().getOrgId();
		// An org id of zero means there is no current organization, so no default is set.
		if (orgId == 0) {
			return;
		}

		// 取当前单据权限的组织范围ID集合
		ListShowParameter showParameter = (ListShowParameter) view.getFormShowParameter();
		String billFormId = showParameter.getBillFormId();
		String appId = showParameter.getAppId();

		// Without an app id the permission lookup cannot run, so the filter keeps no default.
		if (appId == null) {
			return;
		}
		List<Long> orgList = ErPermissionServiceHelper.getOrgListWithQueryPerm(appId, billFormId);

		// 满足主组织条件时，默认给当前用户登录后的组织
		MainEntityType dataType = EntityMetadataCache.getDataEntityType(billFormId);
		String mainOrg = dataType.getMainOrg();
		// Bills based on company only need the org to pass the function check with code "10".
		// Bills based on costcompany need the org to be in the list with query permission.
		if (StringUtils.equals("company", mainOrg) && OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
			commonFilterColumn.setDefaultValue(String.valueOf(orgId));
		} else if (StringUtils.equals("costcompany", mainOrg) && orgList.contains(orgId)) {
			commonFilterColumn.setDefaultValue(String.valueOf(orgId));
		}
	}
}
