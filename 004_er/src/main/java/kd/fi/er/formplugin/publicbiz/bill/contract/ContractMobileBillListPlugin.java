/*
 * Mobile list plugin for contract bills. It shows or hides the project-owner change button from a
 * parameter of the current org. It redirects opening a bill to the mobile form er_dlbill_tabap,
 * with the bill identity carried in custom params. It also handles the freeze, unfreeze and
 * change-project-owner operations. The last of these runs in two steps: beforeDoOperation checks
 * the selection and opens a user picker, then closedCallBack with action id projectower writes the
 * chosen users to the selected bills.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.IMobileListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.mvc.list.MobileListView;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

public class ContractMobileBillListPlugin extends AbstractMobListPlugin implements ClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btn_frozen", "btn_unfrozen", "btn_changprojectower"});
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
	}


	@Override
	public void afterBindData(EventObject e) {
		// The parameter is read for the org of the current request, so the button's visibility
		// follows that org.
		Long companyId = RequestContext.get().getOrgId();
        String stakeHoldersChange = (String) ErCommonUtils.getEMParameter(companyId, "stakeholderschange");
        // An empty value, or any value other than 0 or 1, leaves the button as the layout defines
        // it.
        if (StringUtils.isEmpty(stakeHoldersChange)) return;
        switch (stakeHoldersChange) {
        case "0":// 是
        	this.getView().setVisible(Boolean.TRUE, new String[] { "btn_changprojectower"});
            break;
        case "1": // 否
        	this.getView().setVisible(Boolean.FALSE, new String[] { "btn_changprojectower"});
            break;
        default:
            break;
        }
		
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		// 改为打开移动端表单
		BillShowParameter billShowParameter = e.getParameter();
		// 16 is only the initial capacity of the map.
		Map<String, Object> customParam = new HashMap<>(16);
		Long billId = (Long) billShowParameter.getPkId();
		String formId = billShowParameter.getFormId();
		customParam.put("FormId", formId);
		customParam.put("Status", billShowParameter.getBillStatusValue());
		customParam.put("PageId", billShowParameter.getPageId());
		customParam.put("billId", billId);
		// The pk has already been copied into customParam as billId before it is cleared on the
		// original parameter; the form actually shown is the new mobile parameter.
		billShowParameter.setPkId(null);
		MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
		formShowParameter.setCustomParams(customParam);
		formShowParameter.setFormId("er_dlbill_tabap");
		// The caption is taken from the form config of the bill's own form id, so the wrapper page
		// carries the bill form's title.
		formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);

		// 非新增状态下，按单据状态决定是否以审核状态打开
		if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
			// The status checked here comes from the list's current selected row, not from the
			// show parameter.
			String billStatus = ((IListView) this.getView()).getCurrentSelectedRowInfo().getBillStatus();
			if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus)
					|| ErBillStatusEnum.F.toString().equals(billStatus) || ErBillStatusEnum.G.toString().equals(billStatus)
					|| ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.I.toString().equals(billStatus)
					|| "J".equals(billStatus)) {
				e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
				// Status is written a second time after setBillStatus, so the mobile form receives
				// the audit value instead of the one stored earlier in customParam.
				formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
			}
		}
		this.getView().showForm(formShowParameter);
	} 

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
        case "frozen":// 冻结
        	ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
        	if (listSelectedRows != null && listSelectedRows.size() > 0) {
                // Only the first selected row's key is passed; a false result cancels the
                // operation.
                boolean result = ContractUtil.froze((Long) listSelectedRows.get(0).getPrimaryKeyValue(), this.getView());
                if (!result)
                    args.setCancel(true);
            }
            break;
        case "unfrozen": // 解冻
        	ListSelectedRowCollection selectRows = args.getListSelectedData();
        	if (selectRows != null && selectRows.size() > 0) {
                boolean result = ContractUtil.unFroze((Long) selectRows.get(0).getPrimaryKeyValue(), this.getView());
                if (!result)
                    args.setCancel(true);
            }
            break;
        case "changedprojectower": // 变更项目经理
        	ListSelectedRowCollection rows = args.getListSelectedData();
        	IMobileListView view = (MobileListView) this.getView();
        	// A true result means the selection is rejected, and the user picker is not opened.
        	boolean res = ContractUtil.checkChangeProjectOwer(rows, view);
        	if (res) {
        		args.setCancel(Boolean.TRUE);
        		return;
        	}
        	// This plugin is passed as the callback target, which is how the picker's result
        	// reaches closedCallBack.
        	ContractUtil.createShowMobileF7ListForm("bos_user", true, view, this);
            break;
        default:
            break;
    }
	}

	/**
     * 关闭回调，将选中的用户设置为所选单据的项目经理
     *
     * @param evt 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (StringUtils.equalsIgnoreCase(actionId, "projectower")) {
            List<ListSelectedRow> selectUsers = (List<ListSelectedRow>) evt.getReturnData();
            Set<Long> ids = new HashSet<>();
            // A cancelled or empty picker returns without changing any bill.
            if (null == selectUsers || selectUsers.size() == 0) return;
            // Collecting into a Set drops duplicate user ids before they are written to the
            // selected bills.
            selectUsers.stream().forEach(v -> ids.add((Long)v.getPrimaryKeyValue()));
            IMobileListView view = (MobileListView) this.getView();
			ContractUtil.setUsersToSelectedBillProjectOwer(ids, view, "er_contractbill");
        }
    }
}
