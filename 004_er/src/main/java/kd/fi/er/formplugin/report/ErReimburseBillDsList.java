/*
 * Specializes the report list for reimbursement bills. It sets up the cost company filter column
 * through AbstractReportUtil and maps the asset variant of the public reimbursement form id back
 * to the plain form before link tracking and opening.
 */
package kd.fi.er.formplugin.report;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.formplugin.util.AbstractReportUtil;

import org.apache.commons.lang3.StringUtils;

public class ErReimburseBillDsList extends ErAbstractReportList{

	private static final String PUBLICASSETBILL = "er_publicreimbursebill_asset";
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn commonFilterColumn : commonFilterColumns) {
			String fieldName = commonFilterColumn.getFieldName();
			if (StringUtils.equalsIgnoreCase("costcompany.name", fieldName)) {
				AbstractReportUtil.initFilterColumn(commonFilterColumn, getView());
			}
		}
	}

	@Override
	protected String handleFormId(DynamicObject ds) {
		// 将publicreimbursebill_asset，改为publicreimbursebill
		String formId = super.handleFormId(ds);
		// For example, er_publicreimbursebill_asset becomes er_publicreimbursebill; any other form
		// id is returned unchanged.
		if (PUBLICASSETBILL.equals(formId)) {
			return PUBLICASSETBILL.replace("_asset", StringUtils.EMPTY);
		}
		return formId;
	}

	/**
	 * 以当前用户的默认费用承担公司作为过滤默认值
	 */
	protected void initFilterColumn(FilterColumn commonFilterColumn) {
		String fieldName = commonFilterColumn.getFieldName();
		if (StringUtils.equalsIgnoreCase("costcompany.name", fieldName)) {
			long currUserId = RequestContext.get().getCurrUserId();
			// Uses the costcompany entry of the new-bill defaults built for the current user; when
			// that entry is null, no default is set.
			Map<String, Object> userInfo = CoreBaseBillServiceHelper.createNewData(currUserId);
			Object costcompany = userInfo.get("costcompany");
			if (costcompany != null) {
				commonFilterColumn.setDefaultValue(costcompany.toString());
			}
		}
	}
}
