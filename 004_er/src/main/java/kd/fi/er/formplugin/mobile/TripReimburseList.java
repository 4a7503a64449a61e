/*
 * Mobile list of travel reimbursement bills. It splits bills into an in-progress tab and a
 * completed tab by status code and changes how bills are opened. Opening a bill from the list is
 * cancelled and replaced by a floating approval record form, which receives the bill id, form id,
 * status and page id. When a form closes under the shared callback key, the list replays a
 * New-operation close callback. If a UserCurrentDeptInfo came back, it also opens the create form
 * chosen from the user's old and new company under the same key.
 */
package kd.fi.er.formplugin.mobile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.common.model.trip.TripReimburseOpenType;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅报销单列表(新移动端)
 *
 *
 */
public class TripReimburseList extends CoreBaseBillListNew {

    private static Log log = LogFactory.getLog(TripReimburseList.class);

    /**
     * Shared by the approval record form and the create form, so both closings end up in
     * closedCallBack.
     */
    private static final String CLOSE_CLOSE_KEY = "listNewOperationCreateBill";

    /**
     * Status codes shown under the in-progress tab.
     */
    private static final List<String> todoStateList = Collections.unmodifiableList(Lists.newArrayList(
            "A",
            "B",
            "C",
            "D",
            "E1",
            "F"
    ));
    /**
     * Status codes shown under the completed tab.
     */
    private static final List<String> didStateList = Collections.unmodifiableList(Lists.newArrayList(
            "E2",
            "G",
            "H",
            "I"
    ));

    private static final MobileListStateInfo todoStateInfo = new MobileListStateInfo("todotab", todoStateList,
            new MultiLang("报销中", "TripReimburseList_0", "fi-er-formplugin"));
    private static final MobileListStateInfo didStateInfo = new MobileListStateInfo("didtab", didStateList,
            new MultiLang("已完成", "TripReimburseList_1", "fi-er-formplugin"));

    private static final List<MobileListStateInfo> stateInfoList = Lists.newArrayListWithExpectedSize(2);

    static {
        // Filled in tab order when the class loads, before any constructor hands the list to the
        // base class.
        stateInfoList.add(todoStateInfo);
        stateInfoList.add(didStateInfo);
    }

    public TripReimburseList() {
        super(stateInfoList);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Hides the doingtab, leaving only the two tabs defined here.
        this.getView().setVisible(Boolean.FALSE, new String[]{"doingtab"});
    }

    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        log.info("new:log云之家ItemKey：" + e.getItemKey());
        // The item key is lowercased and also compared ignoring case; a matching key opens the
        // mobile bill form with form type "6".
        if (StringUtils.equalsIgnoreCase(e.getItemKey().toLowerCase(), "new_tripreimburse")) {
            log.info("contextMenuClick:new_tripreimburse");
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_tripreimbursebill_mob");
            paramMap.put("formName", ResManager.loadKDString("差旅报销单", "TripReimburseList_2", "fi-er-formplugin", new Object[0]));
            paramMap.put("formType", "6");
            ShowPageUtils.showPage(paramMap, this);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The standard bill opening is cancelled before the base handler runs; the approval record
        // form is shown instead.
        e.setCancel(true);
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();

        Map<String, Object> customParam = new HashMap<>();
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("EntityName", this.getEntityName());
        customParam.put("billId", billId);
        // 指定id为空，不影响业务数据加载
        billShowParameter.setPkId(null);
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_approvalrecord");
        formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), CLOSE_CLOSE_KEY));
        // 浮动方式打开
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);

        if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {

            String billStatus = ((IListView) (this.getView())).getCurrentSelectedRowInfo().getBillStatus();
            if (ErBillStatusEnum.C.toString().equals(billStatus)
                    || ErBillStatusEnum.E.toString().equals(billStatus)
                    || ErBillStatusEnum.F.toString().equals(billStatus)
                    || ErBillStatusEnum.G.toString().equals(billStatus)
                    || ErBillStatusEnum.H.toString().equals(billStatus)
                    || ErBillStatusEnum.I.toString().equals(billStatus)) {
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
                formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
            }
        }

        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSE_CLOSE_KEY.equals(actionId)) {
            // Gives the form controller a close callback as if the New list operation had closed,
            // carrying the current primary key.
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.operate.New", "listoperation");
            CloseCallBackWraper closeCallBackWraper = new CloseCallBackWraper(this.getView().getPageId(), closeCallBack, this.getModel().getDataEntity().getPkValue(), true);
            IFormController srv = this.getView().getService(IFormController.class);
            srv.formClosedCallBack(closeCallBackWraper);
            // 获取当前选中的公司
            UserCurrentDeptInfo userInfo = (UserCurrentDeptInfo) closedCallBackEvent.getReturnData();
            // A null return, such as closing without choosing, stops after that refresh.
            if (userInfo == null) {
                return;
            }
            // The open type comes from the old company, the current company and the user, and
            // selects the mobile form id to create with.
            String tripOpenType = TripReimOpenTypeUtils.getTripReimburseOpenType(userInfo.getOldCompanyId(), userInfo.getCompanyId(), userInfo.getUserId());
            String formId = TripReimburseOpenType.getTripReimburseOpenType(tripOpenType).getMobFormId();
            // 使用app业务模型控制表单参数
            FormModel formModel = new FormModel(formId,
                    ResManager.loadKDString("新建差旅报销",
                            "TripReimburseList_4",
                            "fi-er-formplugin",
                            new Object[0]),
                    "6", true, Maps.newHashMap());
            formModel.getCustomParam().put("checkRightAppId", "tra");
            formModel.getCustomParam().put("appId", "18XD+/5EDN8X");
            formModel.getCustomParam().put("userInfo", JSON.toJSONString(userInfo));
            FormShowParameter formShowParameter = formModel.getFormShowParameter();
            // The create form closes under the same key, so its closing runs this branch again.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CLOSE_KEY));
            // Falls back to the fixed app id when the form model did not set one.
            if (formShowParameter.getAppId() == null) {
                formShowParameter.setAppId("18XD+/5EDN8X");
            }
            this.getView().showForm(formShowParameter);
        }
    }
}
