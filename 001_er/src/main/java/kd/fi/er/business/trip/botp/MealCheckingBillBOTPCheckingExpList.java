/*
 * Pay conversion for meal allowance checking bills. The overridden events only call the base
 * implementations, so the selection check, queried fields and applier defaults are those of the
 * base class. The only change is operation type 5 on each generated row, and the base refund test
 * never reports a refund.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** 餐补核算单转换到对公支付插件 */
public class MealCheckingBillBOTPCheckingExpList extends CheckingBillBOTPCheckingPay {
	private static Log logger = LogFactory.getLog(MealCheckingBillBOTPCheckingExpList.class);

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);
	}

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);
	}

	@Override
	protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
		return 5;
	}
}
