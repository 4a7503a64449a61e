/*
 * Sets the visibility and text of controls on the mobile bill views from the model's current
 * values; it never writes to the model. Labels and images are written only when the control exists
 * with the expected type, and editability comes from billstatus alone. changeApplier only opens
 * the picker, and the chosen applier comes back through the calling plugin's closedCallBack.
 */
package kd.fi.er.formplugin.daily.mobile.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.constant.mobile.ReimburseBillMobCons;

import org.apache.commons.lang3.StringUtils;

/**
 * View rules shared by the mobile bills: the applier card, the expense and contract entry areas,
 * the amount labels and the change of applier.
 */
public class CommonViewControlUtil {

    /** 申请人切换页面 */
    public static final String ER_DAILY_APPLIER_MOB = "er_daily_applier_mb";

    private static final String LB_CHANGE = "lb_change";
    private static final String CONTRACTENTRY = "contractentry";

    /**
     * 初始化申请人信息：头像、姓名、部门、电话、岗位；只有暂存的单据可以切换申请人
     */
    public static void initViewUserInfo(IDataModel model, IFormView formView) {
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        // Without an applier, the photo and name are left as they were, while department, phone
        // and position below are set to null text.
        if (applier != null) {
            Control photo = formView.getControl("imageap_photo");
            if (photo instanceof Image) {
                ((Image) photo).setUrl(ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue()));
            }
            setLabelText(formView, "lb_name", applier.getString("name"));
        }
        DynamicObject dept = (DynamicObject) model.getValue("org");
        setLabelText(formView, "lb_org", dept == null ? null : dept.getString("name"));
        Object tel = model.getValue("tel");
        setLabelText(formView, "lb_tel", tel == null ? null : tel.toString());
        Object position = model.getValue("applierpositionstr");
        setLabelText(formView, "lab_position", position == null ? null : position.toString());
        // The change label shows only in status A.
        formView.setVisible(StringUtils.equals("A", (String) model.getValue("billstatus")), LB_CHANGE);
    }

    /**
     * 费用分录区域：没有费用时隐藏费用卡片，删除/完成标签回到非删除状态；只读的单据不能再添加费用
     */
    public static void expensePageRules(IDataModel model, IFormView formView) {
        if (model.getProperty(ReimburseBillMobCons.EXPENSEENTRYENTITY) == null) {
            return;
        }
        // Delete shows only when there are rows on an editable bill. Done is always hidden, which
        // leaves delete mode on each refresh, and add follows editability alone, so an empty
        // editable bill still offers it.
        boolean hasExpense = model.getEntryRowCount(ReimburseBillMobCons.EXPENSEENTRYENTITY) > 0;
        boolean editable = isEditable(model);
        formView.setVisible(hasExpense, ReimburseBillMobCons.EXPENSEENTRYENTITY);
        formView.setVisible(hasExpense && editable, ReimburseBillMobCons.LABEL_EXPENSE_DELETE);
        formView.setVisible(false, ReimburseBillMobCons.LABEL_EXPENSE_DONE);
        formView.setVisible(editable, ReimburseBillMobCons.BTN_EXPENSE_ADD);
    }

    /**
     * 刷新左上角报销金额标签：费用分录本位币金额合计，按单据币别显示
     */
    public static void setExpenseAmount(IDataModel model, IFormView formView) {
        if (model.getProperty(ReimburseBillMobCons.EXPENSEENTRYENTITY) == null) {
            return;
        }
        setAmountToLabel(model, formView, ReimburseBillMobCons.EXPENSEENTRYENTITY, "currexpenseamount",
                ReimburseBillMobCons.LABEL_EXPENSE_AMOUNT, (DynamicObject) model.getValue("currency"));
    }

    /**
     * 分录金额合计写入标签，按币别精度和符号显示
     */
    public static void setAmountToLabel(IDataModel model, IFormView formView, String entryName, String amtFieldName,
                                        String labelName, DynamicObject currency) {
        // Delegates the sum and its formatting to ContractUtil.
        ContractUtil.setAmountToLabel(model, formView, entryName, amtFieldName, labelName, currency);
    }

    /**
     * 合同分录区域：没有合同时隐藏；delete 为 true 时进入删除状态，每行显示删除图标
     */
    public static void contractPageRule(IDataModel model, IFormView formView, Boolean delete) {
        if (model.getProperty(CONTRACTENTRY) == null) {
            return;
        }
        int entrySize = model.getEntryRowCount(CONTRACTENTRY);
        // Delete mode needs rows, so delete true on an empty entry behaves as false.
        boolean deleting = Boolean.TRUE.equals(delete) && entrySize > 0;
        formView.setVisible(entrySize > 0, CONTRACTENTRY);
        // In delete mode, the delete label gives way to the done label.
        formView.setVisible(entrySize > 0 && !deleting, "label_conract_delete");
        formView.setVisible(deleting, "label_contract_done");
        Control control = formView.getControl(CONTRACTENTRY);
        if (control instanceof CardEntry) {
            // Each card's delete icon follows the mode, so three contracts in delete mode show
            // three icons.
            for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                ((CardEntry) control).setChildVisible(deleting, rowIndex, new String[]{"image_contract_delete"});
            }
        }
    }

    /**
     * 打开申请人切换页面，选择结果由调用插件的 closedCallBack（actionId: er_daily_applier_mb）处理
     */
    public static void changeApplier(String entityName, AbstractFormPlugin formPlugin, IFormView formView) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(ER_DAILY_APPLIER_MOB);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The picker receives the bill type and, if one is set, the current applier's id as custom
        // params.
        showParameter.setCustomParam("billtype", entityName);
        DynamicObject applier = (DynamicObject) formView.getModel().getValue("applier");
        if (applier != null) {
            showParameter.setCustomParam("applier", applier.getPkValue());
        }
        // The action id equals the form id, so closedCallBack recognizes the result by
        // ER_DAILY_APPLIER_MOB.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, ER_DAILY_APPLIER_MOB));
        formView.showForm(showParameter);
    }

    /**
     * 收款人标签：收款人名称及账号
     */
    public static void setPayerLabel(DynamicObject payer, IFormView formView) {
        String account = payer.getString("payeraccount");
        // A blank account shows the name alone; outpayer Li with account 001 shows "Li 001".
        String text = StringUtils.isBlank(account) ? payer.getString("outpayer")
                : payer.getString("outpayer") + " " + account;
        setLabelText(formView, ReimburseBillMobCons.LABEL_ACCOUNT, text);
    }

    private static boolean isEditable(IDataModel model) {
        String billStatus = (String) model.getValue("billstatus");
        // A null status counts as editable, as do A and D; any other status is read-only.
        return billStatus == null || "A".equals(billStatus) || "D".equals(billStatus);
    }

    private static void setLabelText(IFormView formView, String labelKey, String text) {
        Control control = formView.getControl(labelKey);
        // A missing or non-label control is skipped without error.
        if (control instanceof Label) {
            ((Label) control).setText(text);
        }
    }
}
