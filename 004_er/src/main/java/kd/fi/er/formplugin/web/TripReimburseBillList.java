/*
 * Drives the trip reimbursement list. Creating a new bill takes two steps. First, a dialog's close
 * callback stores the returned user and department info as JSON in the page cache and invokes
 * "new". Then beforeShowBill picks the form from the reimbursement open type, passes the info
 * along and clears the cache. Every bill form opened from the list registers a close callback. On
 * close, that callback is forwarded to the controller as a New "listoperation" callback, and the
 * list is refreshed. Copying a single bill opens the layout form of its bill type.
 */
package kd.fi.er.formplugin.web;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.common.model.trip.TripReimburseOpenType;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差报销单列表插件
 */
public class TripReimburseBillList extends CoreBaseBillList {

    /**
     * Action id that links the bill form's close back to this list.
     */
    private static final String CLOSE_CLOSE_KEY = "listNewOperationCreateBill";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        Object billId = billShowParameter.getPkId();
        //修改直接走默认逻辑。
        if (billId != null) {
            billShowParameter.setCustomParam("edit-from-list",true);
            super.beforeShowBill(e);
        }

        // A cached "userInfo" is present only after closedCallBack stored it just before invoking
        // "new".
        String parameterStr = this.getView().getPageCache().get("userInfo");
        // 有缓存的userInfo 说明是新增操作
        if (parameterStr != null) {
            UserCurrentDeptInfo userInfo = JSON.parseObject(parameterStr,UserCurrentDeptInfo.class);

            // The open type is chosen from the old company, the current company and the user. Its
            // enum supplies a base form id, which ErStdConfig may map to an extension form.
            String tripOpenType = TripReimOpenTypeUtils.getTripReimburseOpenType(userInfo.getOldCompanyId(),userInfo.getCompanyId(),userInfo.getUserId());
            String formId = ErStdConfig.getExtTripReimFormId(TripReimburseOpenType.getTripReimburseOpenType(tripOpenType).getFormId());
            billShowParameter.setFormId(formId);
            billShowParameter.setCustomParam("userInfo",parameterStr);

            // 页面缓存中清空对应变量，避免非新增操作影响
            this.getView().getPageCache().remove("userInfo");
        }

        billShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(),CLOSE_CLOSE_KEY));
    }

    /**
     * 根据参数控制显示卡片式或网格式的新增按钮
     */
    @Override
    public void afterBindData(EventObject e) {
        // Only "card" and "grid" toggle the two new-bill buttons. Any other value leaves their
        // visibility as it was.
        String tripReimType = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
        if (StringUtils.equals(tripReimType,"card")) {
            this.getView().setVisible(Boolean.TRUE,new String[]{"baritemap"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"bar_newtripreim"});
        } else if (StringUtils.equals(tripReimType,"grid")) {
            this.getView().setVisible(Boolean.FALSE,new String[]{"baritemap"});
            this.getView().setVisible(Boolean.TRUE,new String[]{"bar_newtripreim"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate)e.getSource();
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();

        // The form override applies only to a copy with exactly one selected row, because a single
        // bill type must decide the target form.
        if (source instanceof Copy && listSelectedData != null && listSelectedData.size() == 1) {
            Copy copy = (Copy)source;
            if (StringUtils.equals(copy.getOperateKey(),"copy")) {
                Long billTypeID = listSelectedData.get(0).getBillTypeID();
                // A bill type id of 0 is treated like null, meaning the row has no bill type.
                if (billTypeID != null && !Objects.equals(billTypeID,0L)) {
                    // Reads the layout solution metadata id from the bill type, then turns it into
                    // a form number. This is the reverse of the edit plugin's form-to-bill-type
                    // lookup.
                    DynamicObject billTypeDO = BusinessDataServiceHelper.loadSingleFromCache(billTypeID,"bos_billtype",
                        "id,layoutsolution");
                    String layoutMetadatFormId = null;
                    if (billTypeDO != null && StringUtils
                        .isNotBlank(layoutMetadatFormId = billTypeDO.getString("layoutsolution"))) {
                        String formId = getNumberByMetadataId(layoutMetadatFormId);
                        if (formId != null) {
                            copy.setViewBillFormId(formId);
                        }
                    }
                }
            }
        } else if (StringUtils.equals(source.getOperateKey(),"printpreview")) {
            OperateOption printOp = source.getOption();
            // Passes the fixed string to print preview as the value of that option variable.
            printOp.setVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE","E,F,G,H,I");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Matches the operation key without regard to case.
        if ("genbeforeshare".equalsIgnoreCase(args.getOperateKey())) {
            refreshList();
        }
    }

    private void refreshList() {
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 根据表单meta id查询对应的number字段
     */
    private static String getNumberByMetadataId(String metadataId) {
        DynamicObject metadata = BusinessDataServiceHelper.loadSingleFromCache(metadataId,"bos_formmeta","id,number");
        return metadata == null ? null : metadata.getString("number");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSE_CLOSE_KEY.equals(actionId)) {
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.operate.New","listoperation");
            // Wraps a New "listoperation" callback with this list's page id and data primary key,
            // so the framework handles the close as a New operation from the list.
            CloseCallBackWraper closeCallBackWraper = new CloseCallBackWraper(this.getView().getPageId(),closeCallBack,this.getModel().getDataEntity().getPkValue(),true);
            IFormController formController = this.getView().getService(IFormController.class);
            formController.formClosedCallBack(closeCallBackWraper);

            // The return data is treated as user and department info. When it is null, no new bill
            // is started.
            UserCurrentDeptInfo userInfo = (UserCurrentDeptInfo)closedCallBackEvent.getReturnData();
            if (userInfo != null) {
                // 缓存中将userinfo传给表单
                this.getView().getPageCache().put("userInfo",JSON.toJSONString(userInfo));
                this.getView().invokeOperation("new");
            }
        }
        // Refresh runs after every close callback, whatever its action id.
        this.getView().invokeOperation("refresh");
    }
}
