/*
 * Fills in a receipt bill that is being generated from a repayment bill. The query step adds the
 * company and org fields to the source data. The field-mapping step then reads that company from
 * the first source row of each target bill. It stamps the source bill id and source entity name
 * onto the target. It resolves the company's standard currency through the two static helpers,
 * where getStandardCurrency delegates to getSystemStatusCtrol, which reads cas_cashmgtinit.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 还款单-下推-收款单插件
 * 
 */
public class ErRepayBillToCasRecBillBOTPPlugin extends AbstractConvertPlugIn {

	private static final Log logger = LogFactory.getLog(ErRepayBillToCasRecBillBOTPPlugin.class);

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// Without these source fields the company property would not be available in
		// getFldProperties() when afterFieldMapping reads it.
		e.addSrcField("company");
		e.addSrcField("org");
	}

	@Override
	public void afterFieldMapping(final AfterFieldMappingEventArgs e) {

		String targetEntityNumber = this.getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			@SuppressWarnings("unchecked")
			List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			// Only the first source row feeds these fields, so when several source rows merge into
			// one target bill the others are ignored here.
			DynamicObject src = srcRows.get(0);

			billDataEntity.setValue("sourcebillid", e.getFldProperties().get("id").getValue(src));
			billDataEntity.setValue("sourcebilltype", this.getSrcMainType().getName());

			// The value is unboxed to a primitive long, so a null company on the source row fails
			// at this cast.
			long orgId = (long) e.getFldProperties().get("company").getValue(src);
			Long currency = getStandardCurrency(orgId);
			// When no currency is found, the target keeps whatever basecurrency_id the field
			// mapping produced, and only a warning is logged.
			if (null == currency) {
				logger.warn(String.format("%1$s%2$s%3$s", ResManager.loadKDString("组织：", "ErRepayBillToCasRecBillBOTPPlugin_0", "fi-er-formplugin", new Object[0]), orgId, ResManager.loadKDString("的本位币为空！！！！", "ErRepayBillToCasRecBillBOTPPlugin_1", "fi-er-formplugin", new Object[0])));
			} else {
				billDataEntity.setValue("basecurrency_id", currency);
			}
		}

	}

	/**
	 * 获取资金组织的统一本位币
	 */
	public static Long getStandardCurrency(long orgId) {
		DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
		// A currency id of 0 counts as not set, so an init record with an empty currency also
		// yields null.
		if (systemStatusCtrol != null && 0 != systemStatusCtrol.getLong("standardcurrency.id")) {
			return systemStatusCtrol.getLong("standardcurrency.id");
		}

		return null;
	}

	/**
	 * 获取系统状态
	 * 
	 * @param orgId
	 *            资金组织
	 */
	public static DynamicObject getSystemStatusCtrol(long orgId) {
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId) };
		DynamicObjectCollection cashMgitInitColl = QueryServiceHelper.query("cas_cashmgtinit", "id", filters);
		// No init record for the org yields null, which getStandardCurrency reports as a missing
		// currency.
		if (cashMgitInitColl.size() == 0) {
			return null;
		}

		// The first query only locates an init record id for the org, and the second reads the
		// currency of that record. When several records match, the first one returned is used.
		filters = new QFilter[] { new QFilter("id", "=", cashMgitInitColl.get(0).getLong("id")) };
		return QueryServiceHelper.queryOne("cas_cashmgtinit", "standardcurrency.id", filters);
	}

}
