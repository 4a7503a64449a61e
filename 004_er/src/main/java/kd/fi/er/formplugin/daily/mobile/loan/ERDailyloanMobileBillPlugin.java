/*
 * Drives the mobile loan bill form. On a new bill it hides save and submit and seeds the
 * multi-reimburser flag from the user's trip settings. It reapplies currency page rules and keeps
 * the repayment date in step with the business date. On bind it marks the bill as pushed down when
 * any expense row carries a real source bill id, and caches that flag in the page cache so
 * beforeDoOperation can guard row deletion. A guarded delete needs two passes: the first shows a
 * confirm dialog and cancels, and confirmCallBack re-invokes the delete with an option variable
 * that lets it through. A successful submit closes the parent view and may jump to the mobile bill
 * list.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;

import org.apache.commons.lang3.StringUtils;

public class ERDailyloanMobileBillPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

	private static final Log logger = LogFactory.getLog(ERDailyloanMobileBillPlugin.class.getName());
	/**
	 * Page-cache key for the pushed-down flag, stored as "true" or "false" by afterBindData and
	 * read back in beforeDoOperation.
	 */
	private static final String isDownBill1Flag = "isDownBill1Flag";
	/**
	 * Used twice: as the confirm dialog callback id and as the operation option variable that
	 * marks a delete the user has already confirmed.
	 */
	private static final String deleteExpenseEntry = "deleteExpenseEntry";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Both reimbursement buttons go through beforeClick, which cancels them when the bill's
		// expense rows use more than one currency.
		this.addClickListeners(new String [] {"bar_toreimburse","bar_topubreimburse"});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getView().setVisible(false, new String[] {"btn_save", "btn_submit"});

		// 设置多报销人默认值
		if (getModel().getProperty("ismultireimburser") != null) {
			DynamicObject[] personalSettingInfos = CommonServiceHelper
					.getTripPersonalSetting(Long.parseLong(RequestContext.get().getUserId()));
			boolean ismultireimburser = personalSettingInfos != null && personalSettingInfos.length > 0
					? personalSettingInfos[0].getBoolean("ismultireimburser") : false;
			getModel().setValue("ismultireimburser", ismultireimburser);
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		/**
		 * 控制查看用户的可见性
		 */
		CommonViewControlUtil.initViewUserInfo(getModel(), getView());

		CoreBaseBillServiceHelper.setFromStatus(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// A currency change reapplies the page rules before the amounts are recalculated; a
		// business date change recomputes the repayment date.
		if ("currency".equals(propName)) {
			CommonViewControlUtil.expensePageRules(getModel(), getView());
			CommonViewControlUtil.setExpenseAmount(getModel(), getView());
		} else if ("bizdate".equals(propName)) {
			refreshRepaymentDate();
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		CommonViewControlUtil.expensePageRules(getModel(), getView());
		if (ErEntityTypeUtils.isPrePayBill(this.getView().getEntityId())) {
			CommonViewControlUtil.contractPageRule(getModel(), getView(), Boolean.FALSE);
		}

		IFormView view = this.getView();
		// When a parent view exists, this page's id is stored in the parent's page cache under
		// billPageId.
		if (view.getParentView() != null) {
			String billPageId = view.getPageId();
			IPageCache parentPageCache = view.getParentView().getService(IPageCache.class);
			parentPageCache.put("billPageId", billPageId);
			logger.info("pageId:" + billPageId + ",view :" + this.getView().getEntityId());
		}

		// Prepay and apply-pay bills stop here, so no pushed-down flag is cached for them and the
		// delete guard in beforeDoOperation finds nothing and does not act.
		if (ErEntityTypeUtils.isPrePayBill(view.getEntityId())
				|| ErEntityTypeUtils.isApplyPayBill(view.getEntityId())) {
			return;
		}

		Boolean isDownBill = false;
		int rowCount = this.getModel().getEntryRowCount("expenseentryentity");
		if (rowCount > 0) {
			DynamicObjectCollection expenseEntryColl = this.getModel().getEntryEntity("expenseentryentity");
			// Any row whose source id is neither empty nor "0" marks the whole bill as pushed down
			// and hides the add-row button. For example, rows with ids "0" and "123" give true;
			// rows all "0" give false.
			for (int i = 0; i < rowCount; i++) {
				DynamicObject expenseEntry = expenseEntryColl.get(i);
				String sourceBillId = expenseEntry.getString("sourcebillid");
				if (!sourceBillId.isEmpty() && !"0".equals(sourceBillId)) {
					isDownBill = true;
					getView().setVisible(false, new String[] {"btn_expense_add"});
				}
			}
		}
		this.getPageCache().put(isDownBill1Flag, String.valueOf(isDownBill));

		String billStatus = (String) this.getModel().getValue("billstatus");
		// Viewer info is set up again only for pushed-down bills still in status A.
		if (isDownBill && StringUtils.equals("A", billStatus)) {
			CommonViewControlUtil.initViewUserInfo(getModel(), getView());
		}

		// Only an empty repayment date is filled here; an existing date is kept.
		if (this.getModel().getValue("repaymentdate") == null && isDownBill) {
			refreshRepaymentDate();
		}

		// 数据状态为下推状态，刷新影响报销金额、已报销金额
		if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
			// Defaults to "0" when no company is set. A system parameter value of "1" sets
			// iscurrency before the received and encashed amounts are refreshed.
			String isgetaccountcurrency = "0";
			if (this.getModel().getValue("company") != null) {
				isgetaccountcurrency = SystemParamterUtil
						.isgetaccountcurrency((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
			}
			if ("1".equals(isgetaccountcurrency)) {
				this.getModel().setValue("iscurrency", Boolean.TRUE);
			}
			TempEncashAmountUtils.loan_refreshReceiveAmount(this.getModel());
			TempEncashAmountUtils.loan_getEncashedAmount(this.getModel());
		}
	}

	private void refreshRepaymentDate() {
		// Computes the date from the whole model; it is called on a business date change and on
		// bind.
		this.getModel().setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(this.getModel()));
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
        String key = control.getKey();
        
        switch(key) {
        case "bar_toreimburse":
        case "bar_topubreimburse":
        	DynamicObjectCollection billExpeEntry =
    				this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        		// A row without a currency maps to 0L and counts as its own value. For example,
        		// currencies 1, 1 and an empty one give {1, 0}, size 2, so the click is cancelled
        		// with an error.
        		if (billExpeEntry != null && billExpeEntry.size() > 0) {
        			// 去重币别id
        			Set<Long> currencyIdSet = billExpeEntry.stream()
        				.map(v -> v.getDynamicObject("entrycurrency") != null ? (Long) v.getDynamicObject("entrycurrency").getPkValue() : 0L)
        				.collect(Collectors.toSet());
            		if (currencyIdSet != null && currencyIdSet.size() > 1) {
            			// 借款单存在多个币别，移动端不支持多币种报销，请前往pc端报销
        				getView().showErrorNotification(ResManager.loadKDString("借款单存在多个币别，移动端不支持多币种报销，请前往pc端报销", "ERDailyloanMobileBillPlugin_0", "fi-er-formplugin"));
        				evt.setCancel(true);
        			}
        		}
        	break;
        }
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		switch (operateKey) {
		case "deleteexpeentry": // 删除分录
			// 是否已提示过
			RefObject<String> afterConfirm = new RefObject<String>();
			// The variable is absent on the first pass. On the second pass, started from
			// confirmCallBack with it set, the whole guard is skipped and the delete runs.
			if (!((DeleteEntry) args.getSource()).getOption().tryGetVariableValue(deleteExpenseEntry, afterConfirm)) {
				String isDownBill = this.getPageCache().get(isDownBill1Flag);
				// Only a cached "true" triggers the guard; "false" or no cached value lets the
				// delete run at once.
				if (StringUtils.isNotBlank(isDownBill) && "true".equalsIgnoreCase(isDownBill)) {
					// With several rows the user must confirm. The last remaining row of a
					// pushed-down bill cannot be deleted and only a tip is shown.
					if (this.getModel().getEntryRowCount("expenseentryentity") > 1) {

						this.getView().showConfirm(
								ResManager.loadKDString("费用申请下推的借款单，删除分录后不能再新增分录，请确认是否需要删除？",
										"ERDailyloanMobileBillPlugin_1", "fi-er-formplugin", new Object[0]),
								MessageBoxOptions.YesNo, new ConfirmCallBackListener(deleteExpenseEntry));
					} else {
						this.getView()
								.showTipNotification(ResManager.loadKDString("关联生成的借款单最后一条分录不允许删除!",
										"ERDailyloanMobileBillPlugin_2", "fi-er-formplugin", new Object[0]));
					}
					// Cancelled in both branches; the row is removed only by the second invocation
					// after a Yes.
					args.setCancel(true);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only a Yes on this dialog re-invokes the delete; No leaves the row in place.
		if (deleteExpenseEntry.equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				OperateOption operateOption = OperateOption.create();
				// The value itself does not matter; beforeDoOperation only checks that the
				// variable can be read.
				operateOption.setVariableValue(deleteExpenseEntry, "true");
				this.getView().invokeOperation("deleteexpeentry", operateOption);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		IOperationResult result = afterDoOperationEventArgs.getOperationResult();
		IFormView view = this.getView();
		switch (key) {
		case "submit":
			// Only successful submits of bills other than prepay and apply-pay act here.
			if (result.isSuccess()) {
				if (!ErEntityTypeUtils.isPrePayBill(view.getEntityId())
						&& !ErEntityTypeUtils.isApplyPayBill(view.getEntityId())) {
					IFormView parentView = view.getParentView();
					// The parent view is closed and then sent a form action through this view so
					// it can refresh.
					if (parentView != null) {
						// 关闭借款单单据页面

						parentView.close();
						// 发送刷新事件
						view.sendFormAction(parentView);
					}

					BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
					// The status is compared by its value. A submit from add-new, submit or edit
					// state opens the mobile bill list; any other state stays on the bill.
					if (billShowParameter
							.getBillStatus().getValue() == BillOperationStatus.ADDNEW.getValue()
							|| billShowParameter
									.getBillStatus().getValue() == BillOperationStatus.SUBMIT.getValue()
							|| billShowParameter
									.getBillStatus().getValue() == BillOperationStatus.EDIT.getValue()) {

						// Carries this form id and the fixed mobile template id to the list page.
						Map<String, Object> paramMap = new HashMap<>(2);
						paramMap.put("formId", getView().getEntityId());
						paramMap.put("templateId", "er_dlbill_mobtemplate");

						// 新增、提交、修改状态下提交，则直接跳转提单列表页面
						ShowPageUtils.showMobileBillList(paramMap, this);
					}

				}

			}
			break;
		default:
			break;
		}
	}
}
