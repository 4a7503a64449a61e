/*
 * Settings dialog that collects checking conditions (company, checkdate, enddate) and returns them
 * to its opener. Custom parameters steer it: "hidecontrols" hides the listed controls and decides
 * whether the company field is used, and "entityNum" picks the date caption, the permission item
 * and the default month. The company field is limited to, and preset with, the companies the user
 * holds the chosen permission for. On OK, every model property and every custom parameter go back
 * to the parent in one map.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CheckingBillServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class CheckingSetting extends AbstractFormPlugin {
    /**
     * Name of the custom parameter that carries the calling entity's number.
     */
    private static final String billFlag = "entityNum";

    /**
     * 默认需要显示公司字段
     */
    private boolean needCompany() {
        // The company field is needed unless "hidecontrols" is present and lists "company"; a
        // missing list means it is needed.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<String> hideControls = (List<String>) customParams.get("hidecontrols");
        if (hideControls != null) {
            return !hideControls.contains("company");
        }
        return true;
    }

    @Override
    public void beforeBindData(EventObject e) {
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Object sourceObject = customParams.get(billFlag);
        if (sourceObject != null) {
            String source = (String) sourceObject;
            // Only the invoice-order source changes the date caption; other sources keep the
            // form's own caption.
            if ("er_invoiceorderbill".equals(source)) {
                DateEdit checkdate = this.getControl("checkdate");
                LocaleString name = new LocaleString(ResManager.loadKDString("开票申请期间", "CheckingSetting_0", "fi-er-formplugin", new Object[0]));
                checkdate.setCaption(name);
            }
        }
    }

    /**
     * 初始化控件 根据隐藏的进行处理
     */
    @Override
    public void initialize() {
        super.initialize();
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        List<String> hideControls = (List<String>) customParams.get("hidecontrols");
        // Each key in "hidecontrols" is hidden as it stands; a null or empty list hides nothing.
        if (hideControls != null && !hideControls.isEmpty()) {
            for (String hideControl : hideControls) {
                view.setVisible(Boolean.FALSE, new String[]{hideControl});
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"okbtn"});
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Skipped when the company control is hidden, so no permission lookup is made then.
        if (needCompany()) {
            List<Long> allPermissionOrgs = getAllPermissionOrg();
            MulBasedataEdit control = this.getControl("company");
            QFilter orgFilter = new QFilter("id", "in", allPermissionOrgs);
            control.setQFilter(orgFilter);

            // All permitted companies are selected by default, and the same list limits what can
            // be picked.
            this.getModel().setValue("company", allPermissionOrgs.toArray());
            this.getView().updateView("company");
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("okbtn".equalsIgnoreCase(key)) {

            Map<String, Object> result = new HashMap<>();
            IDataModel model = this.getModel();
            // Every property of the form's data entity is copied, whatever the form defines, not
            // only the fields shown.
            DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String propName = property.getName();
                result.put(propName, model.getValue(propName));
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Custom parameters are added after the model values, so a parameter with the same key
            // as a property replaces the property's value in the result.
            result.putAll(customParams);
            this.getView().returnDataToParent(result);
            this.getView().close();

        }
    }

    /**
     * 获取用户有权限的公司
     *
     * @return 有权限的公司
     */
    private List<Long> getAllPermissionOrg() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityNum = (String) customParams.get(billFlag);
        String appNum = "";
        // A blank app id falls back to "em".
        if (StringUtils.isBlank(this.getView().getFormShowParameter().getAppId())) {
            appNum = "em";
        } else {
            appNum = this.getView().getFormShowParameter().getAppId();
        }
        String permItemId = null;
        String entityId = null;
        // The invoice-order bill has its own entity and permission item; every other source,
        // including a missing one, checks against er_checkingpaybill.
        if ("er_invoiceorderbill".equals(entityNum)) {
            permItemId = "/=HE4D3JP788";
            entityId = "er_invoiceorderbill";
        } else {
            permItemId = "47150e89000000ac";
            entityId = "er_checkingpaybill";
        }
        return ErPermissionServiceHelper.getOrgListWithPerm(appNum, entityId, permItemId);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        Calendar calendar = Calendar.getInstance();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        calendar.setTime(new Date());
        Object sourceObject = customParams.get(billFlag);
        if (sourceObject != null) {
            String source = (String) sourceObject;
            if ("er_invoiceorderbill".equals(source)) {
                calendar.add(Calendar.MONTH, 0);
            }
        } else {
            calendar.add(Calendar.MONTH, -1);
        }
        Date lastMonth = calendar.getTime();
        // Both checkdate and enddate start at the start date of the range the helper returns for
        // the reference date.
        CheckingBillServiceHelper.CheckDateRange dateRange = CheckingBillServiceHelper.getCheckDateRange(lastMonth);
        Date startDate = dateRange.getStartDate();
        model.setValue("checkdate", startDate);
        model.setValue("enddate", startDate);
    }


}
