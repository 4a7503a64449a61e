/*
 * Runs the second page of multi-reimburser loan entry as a child view that reads the applier and
 * the multi-reimburser flag from its parent view's model. The reimburser picker is limited to the
 * payers of payee accounts found for the current user and the parent's applier. New expense rows,
 * and a single empty row on bind, take that applier as their reimburser by default.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class LoanBillMultiReimburseSecondPagePlugin extends AbstractMobBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit control = (BasedataEdit) this.getControl("reimburser");
		if (control != null) {
			// The two ids, current user and parent applier, serve as all three filter criteria.
			// Payee records with no payer are dropped. The remaining payer ids go into the "rang"
			// custom parameter and also narrow the F7 list through an id-in filter.
			control.addBeforeF7SelectListener(event -> {
				// 获取收款人账号列表过滤参数（根据登录账号及申请人）
				List<Long> useId = Arrays.asList(new Long[] { CommonServiceHelper.getCurrentUserID(),
						ErCommonUtils.getPk(getView().getParentView().getModel().getValue("applier")) }); 
				QFilter qFilter = PayeeServiceHelper.getPayeeF7Filter(useId, useId, useId);
				// 获取收款人账号
				List<DynamicObject> payee = PayeeServiceHelper.getPayerAccountByFilter(qFilter);
				// 去除收款人ID为空的数据
				Set<Long> payerIds = payee.stream()
						.map(item -> ErCommonUtils.getPk(item.getDynamicObject("payer")))
						.filter(id -> id != null).collect(Collectors.toSet());
				event.getFormShowParameter().setCustomParam("rang", payerIds);
				ListShowParameter listShowParam = (ListShowParameter) event.getFormShowParameter();
				listShowParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", payerIds));
			});
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 设置多报销人
		this.getModel().setValue("ismultireimburser", this.getView().getParentView().getModel().getValue("ismultireimburser"));
		// 仅一行且报销人为空时，默认带出母单申请人
		if (this.getModel().getEntryRowCount("expenseentryentity") == 1 && getModel().getValue("reimburser",0) ==null ) {
			this.getModel().setValue("reimburser", this.getView().getParentView().getModel().getValue("applier"),0);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Every row added to the expense entry, one or many at once, gets the parent's applier as
		// reimburser, set by each row's index.
		if (StringUtils.equals(e.getEntryProp().getName(), "expenseentryentity")) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			Object applier = this.getView().getParentView().getModel().getValue("applier");
			Arrays.stream(rowDataEntities).map(row -> row.getRowIndex())
					.forEach(idx -> this.getModel().setValue("reimburser", applier, idx.intValue()));
		}
	}
}
