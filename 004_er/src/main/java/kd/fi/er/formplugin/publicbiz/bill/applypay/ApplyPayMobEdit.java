/*
 * Mobile edit plugin for the apply-pay bill that adds a delete mode for expense entry rows, an
 * expense row count label, and a link that opens the related public reimbursement bill. The delete
 * and done buttons switch the mode through accountDeletePageRule, which swaps the visible button,
 * stores the mode in the page cache and shows or hides each row's delete image. afterBindData
 * reads the cached mode back, so a rebind restores the mode the user left. The link looks up the
 * public reimbursement bill by its bill number and opens it as a read-only floating form.
 */
package kd.fi.er.formplugin.publicbiz.bill.applypay;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang3.StringUtils;

public class ApplyPayMobEdit extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    private static final String IS_DELETING = "is_deleting";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these keys, and flexpublicreimbillno_mob below, is handled by a case in click.
        this.addClickListeners("applypay_expense_delete", "applypay_expense_done");
        // The cast assumes accountentry is a grid; this plugin becomes its row click listener.
        AbstractGrid accountGrid = (AbstractGrid)this.getView().getControl("accountentry");
        accountGrid.addRowClickListener(this);
        this.addClickListeners("flexpublicreimbillno_mob");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // 进入删除模式
            case "applypay_expense_delete":
                // Entering delete mode swaps the buttons, stores true in the page cache and shows
                // every row's delete image; the label is then recounted.
                accountDeletePageRule(true);
                updateExpLabel();
                break;
            // 完成
            case "applypay_expense_done":
                accountDeletePageRule(false);
                updateExpLabel();
                break;
            // 打开对公报销单详情
            case "flexpublicreimbillno_mob":
                // 获取对公报销单BillNo
                String publicreimbillno = (String) this.getModel().getValue("publicreimbillno");
                // 通过过滤器查询对公报销单
                QFilter[] filters = new QFilter[] {new QFilter("billno", "=", publicreimbillno)};
                // queryOne returns null when no bill matches the number, so nothing is opened for
                // an empty or unknown bill number.
                DynamicObject publicreimBill =
                    QueryServiceHelper.queryOne("er_publicreimbursebill", "id", filters);
                if (publicreimBill == null) {
                    break;
                }
                // Only reached when a bill was found, so billId is always the id returned by the
                // query.
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("FormId", "er_publicreimbursebill_mob");
                customParam.put("Status", BillOperationStatus.VIEW.getValue());
                // The toolbar flag is passed as the string "true", while isDrawPreViewBill is
                // passed as a Boolean.
                customParam.put("hiddenmtoolbarap", Boolean.TRUE.toString());
                customParam.put("isDrawPreViewBill", Boolean.TRUE);
                customParam.put("billId", publicreimBill.getLong("id"));
                MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
                formShowParameter.setCustomParams(customParam);
                // 引入对公报销单移动端基础表单
                formShowParameter.setFormId("er_dlbill_tabap_inh");
                // 显示方式
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                // 窗口标题通过对公报销单的表单Id获取
                formShowParameter.setCaption(
                    FormMetadataCache.getFormConfig("er_publicreimbursebill_mob")
                        .getCaption().getLocaleValue());
                // 打开单据
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // On the first bind no value is cached yet, and Boolean.parseBoolean(null) is false, so
        // the form starts outside delete mode.
        accountDeletePageRule(isDeleting());
        CommonViewControlUtil.initViewUserInfo(getModel(), getView());
        // 更新费用明细数量
        updateExpLabel();
        // 默认折叠发票面板
        Container invoiceAdvContainer = (Container)this.getControl("flexpanelap2");
        // The invoice panel is collapsed again on every bind, not only the first.
        invoiceAdvContainer.setCollapse(true);
    }

    /**
     * 是否进入了删除模式
     */
    private boolean isDeleting() {
        IPageCache pageCache = this.getPageCache();
        // This literal is the same key as IS_DELETING; any stored value other than "true", in any
        // letter case, reads as false.
        String status = pageCache.get("is_deleting");
        return Boolean.parseBoolean(status);
    }

    private void updateExpLabel() {
        IFormView formView = this.getView();
        Label expenseAmount = (Label)formView.getControl("label_exp_count");
        // The count is the size of the expense entry collection, e.g. three rows give "3";
        // updateView then sends the new text to the client.
        expenseAmount.setText(String.valueOf(this.getModel().getEntryEntity("expenseentryentity").size()));
        formView.updateView("label_exp_count");
    }

    private void accountDeletePageRule(boolean delete) {

        // 根据是否删除模式动态控制完成/删除按钮
        if (delete) {
            // Exactly one of the done and delete buttons is visible in either mode.
            this.getView().setVisible(true, new String[] {"applypay_expense_done"});
            this.getView().setVisible(false, new String[] {"applypay_expense_delete"});
        } else {
            this.getView().setVisible(false, new String[] {"applypay_expense_done"});
            this.getView().setVisible(true, new String[] {"applypay_expense_delete"});
        }
        // 删除模式状态
        changeDeteleAcctStatus(delete);
        // 动态控制分录行删除按钮
        CardEntry accountCard = (CardEntry)this.getControl("expenseentryentity");
        // The loop covers only the rows present at call time, which is why afterBindData and both
        // buttons call this method again.
        int accountEntrySize = this.getModel().getEntryRowCount("expenseentryentity");
        for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
            accountCard.setChildVisible(delete, rowIndex, new String[] {"image_expense_delete1"});
        }
    }

    private void changeDeteleAcctStatus(boolean status) {
        IPageCache pageCache = this.getPageCache();
        // The page cache holds strings, so the flag is stored as "true" or "false" and parsed back
        // in isDeleting.
        pageCache.put(IS_DELETING, String.valueOf(status));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        this.getModel();
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, "er_applypayrecentry_mb")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
            if (returnData.size() > 0) {
            }
        }
    }

}
