/*
 * Runs the pop-up form that pushes selected users, organizations or bills to one travel supplier.
 * The caller passes the supplier number and an operation code as custom parameters, and
 * afterCreateNewData copies them into the model. click reads both back and dispatches on the
 * supplier. Gaode syncs users and organizations through GtripFieldMappingInvoke field mappings.
 * Every other supplier resolves an ITripService through TripCommonUtil and TripServiceFactory and
 * calls the push method for the operation. registerListener narrows what the user and organization
 * F7 lookups show.
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * Description 商旅集成同步选择界面
 *
 */
public class TripSyncPushSelPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(TripSyncPushSelPlugin.class);

    /**
     * Key of the confirm button; click only acts when the clicked control has this key, and other
     * registered clicks fall through both branches.
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(BTN_OK);

        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("users");
        basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The used and approved display flags are turned off only when the F7 opens as a
                // list parameter; other show types are left as they are.
                if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowUsed(false);
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowApproved(false);
                }
            }
        });
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("orgs");
        String number = dataEntity.getString("number");
        // The organization lookup listener is attached only when the control exists and the
        // model's number equals the DIDI value at the moment listeners are registered.
        if(orgEdit!=null && (Supplier.DIDI.getValue()).equals(number)){
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    // Reads budget_center_id with a default of 1; only the value 3 passes
                    // orgFuncId "10" to the organization list, and any other value opens the list
                    // unchanged.
                    int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id",1);
                    if(3 == paramValue){
                        evt.getFormShowParameter().setCustomParam("orgFuncId", "10");
                    }
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // With no custom parameters the model keeps its defaults, and click later reads whatever
        // number and opcode it holds.
        if (null == customParams || customParams.isEmpty())
            return;
        if (null != customParams.get("number"))
            model.setValue("number", customParams.get("number"));
        if (null != customParams.get("opcode"))
            model.setValue("opcode", customParams.get("opcode"));
        // Clears the changed flag so that the values copied from the caller are not counted as
        // edits made on this form.
        model.setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        IFormView view = this.getView();
        String number = dataEntity.getString("number");
        // Every supplier other than Gaode takes this branch, and Gaode takes the else-if below.
        if (key.equals(BTN_OK) && !(Supplier.GAODE.getValue()).equals(number)) {
            // The supplier number is mapped to a service name and then to an ITripService before
            // the opcode is checked, so both lookups run for every opcode.
            String service = TripCommonUtil.getStandtripname().get(number);
            ITripService tripService = TripServiceFactory.getTripService(service);
            String opcode = dataEntity.getString("opcode");
            // Users and organizations come from a multi-select basedata field named opcode plus
            // "s", for example "users" or "orgs". Each row's fbasedataid holds the chosen record,
            // whose primary key is parsed as a Long.
            if (opcode.equals("user") || opcode.equals("org")) {
                //同步人员、同步组织
                List<Long> ids = new ArrayList<>();
                DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection(opcode + "s");
                if (null == dynamicObjects || dynamicObjects.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。",
                            "TripSyncPushSelPlugin_0", "fi-er-business"));
                    return;
                }
                ids = dynamicObjects.stream().map(
                        v -> Long.parseLong(v.getDynamicObject("fbasedataid").getPkValue().toString())
                ).collect(Collectors.toList());
                // One params map serves both try blocks below; only one of them fills it, because
                // opcode is either "user" or "org".
                Map<String, Object> params = new HashMap<>(1);
                //调用内部方法完成同步
                try {
                    if (opcode.equals("user")) {
                        // A user push sends the flag didi "1" together with the selected user ids
                        // as userList.
                        params.put("didi", "1");
                        params.put("userList", ids);
                        tripService.synUserToTrip(params);
                    }
                } catch (KDBizException e){
                    logger.info("商旅集成，人员同步异常 ：{} {}", JSON.toJSONString(params),e.getMessage());
                    view.showTipNotification(ResManager.loadKDString(String.format("人员:%s同步异常。",JSON.toJSONString(params)),
                            "TripSyncPushSelPlugin_2", "fi-er-business"));
                    return;
                }
                try {
                    if (opcode.equals("org")) {
                        //将上级组织数据，一并加信息列表
                        Set<Long> parentIdSet = new HashSet<>();
                        // The superior organizations of every selected id are merged through a set
                        // and appended, then the list is sorted ascending. For example, if org 30
                        // yields superiors 10 and 20, ids goes from [30] to [30, 10, 20] and is
                        // sent as [10, 20, 30].
                        Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("01", ids);
                        for (List<Long> value: allSuperiorOrgs.values()) {
                            parentIdSet.addAll(value);
                        }
                        ids.addAll(new ArrayList<>(parentIdSet));
                        Collections.sort(ids, Long::compareTo);
                        params.put("orgList", ids);
                        tripService.synOrgToTrip(params);
                    }
                } catch (KDBizException e){
                    logger.info("商旅集成，组织同步异常 ：{} {}", JSON.toJSONString(params),e.getMessage());
                    view.showTipNotification(ResManager.loadKDString(String.format("组织:%s同步异常。",JSON.toJSONString(params)),
                            "TripSyncPushSelPlugin_3", "fi-er-business"));
                    return;
                }

            }
            //req同步出差申请单 dailyvehicle 同步用车申请单
            if (opcode.equals("req") || opcode.equals("dailyvehicle") || opcode.equals("mealapply")) {
                // Bill operations read comma-separated bill numbers from the text field opcode
                // plus "s", such as "reqs". The pieces are not trimmed, so a space after a comma
                // becomes part of the number that is matched.
                String billnos = dataEntity.getString(opcode + "s");
                if (null == billnos || billnos.isEmpty()){
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。",
                            "TripSyncPushSelPlugin_0", "fi-er-business"));
                    return;
                }
                String[] billArr = billnos.split(",");
                // More than 10 numbers are rejected before any query. For example, 11 numbers show
                // a tip and nothing is pushed.
                if (billArr.length > 10){
                    view.showTipNotification(ResManager.loadKDString("一次同步数据不允许超过10条。",
                            "TripSyncPushSelPlugin_1", "fi-er-business"));
                    return;
                }
                for (String billno:billArr) {
                    QFilter qFilter = new QFilter("billno", "=", billno);
                    // The form queried depends on opcode: trip request, daily vehicle or meal
                    // application bill.
                    String formid = "";
                    if (opcode.equals("req"))
                        formid = "er_tripreqbill";
                    if (opcode.equals("dailyvehicle"))
                        formid = "er_dailyvehiclebill";
                    if (opcode.equals("mealapply"))
                        formid = "er_mealapplication_bill";
                    // Bills are queried and pushed one at a time. The first missing number stops
                    // the loop, so bills earlier in the list have already been pushed and later
                    // ones are not.
                    DynamicObject bill = QueryServiceHelper.queryOne(formid, "id,billstatus", new QFilter[]{qFilter});
                    if (null == bill){
                        view.showTipNotification(ResManager.loadKDString(String.format("添加同步单据编号:%s不存在。",billno),
                                "TripSyncPushSelPlugin_4", "fi-er-business"));
                        return;
                    }

                    //取单据id
                    try {
                        if (opcode.equals("req")) {
                            String billstatus = bill.getString("billstatus");
                            // Status "1" is sent when billstatus is B or E, and "2" for any other
                            // status.
                            String syncstatus = "1";
                            if(!"B".equals(billstatus) && !"E".equals(billstatus))
                                syncstatus = "2";
                            // The XIECHENG path is chosen when the number equals the enum
                            // constant's name, not its value. If a tripReqBillInvoke service
                            // plugin exists for the supplier, the bill goes straight to the
                            // service.
                            if((Supplier.XIECHENG.name()).equals(number)){
                                // 携程 单独配置
                                if(TripCommonUtil.existsTripServicePlugin(number, "tripReqBillInvoke")){
                                    // 调用集成平台同步接口
                                    tripService.synReqbillToTrip(bill.getLong("id"),syncstatus);
                                }else{
                                    Map<String, Object> params = new HashMap<>(2);
                                    params.put("billno", billno);
                                    params.put("istool", true);
                                    // Without that plugin, the bill number is invoked with istool
                                    // set. The service push runs only when the result is a List
                                    // whose first map is null or lacks success true. A null or
                                    // non-List result triggers no push.
                                    Object reult =  TripCommonUtil.invoke(number, formid, null, null, params);
                                    if(null != reult && reult instanceof List){
                                        List<Map<String,Object>> ls =  (List<Map<String,Object>>)reult;
                                        Map<String,Object> result = ls.get(0);
                                        if(null == result || !(Boolean)result.getOrDefault("success",Boolean.FALSE)){
                                            // 走集成平台同步接口
                                            tripService.synReqbillToTrip(bill.getLong("id"),syncstatus);
                                        }
                                    }
                                }
                            }else{
                                // 调用集成平台同步接口
                                tripService.synReqbillToTrip(bill.getLong("id"),syncstatus);
                            }
                        }
                        // Vehicle and meal application bills are always pushed with status "1",
                        // whatever their bill status.
                        if (opcode.equals("dailyvehicle")) {
                            // 调用集成平台同步接口
                            tripService.synDilyVehicleToTrip(bill.getLong("id"),"1");
                        }
                        if (opcode.equals("mealapply")) {
                            // 调用集成平台同步接口
                            tripService.synMealApplicationBillToTrip(bill.getLong("id"),"1");
                        }
                    } catch (KDBizException e){
                        // A failure on any bill ends the loop. The tip appends the exception text
                        // from ThrowableHelper to the bill number.
                        logger.info("商旅集成，出差申请单同步异常 ：{} {}", billno,e.getMessage());
                        view.showTipNotification(ResManager.loadKDString(String.format("申请单:%s同步异常。",billno) + ThrowableHelper.toString(e),
                                "TripSyncPushSelPlugin_5", "fi-er-business"));
                        return;
                    }
                }
            }
            /**
             * 补充会议费、招待费申请单的同步集成平台处理
             */
            if (opcode.equals("dailyapply")){
                // Daily apply bills follow the same comma-list and 10-item rules, but are read
                // from er_dailyapplybill and invoked directly instead of through tripService.
                String billnos = dataEntity.getString(opcode + "s");
                if (null == billnos || billnos.isEmpty()){
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。",
                            "TripSyncPushSelPlugin_0", "fi-er-business"));
                    return;
                }
                String[] billArr = billnos.split(",");
                if (billArr.length > 10){
                    view.showTipNotification(ResManager.loadKDString("一次同步数据不允许超过10条。",
                            "TripSyncPushSelPlugin_1", "fi-er-business"));
                    return;
                }
                for (String billno:billArr) {
                    Map<String,Object> params = new HashMap<>();
                    QFilter qFilter = new QFilter("billno", "=", billno);
                    DynamicObject bill = QueryServiceHelper.queryOne("er_dailyapplybill", "id,reimbursetype,billno", new QFilter[]{qFilter});
                    if (null == bill){
                        view.showTipNotification(ResManager.loadKDString(String.format("添加同步单据编号:%s不存在。",billno),
                                "TripSyncPushSelPlugin_4", "fi-er-business"));
                        return;
                    }
                    // The reimbursement type selects the mapping: "meetting" uses T_MettingApply
                    // and "entertainment" uses T_EntertainApply. Both always go to the CHAILVYIHAO
                    // supplier, and any other type is skipped without a message.
                    String reimbursetype = bill.getString("reimbursetype");
                    params.put("billno", bill.getString("billno"));
                    params.put("istool", true);
                    try {
                        if("meetting".equals(reimbursetype)){
                           TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(),"er_dailyapplybill",null,"T_MettingApply",params);
                        }else if("entertainment".equals(reimbursetype)){
                            TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(),"er_dailyapplybill", null,"T_EntertainApply", params);
                        }
                    } catch (Exception e){
                        // Unlike the catches above, this one catches any Exception and logs the
                        // stack trace at error level.
                        logger.error(String.format("商旅集成，出差申请单%s同步异常 ：", billno), e);
                        view.showTipNotification(ResManager.loadKDString(String.format("申请单:%s同步异常。",billno) + ThrowableHelper.toString(e),
                                "TripSyncPushSelPlugin_5", "fi-er-business"));
                        return;
                    }
                }
            }
            // The return values of the push calls are not read here, so the message directs the
            // user to the integration log for the outcome.
            view.showMessage(ResManager.loadKDString("操作成功，请根据商旅集成日志确认最终结果。",
                    "TripSyncPushSelPlugin_6", "fi-er-business"));
            return;
        } else if(key.equals(BTN_OK) && (Supplier.GAODE.getValue()).equals(number)){
            // Only user and organization operations do any work for Gaode; any other opcode goes
            // straight to the message at the end.
            String opcode = dataEntity.getString("opcode");
            if(opcode.equals("user") || opcode.equals("org")){
                List<Long> ids = new ArrayList<>();
                DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection(opcode + "s");
                if(null == dynamicObjects|| dynamicObjects.isEmpty() || dynamicObjects.size() == 0){
                    view.showTipNotification(ResManager.loadKDString("请添加同步数据。",
                            "TripSyncPushSelPlugin_0", "fi-er-business"));
                    return;
                }
                ids = dynamicObjects.stream().map(
                        v->Long.parseLong(v.getDynamicObject("fbasedataid").getPkValue().toString())
                ).collect(Collectors.toList());
                Map<String,Object> params = new HashMap<>(1);
                params.put("istool", true);
                // The user mapping is the default, and it is replaced by the organization mapping
                // when opcode is "org".
                String fieldMappingNumber = "G_SyncUser_BatchUpsert";
                try {
                    if (opcode.equals("org")) {
                        // The organization filter matches org.id within the selected ids and
                        // view.id equal to 1, and is passed to the mapping as "qall".
                        QFilter qall = new QFilter("org.id", "in", ids);
                        QFilter qf1 = new QFilter("view.id", "=", Integer.valueOf(1));
                        qall.and(qf1);
                        params.put("qall",qall);
                        fieldMappingNumber = "G_SyncOrg_New";
                        GtripFieldMappingInvoke.syncOrg(fieldMappingNumber,params);
                    }else{
                        // The user filter matches the primary key against the selected ids.
                        QFilter qall = new QFilter("id", "in", ids);
                        params.put("qall",qall);
                        GtripFieldMappingInvoke.syncUser(fieldMappingNumber,params);
                    }
                }catch (Exception e){
                    logger.error(String.format("商旅集成，同步异常 ：{%1$s} --- {%2$s}", JSON.toJSONString(params), e.getMessage()), e);
                    view.showTipNotification(ResManager.loadKDString("同步失败，请检查商旅集成日志。",
                            "TripSyncPushSelPlugin_7", "fi-er-business"));
                }
            }
            view.showMessage(ResManager.loadKDString("操作成功，请根据商旅集成日志确认最终结果。",
                    "TripSyncPushSelPlugin_6", "fi-er-business"));
            return;
        }
    }
}
