/*
 * Asks the CHAILVYIHAO supplier service whether a meeting or entertainment daily application may
 * be unaudited, and adds an error when the reply is not a success. The whole check is skipped,
 * with only a log line, when that supplier's server is not enabled. It is also skipped for a bill
 * whose company is empty or does not have the meeting-to-trip parameter on. The "msg" option value
 * is read once and sent with every bill.
 */
package kd.fi.er.validator.trip.dailybiz;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class DailyApplyCheckOrderValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(DailyApplyCheckOrderValidator.class);

	public void validate() {
		//检查差旅壹号服务商是否启用
		Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.CHAILVYIHAO.name());
		if (!isEnble){
			logger.info("商旅集成,服务商未启用，费用申请单反审核校验未执行");
			return;
		}
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Defaults to an empty string when the operation supplies no "msg" variable.
		String unauditmsg = getOption().getVariableValue("msg","");
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			Object companyId = dynamicObject.get("company");
			// The null check comes first because getPk is called on the company value.
			if (companyId == null || !SystemParamterUtil.getMeettingToTrip(ErCommonUtils.getPk(companyId))) {
				logger.info("费用申请单同步,会议费、招待费未开启商旅预订");
				continue;
			}
			String reimbursetype = dynamicObject.getString("reimbursetype");
			logger.info("费用申请单反审核校验_申请类型："+reimbursetype+ "反审核意见为："+unauditmsg);
			// Bills of any other reimbursetype pass without calling the service.
			if ("meetting".equals(reimbursetype) || "entertainment".equals(reimbursetype)) { //校验 会议费、招待费

				Map<String,Object> params = new HashMap<>();
				params.put("billno",dynamicObject.getString("billno"));
				params.put("unauditmsg",unauditmsg);
				// Sends billno and unauditmsg to the T_UnauditMettOrEntertain call for
				// er_dailyapplybill.
				Object list = TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", null, "T_UnauditMettOrEntertain", params);
				logger.info("DailyApplyCheckOrderValidator"+ JSON.toJSONString(list));

				// A null reply or a reply that is not a List adds no error. For a List, only its
				// first map is read.
				if (null != list && list instanceof List) {
					List<Map<String,Object>> ls = (List<Map<String,Object>>)list;
					Map<String,Object> result = ls.get(0);
					// A null first element, or a missing "success" key, counts as failure and
					// blocks the bill.
					if (null == result || !(Boolean) result.getOrDefault("success", Boolean.FALSE)) {
						String errMsg = ResManager.loadKDString("已在差旅壹号预订，存在商旅订单，无法反审核。","DailyApplyCheckOrderValidator_0","fi-er-opplugin",new Object[0]);
						this.addErrorMessage(dataEntity, errMsg);
					}
				}

			}

		}
	}
}
