/*
 * Form plugin that writes a data log of the bill entity before and after the save, saveapprove,
 * submit, checking and audit operations. Both hooks read the operation key from the FormOperate
 * source and ignore all other keys. Each log records the entity id, the operation key, a label
 * naming the hook and the form id.
 */
package kd.fi.er.formplugin.base;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.log.LogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 单据公共插件，在保存、提交、审核等操作前后记录数据日志
 */
public class ErAllBillCommon extends AbstractFormPlugin {
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The event source must be a FormOperate, otherwise the cast throws ClassCastException.
		String opKey = ((FormOperate) args.getSource()).getOperateKey();
		if (StringUtils.equalsAny(opKey,"save", "saveapprove", "submit", "checking", "audit")) {
			IFormView view = this.getView();
			LogUtils.insertDataLog(this.getModel().getDataEntity(), view.getEntityId(), opKey, "form plugin in beforeDoOperation",view.getFormShowParameter().getFormId());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = ((FormOperate) args.getSource()).getOperateKey();
		// The key list matches beforeDoOperation's; only the label passed to insertDataLog
		// differs.
		if (StringUtils.equalsAny(opKey,"save", "saveapprove", "submit", "checking", "audit")) {
			IFormView view = this.getView();
			LogUtils.insertDataLog(this.getModel().getDataEntity(), view.getEntityId(), opKey, "form plugin in afterDoOperation",view.getFormShowParameter().getFormId());
		}
	}
}
