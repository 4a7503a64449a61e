/*
 * Shared helpers for mobile expense bill forms. They decide which payee card to show and whether
 * to seed a default payee row, and they sum entry amounts into header fields. They also write back
 * what the applier picker returns. The page cache is taken in initialize so that subclasses can
 * use it afterwards. The payee helpers and the cost-field step of orgChanged first check that the
 * bill has that entry or field, so bills without them are left untouched.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the mobile expense bill plugins: the payee card, the multi-currency flag, entry totals and
 * the change of applier, organisation and company returned by the applier page.
 */
public class CoreBaseBillEdit extends AbstractMobBillPlugIn implements RowClickEventListener {

    /**
     * Key of the payee entry; the payee helpers return early when the bill has no property with
     * this key.
     */
    protected static final String ACCOUNTENTRY = "accountentry";


    /**
     * Assigned in initialize, so it is null before that call.
     */
    protected IPageCache pageCache;

    @Override
    public void initialize() {
        super.initialize();
        pageCache = this.getPageCache();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    /**
     * 是否初始化默认收款信息：暂存的单据且还没有收款分录
     */
    protected boolean initAccount() {
        IDataModel model = this.getModel();
        // A bill with no payee entry, or with rows already in it, gets no default; for example,
        // two existing rows give false.
        if (model.getProperty(ACCOUNTENTRY) == null || model.getEntryRowCount(ACCOUNTENTRY) > 0) {
            return false;
        }
        String billStatus = (String) model.getValue("billstatus");
        // A null status counts as a new bill, so only status A or no status allows the default.
        return billStatus == null || "A".equals(billStatus);
    }

    /**
     * 收款卡片：有收款人时显示收款账号和更换按钮，否则显示添加收款人
     */
    protected void ishaveAccountEntry(IDataModel model, IFormView view) {
        if (model.getProperty(ACCOUNTENTRY) == null) {
            return;
        }
        // Only the first payee row decides the card; later rows are not looked at.
        DynamicObject payeeRow = model.getEntryRowCount(ACCOUNTENTRY) > 0 ? model.getEntryRowEntity(ACCOUNTENTRY, 0) : null;
        // A first row whose payer field is empty is treated the same as no row.
        boolean havePayer = payeeRow != null && payeeRow.get("payer") != null;
        if (havePayer) {
            Control label = view.getControl("lable_payeraccount02");
            if (label instanceof Label) {
                ((Label) label).setText(payeeRow.getString("payeraccount02"));
            }
        }
        // The two visibility calls are opposites, so either the change button and account label
        // show or the add-payee label shows, never both.
        view.setVisible(havePayer, "btn_change", "lable_payeraccount02");
        view.setVisible(!havePayer, "labelap_addpayer");
    }

    /**
     * 是否多币别：个人设置中开启了多币别
     */
    protected Boolean refreshIsCurrency(IDataModel model) {
        return CommonServiceHelper.initCurrency();
    }

    /**
     * 分录金额字段合计写入单据头字段
     */
    protected BigDecimal refreshTotalAmount(IDataModel model, String entryName, String entryAmountField, String totalAmountField) {
        // Null amounts count as zero; for example, rows 100.00, null and 20.50 write 120.50 to the
        // header field, and an empty entry writes 0.
        BigDecimal totalAmount = BigDecimal.ZERO;
        int rowCount = model.getEntryRowCount(entryName);
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            BigDecimal amount = (BigDecimal) model.getValue(entryAmountField, rowIndex);
            if (amount != null) {
                totalAmount = totalAmount.add(amount);
            }
        }
        model.setValue(totalAmountField, totalAmount);
        return totalAmount;
    }

    /**
     * 申请人切换页面返回的申请人、电话、岗位写回单据
     */
    protected void setChangeAppilerInfo(IDataModel model, Map<String, Object> returnMap) {
        // The applier is always written from the map, while tel and position change only when
        // their keys are present, so a missing key keeps the old value but a key mapped to null
        // clears it.
        model.setValue("applier", ErCommonUtils.getPk(returnMap.get("applier")));
        if (returnMap.containsKey("tel")) {
            model.setValue("tel", returnMap.get("tel"));
        }
        if (returnMap.containsKey("applierpositionstr")) {
            model.setValue("applierpositionstr", returnMap.get("applierpositionstr"));
        }
    }

    /**
     * 申请人部门和公司变更；费用承担部门、公司随之取默认值
     */
    protected void orgChanged(IDataModel model, Map<String, Object> returnMap) {
        Long orgId = ErCommonUtils.getPk(returnMap.get("org"));
        Long companyId = ErCommonUtils.getPk(returnMap.get("company"));
        // A company missing from the map is derived from the department, but only when a
        // department was returned.
        if (companyId == null && orgId != null) {
            companyId = CoreBaseBillServiceHelper.initCompanyByDept(orgId);
        }
        // The department and company are written even when null, which clears those fields.
        model.setValue("org", orgId);
        model.setValue("company", companyId);
        // The cost department follows the applier's department only if the bill has that field,
        // and the cost company then becomes that department's accounting org; with no department
        // the cost fields keep their values.
        if (orgId != null && model.getProperty("costdept") != null) {
            model.setValue("costdept", orgId);
            if (model.getProperty("costcompany") != null) {
                model.setValue("costcompany", CoreBaseBillServiceHelper.getAccountOrgId(orgId));
            }
        }
    }

    /**
     * 申请人信息标签：姓名、部门、电话、岗位
     */
    protected void initUserInfo(IDataModel model) {
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        // Every label gets a value: a missing applier, department, phone or position shows an
        // empty text rather than the old one.
        setLabelText("label_appiler", applier == null ? null : applier.getString("name"));
        DynamicObject org = (DynamicObject) model.getValue("org");
        setLabelText("lb_org", org == null ? null : org.getString("name"));
        Object tel = model.getValue("tel");
        setLabelText("lb_tel", tel == null ? null : tel.toString());
        Object position = model.getValue("applierpositionstr");
        setLabelText("lab_position", position == null ? null : position.toString());
    }

    /**
     * Keys that are not Label controls on this form are skipped without error.
     */
    private void setLabelText(String labelKey, String text) {
        Control control = this.getView().getControl(labelKey);
        if (control instanceof Label) {
            ((Label) control).setText(StringUtils.defaultString(text));
        }
    }
}
