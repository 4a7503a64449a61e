/*
 * Drives the edit form for a travel service-supplier record, whose "number" field selects
 * supplier-specific behaviour through the Supplier constants. Toolbar clicks open related lists
 * and forms, call supplier invokers for car regulations, login and company id, and run user
 * synchronisation for the organisations in the "entryentity" rows, each row carrying its own
 * last-sync stamp. The "appsecurity" value is masked on load, kept in the page cache, and restored
 * before save, while the reservedfield3 private key is encrypted on save for the MEITUAN supplier.
 * Row add and delete handlers tie each row's stamp to the header "lastsyncpeopletamp" so rows
 * already synced cannot be removed.
 */
package kd.fi.er.formplugin.trip.base;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripAuthLoginInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripCarRegulationInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripGetCompanyIdInvoke;
import kd.fi.er.business.trip.supplier.meituan.utils.EncryptUtil;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang.StringUtils;

public class ErBizInfoEdit extends AbstractBasePlugIn {

    /**
     * Placeholder shown in place of the real "appsecurity" value; afterLoadData swaps it in, and
     * beforeDoOperation and the "syncuserbydept" branch compare against it to tell whether the
     * user left the value untouched, so all three depend on this one field.
     */
    private String appsecurityMask = "••••••";

    private static final Log logger = LogFactory.getLog(ErBizInfoEdit.class);

    /**
     * Besides the click listeners, attaches an org F7 filter only when the record being edited
     * belongs to the DIDI supplier and the org control exists; the check reads the data entity
     * present at registration time.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("viewcarregulation");
        this.addItemClickListeners("refreshcarregulation");
        this.addItemClickListeners("advcontoolbarap");
        this.addItemClickListeners("bar_save");
        this.addItemClickListeners("viewbusi");
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        BasedataEdit orgEdit = this.getControl("org");
        String number = dataEntity.getString("number");
        if (orgEdit != null && Supplier.DIDI.getValue().equals(number)) {
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

                // The config is read on every F7 open, so a change to "budget_center_id" takes
                // effect without reopening the form; when the key is absent the default 1 adds no
                // custom parameter and the selector stays unfiltered.
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    // 预算中心参数为3时，按职能类型10过滤组织
                    int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
                    if (3 == paramValue) {
                        evt.getFormShowParameter().setCustomParam("orgFuncId", "10");
                    }
                }
            });
        }
    }


    /**
     * New records get "daily" set to 1 only when the field is still empty, before the base class
     * runs its own handling.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dobj = this.getModel().getDataEntity();
        if (dobj.get("daily") == null) {
            dobj.set("daily", 1);
        }
        super.afterCreateNewData(e);
    }

    /**
     * tenantid and accountid come from the current request context each time data is bound;
     * clearing the changed flag afterwards keeps these automatic writes from counting as unsaved
     * user changes.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        model.setValue("tenantid", RequestContext.get().getTenantId());
        model.setValue("accountid", RequestContext.get().getAccountId());
        model.setDataChanged(false);

        setSyncReqbillSettleOrgComboList();
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Guard for user synchronisation: cancelling here stops itemClick from running the save
        // and sync when no entry row is selected.
        if ("syncuserbydept".equals(evt.getItemKey())) {
            EntryGrid entryEntity = getControl("entryentity");
            int[] selectRows = entryEntity.getSelectRows();
            if (selectRows.length == 0) {

                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ErBizInfoEdit_6", "fi-er-formplugin"));
            }
        }
        // 美团
        else if ("bar_save".equals(evt.getItemKey())) {
            // For the MEITUAN supplier the private key in reservedfield3 is encrypted before
            // saving; a value that already decrypts with the supplier secret key is treated as
            // encrypted and left as is, which keeps a second save from encrypting it twice.
            String number = this.getModel().getDataEntity().getString("number");
            if (Supplier.MEITUAN.name().equals(number)) {
                String privateKeyStr = this.getModel().getValue("reservedfield3").toString();
                // 判断私钥是否加密
                try {
                    EncryptUtil.aesDecrypt(privateKeyStr, MeiTuanTripUtil.getMeiTuanSecretKey());
                } catch (Exception e) {
                    // 解密失败，说明是未加密的私钥，进行加密
                    try {
                        String afterEncryptStr = EncryptUtil.aesEncrypt(privateKeyStr, MeiTuanTripUtil.getMeiTuanSecretKey());
                        this.getModel().setValue("reservedfield3", afterEncryptStr);
                    } catch (Exception ex) {
                        // If encryption fails the error is only logged and the key stays as
                        // entered, so the save continues.
                        logger.error("Line 108", ex);
                    }
                }
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_accountsetting":
                // Only the id column is queried, since the result serves just to choose between
                // opening an existing record and a blank one.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_corpaccountsetting", "id", null);
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("er_corpaccountsetting");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                //如果已经有了企业账号设置数据，则打开该数据；否则打开新增界面
                if (dynamicObjects.size() > 0) {
                    billShowParameter.setPkId(dynamicObjects.get(0).get("id"));
                }
                this.getView().showForm(billShowParameter);
                break;
            case "viewcarregulation": //管控列表
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formId", "er_trip_carregulation");
                paramMap.put("showType", ShowType.MainNewTabPage);
                ShowPageUtils.showWebList(paramMap, this);
                break;
            case "refreshcarregulation": //更新管控
                // The refresh runs synchronously, and the success tip follows as soon as execute
                // returns.
                DiDiTripCarRegulationInvoke invoke = new DiDiTripCarRegulationInvoke();
                invoke.execute();
                this.getView().showSuccessNotification(ResManager.loadKDString("更新完成！", "ErBizInfoEdit_0", "fi-er-formplugin"));
                break;
            case "authorization": //授权
                DiDiTripAuthLoginInvoke diDiTripAuthLoginInvoke = new DiDiTripAuthLoginInvoke();
                // The login URL is opened only when it is non-blank and does not contain the text
                // "null"; otherwise the user is asked to check the supplier configuration.
                String url = diDiTripAuthLoginInvoke.login();
                if (!StringUtils.isBlank(url) && !url.contains("null")) {
                    this.getView().openUrl(url);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("企业授权单点登录失败, 请检查服务商配置.", "ErBizInfoEdit_7", "fi-er-formplugin"));
                }
                break;
            case "getcompanyid": //获取企业ID
                DiDiTripGetCompanyIdInvoke diDiTripGetCompanyIdInvoke = new DiDiTripGetCompanyIdInvoke();
                Map<String, Object> params = new HashMap<>();
                // The invoker gets the form's data model itself under the "model" key.
                params.put("model", this.getModel());
                diDiTripGetCompanyIdInvoke.setParams(params);
                diDiTripGetCompanyIdInvoke.execute();
                this.getView().showSuccessNotification(ResManager.loadKDString("获取完成！", "ErBizInfoEdit_8", "fi-er-formplugin"));
                break;
            case "syncuserbydept":
                // The record is saved directly through SaveServiceHelper rather than the form's
                // save operation, so beforeDoOperation does not restore the mask here; instead the
                // real "appsecurity" is read back from the stored record and put in place of the
                // mask before saving.
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                DynamicObject oldVal = QueryServiceHelper.queryOne(this.getView().getEntityId(), "appsecurity", new QFilter[]{new QFilter("id", "=", dynamicObject.getPkValue())});
                if (oldVal != null && appsecurityMask.equals(dynamicObject.getString("appsecurity"))) {
                    dynamicObject.set("appsecurity", oldVal.getString("appsecurity"));
                }
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

                String supplierNumber = getModel().getDataEntity().getString("number");
                //根据服务商确定同步人员的服务
                String serviceName = null;
                // The supplier number is matched ignoring case, e.g. "zhongxing" matches ZHONGXING
                // and selects "ETripService"; GAODE has its own branch below, and any other
                // supplier gets the save but no synchronisation.
                if (Supplier.CHAILVYIHAO.name().equalsIgnoreCase(supplierNumber)) {
                    serviceName = "TTripService";
                } else if (Supplier.ZHONGXING.name().equalsIgnoreCase(supplierNumber)) {
                    serviceName = "ETripService";
                } else if (Supplier.DIDI.name().equalsIgnoreCase(supplierNumber)) {
                    serviceName = "DiDiTripService";
                } else if (Supplier.MEITUAN.name().equalsIgnoreCase(supplierNumber)) {
                    serviceName = "MeiTuanTripService";
                }
                if (serviceName != null) {
                    EntryGrid entryEntity = this.getControl("entryentity");
                    int[] selectRows = entryEntity.getSelectRows();
                    DynamicObjectCollection entryCollection = getModel().getEntryEntity("entryentity");
                    // One single-entry map per selected row, org primary key to that row's
                    // "lastsyncstamp"; two selected rows give a list of two maps. A row with no
                    // org stops the whole action with a tip before any service call, after the
                    // save above has already happened.
                    List<Map<Long, Date>> orgMapList = new ArrayList<Map<Long, Date>>(1);
                    for (int i : selectRows) {
                        Map<Long, Date> orgMap = new HashMap<Long, Date>(2);
                        Object orgValue = entryCollection.get(i).get("org");
                        if (orgValue == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("同步组织为空。", "ErBizInfoEdit_9", "fi-er-formplugin"));
                            return;
                        }
                        orgMap.put(ErCommonUtils.getPk(orgValue), entryCollection.get(i).getDate("lastsyncstamp"));
                        orgMapList.add(orgMap);
                    }
                    Map<String, List<Map<Long, Date>>> param = new HashMap<>(4);
                    param.put("orgList", orgMapList);
                    // The factory resolves the service by name, and its user invoker receives all
                    // selected organisations in one call under "orgList".
                    ITripService etripService = TripServiceFactory.getTripService(serviceName);
                    etripService.getUserInvoke().execute(param);
                    // The model is reloaded from storage after the sync, so the form shows the
                    // stored record rather than the values held before the call.
                    IFormController formController = (IFormController) this.getView().getService(IFormController.class);
                    formController.loadData();
                    this.getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoEdit_5", "fi-er-formplugin"));
                } else if (Supplier.GAODE.name().equalsIgnoreCase(supplierNumber)) {
                    EntryGrid entryEntity = this.getControl("entryentity");
                    int[] selectRows = entryEntity.getSelectRows();
                    DynamicObjectCollection entryCollection = getModel().getEntryEntity("entryentity");
                    // The GAODE supplier is synced one organisation per call, passing the row's
                    // stamp as "modifytime" and the org key as "entryentity.dpt.id"; a row without
                    // org ends the loop, but rows before it have already been synced.
                    for (int i : selectRows) {
                        Map<String, Object> invokeParams = new HashMap<>(2);
                        Object orgValue = entryCollection.get(i).get("org");
                        if (orgValue == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("同步组织为空。", "ErBizInfoEdit_9", "fi-er-formplugin"));
                            return;
                        }
                        invokeParams.put("modifytime", entryCollection.get(i).getDate("lastsyncstamp"));
                        invokeParams.put("entryentity.dpt.id", ErCommonUtils.getPk(orgValue));
                        GtripFieldMappingInvoke.syncUser("G_SyncUser_ByOrg", invokeParams);
                    }

                    IFormController formController = (IFormController) this.getView().getService(IFormController.class);
                    formController.loadData();
                    this.getView().showSuccessNotification(ResManager.loadKDString("同步完成。", "ErBizInfoEdit_5", "fi-er-formplugin"));

                }
                break;
            case "meituan_encodeprivatekey":
                // Opens the private-key dialog as a floating form; its result comes back through
                // closedCallBack under the action id "er_meituan_privatekey".
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("er_meituan_privatekey");
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_meituan_privatekey"));
                this.getView().showForm(formShowParameter);
                break;
            case "viewbusi": //全部列表
                paramMap = new HashMap<>();
                paramMap.put("formId", "er_busicardinfo");
                paramMap.put("showType", ShowType.MainNewTabPage);
                ShowPageUtils.showWebList(paramMap, this);
                break;
            default:
        }
    }

    /**
     * 设置同步申请单结算组织的下拉选项
     */
    private void setSyncReqbillSettleOrgComboList() {
        // Only the ZHONGXING supplier gets these items, with stored values "0", "1" and "2" for
        // cost-bearing company, applicant's company and none; for other suppliers the combo keeps
        // its existing items.
        String supplierNumber = this.getModel().getDataEntity().getString("number");
        if (Supplier.ZHONGXING.getValue().equals(supplierNumber)) {
            ComboEdit synReqbillSetlleCombo = this.getControl("syncreqbillsettleorg");
            List<ComboItem> synReqbillSetlleItems = new ArrayList<>(3);
            ComboItem comboItem0 = new ComboItem(new LocaleString(ResManager.loadKDString("费用承担公司", "ErBizInfoEdit_1", "fi-er-formplugin")), "0");
            ComboItem comboItem1 = new ComboItem(new LocaleString(ResManager.loadKDString("申请人公司", "ErBizInfoEdit_2", "fi-er-formplugin")), "1");
            ComboItem comboItem2 = new ComboItem(new LocaleString(ResManager.loadKDString("无", "ErBizInfoEdit_3", "fi-er-formplugin")), "2");
            synReqbillSetlleItems.add(comboItem0);
            synReqbillSetlleItems.add(comboItem1);
            synReqbillSetlleItems.add(comboItem2);
            synReqbillSetlleCombo.setComboItems(synReqbillSetlleItems);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The real value is held in the page cache for the life of the form while the model shows
        // only the mask; clearing the changed flag keeps the swap from counting as a user edit. A
        // null or empty value is left untouched, so no mask appears for records without one.
        Object appsecurity = this.getModel().getValue("appsecurity");
        if (appsecurity != null && !appsecurity.toString().isEmpty()) {
            this.getPageCache().put("appsecurity", appsecurity.toString());
            this.getModel().setValue("appsecurity", appsecurityMask);
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate source = (FormOperate) args.getSource();
            // Runs only for the "save" operation: if the field still shows the mask the user has
            // not retyped it, so the cached real value is written back before saving. Any other
            // text is saved as the user typed it.
            if (source.getOperateKey().equals("save")) {
                if (appsecurityMask.equals(this.getModel().getValue("appsecurity"))) {
                    this.getModel().setValue("appsecurity", this.getPageCache().get("appsecurity"));
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Each new entry row starts with the header's "lastsyncpeopletamp" as its "lastsyncstamp",
        // which is the value beforeDeleteRow later compares against to decide whether the row has
        // been synced.
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "entryentity")) {
            for (RowDataEntity rowData : e.getRowDataEntities()) {
                this.getModel().setValue("lastsyncstamp", this.getModel().getValue("lastsyncpeopletamp"), rowData.getRowIndex());
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            // A row may be deleted when its stamp is empty or, formatted as "yyyy-MM-dd HH:mm:ss",
            // equals the header's "lastsyncpeopletamp"; otherwise it counts as already synced.
            SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 设置日期格式
            String msg = ResManager.loadKDString("组织人员已进行过同步，不能删除。", "ErBizInfoEdit_4", "fi-er-formplugin");
            int[] chooses = e.getRowIndexs();
            List<String> orgNames = new ArrayList<String>(chooses.length);
            for (int rowIndex : chooses) {
                Object val = this.getModel().getValue("lastsyncstamp", rowIndex);
                if (val != null && !Objects.equals(this.getModel().getValue("lastsyncpeopletamp"), sdf.format(val))) {
                    // One synced row cancels the whole deletion, not only that row; the collected
                    // names prefix the message, e.g. two blocked orgs print as "[A, B]" followed
                    // by the message text. Rows whose org is empty still block but add no name.
                    e.setCancel(true);
                    DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("org", rowIndex);
                    if (dynamicObject != null) {
                        orgNames.add(dynamicObject.getString("name"));
                    }
                }
            }
            if (e.isCancel()) {
                this.getView().showTipNotification(orgNames + msg);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            String actionId = closedCallBackEvent.getActionId();
            if (StringUtils.equals(actionId, "er_meituan_privatekey")) {
                // The returned private key is stored as entered into reservedfield3; encryption
                // happens later in beforeItemClick on "bar_save". Any exception here, such as
                // return data of another type, is logged and the callback ends without changing
                // the form.
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData != null && returnData.containsKey("privateKey")) {
                    Object privatekey = returnData.get("privateKey");
                    String privateKeyStr = privatekey.toString();
                    this.getModel().setValue("reservedfield3", privateKeyStr);
                }
            }
        } catch (Exception e) {
            logger.error("Line 302", e);
        }
    }
}
