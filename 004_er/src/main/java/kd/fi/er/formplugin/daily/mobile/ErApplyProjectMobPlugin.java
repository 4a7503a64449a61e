/*
 * Serves as the main mobile form of the expense application bill. Loading initializes user info
 * and form status through helper utilities. Binding publishes this page's id in the parent page
 * cache and applies the expense page rules. Before save or submit, refreshBillAmount recomputes
 * the header amounts from the expense entry rows, so the stored totals match the entries when the
 * operation runs.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

/**
 * 费用申请单手机端插件
 */
public class ErApplyProjectMobPlugin extends AbstractMobBillPlugIn implements ClickListener {

	/**
	 * 单据标识
	 */
	private static final String ER_APPLY_PROJECT_ENTRY="er_apply_project_entry";


    /** 注册事件 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the add-expense button for click events.
		this.addClickListeners("btn_expense_add"); // 增加按钮
	}

	/**
	 * 加载数据方法，在bos框架逻辑的最后，前端界面展示前，加载相关值，例初始化内容
	 * @param e EventObject对象，前置参数
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// 初始化信息
		CommonViewControlUtil.initViewUserInfo(this.getModel(), this.getView());
		CoreBaseBillServiceHelper.setFromStatus(this);

	}

	/**
	 * 绑定数据方法，前端界面展示前，加载与界面相关的数据
	 * @param e EventObject对象，前置参数
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		if (view.getParentView() != null) {
			String billPageId = this.getView().getPageId();
			IPageCache parentPageCache = view.getParentView().getService(IPageCache.class);
			// Writes this bill's page id into the parent page's cache under billPageId, which is
			// done only when a parent view exists.
			parentPageCache.put("billPageId", billPageId);
		}
		CommonViewControlUtil.expensePageRules(model, view);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		String operateKey = source.getOperateKey();

		// Save and submit both recompute the amounts first; any other operation leaves them
		// untouched.
		switch (operateKey) {
		case "save":
			refreshBillAmount();
			break;
		case "submit":
            refreshBillAmount();
            break;
		default:
			break;
		}
	}

	/**
	 * Applied amount is the entry sum of currexpenseamount. The sum of expeapprovecurramount sets
	 * approved, balance and loanable amounts alike.
	 */
	private void refreshBillAmount() {
        // 申请金额
        IDataModel dataModel = this.getModel();
        BigDecimal applyAmount = AmountUtils
            .getEntryAmount(dataModel, "expenseentryentity", "currexpenseamount");
        dataModel.setValue("applyamount", applyAmount);
        // 审批金额
        BigDecimal expeAmount = AmountUtils
            .getEntryAmount(dataModel, "expenseentryentity","expeapprovecurramount");
        dataModel.setValue("approveamount", expeAmount);
        dataModel.setValue("balanceamount", expeAmount);
        dataModel.setValue("billcanloanamount", expeAmount);
        // 未付金额及可用金额
        if (ErEntityTypeUtils.isApplyProjectBill(dataModel.getDataEntityType().getName())) {
            String detailtype = (String) dataModel.getValue("detailtype");
            if ("biztype_applybill".equals(detailtype)) {
                BigDecimal nonpayamount = (BigDecimal) dataModel.getValue("nonpayamount");
                // 预估金额
                BigDecimal costimateamount = (BigDecimal) dataModel.getValue("costimateamount");
                // 合同金额
                BigDecimal contractamount = (BigDecimal) dataModel.getValue("contractamount");
                // Example: approved 1000, estimate 200, contract 300 gives unpaid 500; with
                // nonpayamount 100, available becomes 400.
                BigDecimal notpayamount = expeAmount.subtract(costimateamount).subtract(contractamount);
                BigDecimal availableAmount = notpayamount.subtract(nonpayamount);
                dataModel.setValue("notpayamount", notpayamount);
                dataModel.setValue("availableamount", availableAmount);
            }
        }
    }

}
