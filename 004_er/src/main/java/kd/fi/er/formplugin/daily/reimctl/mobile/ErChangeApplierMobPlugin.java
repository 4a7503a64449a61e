/*
 * Drives the applier header of a mobile bill form. On a new bill it loads the current user's
 * defaults (department, company, base currency, phone, position, status "A", creator) into the
 * model and fills the header labels and photo. A click on "lb_change" hands off to a shared
 * helper, and closedCallBack applies whatever applier, department and company come back under
 * action id "er_daily_applier_mb". The selected applier's id is kept in the page cache under
 * "consignorId". The change link is visible only while the bill status is "A", and it reappears
 * after a successful "unsubmit". When this form closes inside a mobile list, it refreshes the
 * parent list.
 */
package kd.fi.er.formplugin.daily.reimctl.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Description 整合 changeapplier插件
 */
@Deprecated
public class ErChangeApplierMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    private static final String LB_CHANGE = "lb_change";
    private static final Log logger = LogFactory.getLog(ErChangeApplierMobPlugin.class.getName());
    private static final String ER_DAILY_APPLIER_MOB = "er_daily_applier_mb";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() would never receive the "lb_change" event.
        addClickListeners(LB_CHANGE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)  evt.getSource();
        String key = control.getKey();
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        if(StringUtils.equals(key,LB_CHANGE)){
            // The entity name of the current bill is passed so the helper knows which bill type is
            // changing its applier.
            CommonViewControlUtil.changeApplier(entityName,this,this.getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject arg0) {
        super.afterCreateNewData(arg0);
        initUserData();//初始化申请人等信息
        // No company means the user's department did not resolve to one in getInitData, so both
        // toolbars are hidden and the bill cannot be acted on.
        if(getModel().getValue("company") == null){
            getView().showErrorNotification(ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                    "ErChangeApplierMobPlugin_0",
                    "fi-er-formplugin",
                    new Object[0]));
            getView().setVisible(false, new String[]{"tbmain", "mtoolbarap"});
        }
    }

    private void initUserData(){
        Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
        // Defaults are built first, then the extension hook may change the map, and only then are
        // they written into the model. The labels are refreshed last, because they read back from
        // the model.
        Map<String, Object> billMap = getInitData(currentUserID);
        // 执行扩展逻辑
        CoreBaseBillServiceHelper.extService(this.getView(), billMap);
        CoreBaseBillServiceHelper.initObjByMap(this.getModel(), billMap);
        // 刷新申请人信息标签
        handleUserInfoLable();
    }

    private static Map<String, Object> getInitData(Long applierId) {
        Map<String, Object> billMap = new HashMap<>();
        // On a null id or an unknown user, an empty map is returned and no defaults are applied.
        if (applierId == null) {
            return billMap;
        }
        Map<String,Object>  userMap = CommonServiceHelper.getUserMap(applierId);
        if(userMap == null) {
            return billMap;
        }
        // 以下是默认值
        DynamicObject dept = (DynamicObject) userMap.get("org");
        // "org" and "costdept" both default to the applier's department.
        billMap.put("applier", applierId);
        billMap.put("org", dept);
        billMap.put("costdept", dept);
        Long deptId = null;
        Long companyId = null;
        // Company is set only when a department exists. Otherwise companyId stays null and is
        // still passed to the currency lookup below.
        if (dept != null) {
            deptId = (Long) dept.getPkValue();
            companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
            billMap.put("company", companyId);
        }
        billMap.put("tel", userMap.get("tel"));
        billMap.put("applierpositionstr", userMap.get("applierpositionstr"));
        Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId);
        // Currency is written only when a base currency is found, so the model's existing value is
        // kept otherwise.
        if (currencyId != null) {
            billMap.put("currency", currencyId);
        }
        billMap.put("billstatus", "A");
        // 暂存状态下要保存创建人信息
        billMap.put("creator", CommonServiceHelper.getCurrentUserID());
        return billMap;
    }

    private void handleUserInfoLable() {
        IDataModel model = this.getModel();
        IFormView formView = this.getView();
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        if (applier != null) {
            // The photo URL is derived from the applier's primary key.
            String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
            Image imageap_photo = (Image) formView.getControl("imageap_photo");
            imageap_photo.setUrl(applierPicUrl);
            String name = applier.getString("name");
            Label control = (Label) formView.getControl("lb_name");
            control.setText(name);
        }
        DynamicObject dept = (DynamicObject) model.getValue("org");
        if (dept != null) {
            Label deptName = (Label) formView.getControl("lb_org");
            // The department label is written only if the form has an "lb_org" control.
            if (deptName != null) {
                deptName.setText(dept.getString("name"));
            }
        }
        // 设置申请人电话和岗位
        Object telOb = model.getValue("tel");
        Label lb_tel = (Label) formView.getControl("lb_tel");
        // Phone and position labels are cleared to null when the model holds no value.
        lb_tel.setText(telOb == null ? null : telOb.toString());
        Object position = model.getValue("applierpositionstr");
        Label lb_position = (Label) formView.getControl("lab_position");
        lb_position.setText(position == null ? null : position.toString());
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        String billStatus = (String) model.getValue("billstatus");
        // The applier can only be changed while the status is "A", compared case-insensitively.
        // afterDoOperation shows the link again after a successful unsubmit.
        if (!(StringUtils.equalsIgnoreCase(billStatus, "A"))) {
            getView().setVisible(false,new String[]{"lb_change"});
        }
        CommonServiceHelper.setUnsubmitToVisible(this.getModel(), this.getView(), "bar_unsubmit");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        handleUserInfoLable();
        // The parent view is checked as well, but hideBillHead always hides the panel on this
        // plugin's own view.
        hideBillHead(getView());
        if(getView().getParentView() != null) {
            logger.info("父亲页面是:"+getView().getParentView().getEntityId());
            hideBillHead(getView().getParentView());
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        IDataModel model = this.getModel();
        // The action id is matched case-insensitively. Return data that is null is ignored.
        if (ER_DAILY_APPLIER_MOB.equalsIgnoreCase(event.getActionId())) {
            if (event.getReturnData() != null) {
                Map<String, Object> map = (Map<String, Object>) event.getReturnData();
                DynamicObject applier = (DynamicObject)map.get("applier");
                // The id is read from the returned applier before it is applied. setApplierInfo
                // writes the same "consignorId" again, so both writes store the same value.
                String userId = applier.getString("id"); //获取选中申请人的Id
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                setApplierInfo(model,map);
                setDeptInfo(model,map);
                pageCache.put("consignorId",userId); //记录选中的申请人
            }
        }
    }

    /**
    * @Desc: 关闭前刷新移动列表父页面
    */
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();
        // The refresh runs only when the parent's entity id contains "moblist". The updated parent
        // view is then pushed with sendFormAction.
        if (parentView != null && parentView.getEntityId().contains("moblist")) {
            parentView.updateView();
            getView().sendFormAction(parentView);
        }
    }

    private void setApplierInfo(IDataModel model, Map paraMap) {
        DynamicObject applier = (DynamicObject) paraMap.get("applier");
        model.setValue("applier", applier == null ? null : applier.getPkValue());
        DynamicObject applierobj = (DynamicObject)model.getValue("applier");
        String applierStr = applierobj.getLocaleString("name").getLocaleValue();
        Label applierName = (Label)getControl("lb_name");
        applierName.setText(applierStr);
        String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applierobj.getPkValue());
        Image imageap_photo = (Image)getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
        model.setValue("applierpositionstr", paraMap.get("applierpositionstr"));
        Object position = paraMap.get("applierpositionstr");
        Label lb_position = (Label) getView().getControl("lab_position");
        lb_position.setText(position == null ? null : position.toString());
        model.setValue("tel", paraMap.get("tel"));
        Label lb_tel = (Label)getControl("lb_tel");
        lb_tel.setText(paraMap.get("tel") == null ? null : paraMap.get("tel").toString());
        // The cache is updated only when an applier came back in the map.
        if (applier != null) {
            IPageCache pageCache = getView().getService(IPageCache.class);
            pageCache.put("consignorId", applier.getString("id"));
        }
    }


    private void setDeptInfo(IDataModel model, Map<String, Object> map) {
        DynamicObject org = (DynamicObject)map.get("org");
        DynamicObject company = (DynamicObject)map.get("company");
        // A missing org or company is written as 0L instead of null.
        Long orgId = 0L;
        if (org != null) {
            orgId = (Long) org.getPkValue();
        }
        Long companyId = 0L;
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }
        model.setValue("org", orgId);
        model.setValue("company", companyId);
        // 设置部门文本
        if (org != null) {
            // The department label is updated only when an org came back and the form has the
            // control.
            Label deptName = (Label)getView().getControl("lb_org");
            if (deptName != null)
                deptName.setText(org.getString("name"));
        }
    }

    protected void hideBillHead(IFormView view) {
        // The scene check uses the view passed in, but the hidden "flex_applierinfo" panel belongs
        // to this plugin's view.
        if (CommonServiceHelper.isSCENE(view)) {
            getView().setVisible(Boolean.valueOf(false), new String[] { "flex_applierinfo" });
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Failed or result-less operations change no visibility.
        if(result == null || !result.isSuccess())
            return;

        String key = afterDoOperationEventArgs.getOperateKey();
        switch(key){
            case "unsubmit":
                // A successful unsubmit returns the bill to an editable state, so the applier
                // change link is shown again.
                getView().setVisible(true,new String[]{"lb_change"});//撤回显示changeapplier显示
                break;
            default:
                break;
        }
    }
}
