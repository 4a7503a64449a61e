/*
 * Drives manual integration tests against a travel-supplier service from a form, running only
 * after the "btnok" operation succeeds. The "server" field picks an ITripService through
 * TripCommonUtil and TripServiceFactory, and the "function" field picks which sync call runs. Each
 * test handler reads raw text from the model's parameter fields and reshapes it into the map
 * layout that supplier expects. The request handlers also accept a "constants_<entity>" input,
 * which builds a text file of Java constant declarations from that entity's metadata and opens it
 * as a temporary download.
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

/**
 * Holds no state of its own; every handler reads its inputs fresh from the form model on each
 * click.
 */
public class TripTestFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(TripTestFormPlugin.class);
    /**
     * Operation key that triggers a test run; any other operation is ignored by afterDoOperation.
     */
    private static final String BTN_OK = "btnok";
    /**
     * Model field keys: REQUEST_PARAM carries the bill number or JSON payload for every function,
     * and the other two are read only for the MEITUAN order test.
     */
    private static final String REQUEST_PARAM = "param_tag";
    private static final String STRUCTRUE_PARAM = "structrue_param_tag";
    private static final String DETAIL_PARAM = "detail_param_tag";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        IOperationResult result = evt.getOperationResult();
        // The test runs only when the framework reports the operation succeeded, so a failed
        // validation or save never reaches the trip service.
        if(BTN_OK.equals(operateKey)){
            if(!result.isSuccess()){
                return;
            }
            doBtnOk();
        }
    }

    private void doBtnOk(){
        String server = (String)this.getModel().getValue("server");
        // The supplier code chosen on the form is translated to a service name before the factory
        // lookup, so the same form can target any supplier that the mapping knows.
        String tripServiceName = TripCommonUtil.getStandtripname().get(server);
        ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
        String function = (String)this.getModel().getValue("function");
        logger.info(String.format("商旅集成测试,服务商:%s,功能:%s,集成用户:%s", server, function, RequestContext.get().getUserName()));
        // A function value matching no case falls through the switch, and nothing is sent.
        switch(function){
            case "tripReqBillInvoke":{
                doTestReqBill(iTripService);
                break;
            }
            case "orderInvoke":{
                doTestOrderBill(iTripService, server);
                break;
            }
            case "imageInvoke":{
                doTestImageBill(iTripService, server);
                break;
            }
            case "orderUpdateInvoke":{
                doTestUpdateOrderBill(iTripService,server);
                break;
            }
            case "checkingInvoke":{
                doTestCheckingBill(iTripService,server);
                break;
            }
            case "invoiceReceiveInvoke":{
                doTestReceiveInvoiceBill(iTripService,server);
                break;
            }
            case "dailyVehicleBillInvoke":{
                doTestDailyVehicleBill(iTripService);
                break;
            }
        }

    }

    private void doTestImageBill(ITripService iTripService, String server) {
        String orderbillParamStr = (String)this.getModel().getValue(REQUEST_PARAM);
        Map<String,Object> paramMap = new HashMap<>();
        // Only CHAILVYIHAO is handled; for any other server the method returns without calling the
        // service and without a notification.
        if (Supplier.CHAILVYIHAO.name().equals(server)){
            JSONObject orderObject=JSONObject.parseObject(orderbillParamStr);
            JSONArray array = new JSONArray();
            // The "data" member is serialised and parsed again so it becomes a JSONObject, then
            // wrapped as the only element of the array the service reads under "jsondata".
            array.add(JSON.parseObject(JSON.toJSONString(orderObject.get("data"))));
            paramMap.put("jsondata",array);
        }else {
            return;
        }
        try{
            iTripService.synImageFromTrip(paramMap);
        }catch (Exception e){
            logger.error("商旅集成测试,订单同步失败",e);
            throw new RuntimeException(e);
        }
    }

    private void doTestDailyVehicleBill(ITripService iTripService) {
        String billNo = (String)this.getModel().getValue(REQUEST_PARAM);
        // Text containing "constant" is treated as a metadata-export request, not a bill number;
        // the "constants_" prefix check rejects inputs like "myconstant" with a tip instead of
        // running the export.
        if(billNo.contains("constant")){
            if(!billNo.startsWith("constants_")){
                getView().showTipNotification(ResManager.loadKDString("构造常量类,请以[constants_]为开始字符!", "TripTestFormPlugin_0", "fi-er-business", new Object[0]));
                return;
            }
            // Everything after the first underscore is the entity name, e.g.
            // "constants_er_tripreqbill" has its first "_" at index 9, so the substring from 10
            // gives "er_tripreqbill".
            int index = billNo.indexOf("_") + 1;
            doGetConstants(billNo.substring(index));
            return;

        }

        // Looks up the daily vehicle bill by bill number and fetches only its id, which is all the
        // sync call needs.
        DynamicObject dailyVehiclebill = QueryServiceHelper.queryOne("er_dailyvehiclebill","id",new QFilter[]{new QFilter("billno", "=", billNo)});
        if(dailyVehiclebill==null){
            throw new KDBizException(ResManager.loadKDString("用车申请单不存在!", "TripTestFormPlugin_4", "fi-er-business", new Object[0]));
        }
        logger.info("商旅集成测试,用车申请单同步开始,申请单号:" + billNo);
        // The "1" argument is passed the same way as in the travel request test below.
        iTripService.synDilyVehicleToTrip(dailyVehiclebill.getLong("id"), "1");
        logger.info("商旅集成测试,用车申请单同步结束");
    }

    private void doTestReqBill(ITripService iTripService) {
        String billNo = (String)this.getModel().getValue(REQUEST_PARAM);

        // The exact text "hello_db", case ignored, opens the form "er_private_ksql_navicat"
        // instead of syncing a bill.
        if("hello_db".equalsIgnoreCase(billNo)){
            FormModel formModel = new FormModel("er_private_ksql_navicat", "hello_db", "1");
            ShowPageUtils.showPage(formModel, this);
            return;
        }
        if(billNo.contains("constant")){
            if(!billNo.startsWith("constants_")){
                getView().showTipNotification(ResManager.loadKDString("构造常量类,请以[constants_]为开始字符!", "TripTestFormPlugin_0", "fi-er-business", new Object[0]));
                return;
            }
            int index = billNo.indexOf("_") + 1;
            doGetConstants(billNo.substring(index));
            return;

        }
        // Loads only the id of the travel request bill whose number matches the input; a missing
        // bill raises a business exception shown to the user.
        DynamicObject reqbill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "id", new QFilter[]{new QFilter("billno", "=", billNo)});
        if(reqbill==null){
            throw new KDBizException(ResManager.loadKDString("出差申请单不存在!", "TripTestFormPlugin_1", "fi-er-business", new Object[0]));
        }
        logger.info("商旅集成测试,申请单同步开始,申请单号:" + billNo);
        iTripService.synReqbillToTrip(reqbill.getPkValue(),"1");
        logger.info("商旅集成测试,申请单同步结束");
    }

    private void doTestOrderBill(ITripService iTripService, String server) {
        String orderbillParamStr = (String)this.getModel().getValue(REQUEST_PARAM);
        Map<String,Object> paramMap = new HashMap<>();
        // Payload shape depends on the supplier: ZHONGXING splits the JSON into "method" and a
        // re-serialised "data" string, three suppliers take the raw text as "jsondata", and
        // MEITUAN reads two extra form fields. A server matching none of these branches sends an
        // empty map.
        if (Supplier.ZHONGXING.name().equals(server)){
            JSONObject orderObject=JSONObject.parseObject(orderbillParamStr);
            paramMap.put("method", orderObject.get("method"));
            paramMap.put("data", JSONObject.toJSONString(orderObject.get("data")));

        }
        if (Supplier.XIECHENG.name().equals(server) || Supplier.CHAILVYIHAO.name().equals(server) || Supplier.DIDI.name().equals(server)){
            paramMap.put("jsondata", orderbillParamStr);
        }
        if(Supplier.MEITUAN.name().equals(server)){
            String structrue_param= (String)this.getModel().getValue(STRUCTRUE_PARAM);
            String detail_param= (String)this.getModel().getValue(DETAIL_PARAM);
            paramMap.put("structrue_param", structrue_param);
            paramMap.put("detail_param", detail_param);
        }
        try{
            iTripService.synOrderFromTrip(paramMap);
        }catch (Exception e){
            logger.error("商旅集成测试,订单同步失败",e);
            throw new RuntimeException(e);
        }
    }

    private void doTestUpdateOrderBill(ITripService iTripService, String server) {
        String orderbillParamStr = (String)this.getModel().getValue(REQUEST_PARAM);
        // The "type" field travels with the raw payload as "businessType" so the service can tell
        // which business kind the update belongs to.
        String type=(String)this.getModel().getValue("type");
        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("jsondata", orderbillParamStr);
        paramMap.put("businessType", type);
        try{
            iTripService.getOrderUpdateFromTripSettel(paramMap);
        }catch (Exception e){
            logger.error("商旅集成测试,订单同步失败",e);
            throw new RuntimeException(e);
        }
    }

    private void doTestCheckingBill(ITripService iTripService, String server) {
        String paramStr = (String)this.getModel().getValue(REQUEST_PARAM);
        Map<String,Object> paramMap = new HashMap<>();
        if (Supplier.ZHONGXING.name().equals(server)){
            JSONObject orderObject=JSONObject.parseObject(paramStr);
            // For ZHONGXING the parsed JSON object itself becomes the parameter map, since
            // fastjson's JSONObject implements Map, so its top-level keys are passed straight
            // through.
            paramMap=orderObject;
        }
        // XIECHENG also sends the "type" field as "businessType"; CHAILVYIHAO and DIDI send only
        // the raw text under "jsondata".
        if (Supplier.XIECHENG.name().equals(server)){
            String type=(String)this.getModel().getValue("type");
            paramMap.put("businessType", type);
            paramMap.put("jsondata", paramStr);
        }
        if (Supplier.CHAILVYIHAO.name().equals(server) || Supplier.DIDI.name().equals(server)){
            paramMap.put("jsondata", paramStr);
        }
        try{
            iTripService.synSettlementsFromTrip(paramMap);
        }catch (Exception e){
            logger.error("商旅集成测试,结算单同步失败",e);
            throw new RuntimeException(e);
        }
    }

    private void doTestReceiveInvoiceBill(ITripService iTripService, String server) {
        // Suppliers are matched here with getValue(), while the other handlers compare with
        // name().
        if(Supplier.DIDI.getValue().equals(server)){
            String orderbillParamStr = (String)this.getModel().getValue(REQUEST_PARAM);
            // DIDI input must already be a JSON array; the other two suppliers take a single JSON
            // object and wrap it in a one-element array, so the service always receives a list
            // under "jsondata".
            JSONArray jsonArray = JSONObject.parseArray(orderbillParamStr);
            Map<String,List<Object>> params = new HashMap<>();
            params.put("jsondata",jsonArray);
            // Unlike the other handlers, exceptions from getInvoiceDetail are not caught here and
            // reach the caller unwrapped.
            iTripService.getInvoiceDetail(params);
        }else if(Supplier.XIECHENG.getValue().equals(server)){
            String orderbillParamStr = (String)this.getModel().getValue(REQUEST_PARAM);
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(JSON.parseObject(orderbillParamStr));
            Map<String,List<Object>> params = new HashMap<>();
            params.put("jsondata",jsonArray);
            iTripService.getInvoiceDetail(params);
        }else if(Supplier.CHAILVYIHAO.getValue().equals(server)){
            String orderbillParamStr = (String)this.getModel().getValue(REQUEST_PARAM);
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(JSON.parseObject(orderbillParamStr));
            Map<String,List<Object>> params = new HashMap<>();
            params.put("jsondata",jsonArray);
            iTripService.getInvoiceDetail(params);
        }else{
            getView().showTipNotification(ResManager.loadKDString("目前只有滴滴，携程,差旅壹号支持发票接受功能集成测试", "TripTestFormPlugin_5", "fi-er-business", new Object[0]));
        }
    }


    private void doGetConstants(String entityName) {
        // LinkedHashMap keeps insertion order so the output follows the metadata order; a repeated
        // name overwrites its value but keeps its first position.
        Map<String, String> propMap = new LinkedHashMap<>();
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityName);
        List<IDataEntityProperty> properties = entity.getJsonSerializerProperties();
        // First pass writes plain fields, skipping entry properties, so all header-level constants
        // come before any entry section.
        properties.forEach((prop) -> {
            if (!(prop instanceof EntryProp)) {
                // A missing display name falls back to the property name, so every constant gets a
                // trailing comment.
                propMap.put(prop.getName(), prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue());
            }

        });
        properties.forEach((prop) -> {
            if (prop instanceof EntryProp) {
                // Each entry is framed by start and end marker keys, with the entry name and its
                // sub-properties between them; the markers contain "EntryProp-" so the output loop
                // renders them as banner comments.
                propMap.put("EntryProp-" + prop.getName() + "-Start,", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue());
                propMap.put(prop.getName(), prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue());
                DataEntityPropertyCollection entryProps = ((EntryProp) prop).getItemType().getProperties();
                entryProps.forEach((entryProp) -> {
                    // Entry sub-properties whose names contain "_id" are left out of the export.
                    if (!entryProp.getName().contains("_id")) {
                        propMap.put(entryProp.getName(), entryProp.getDisplayName() == null ? entryProp.getName() : entryProp.getDisplayName().getLocaleValue());
                    }

                });
                propMap.put("EntryProp-" + prop.getName() + "-End,", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue());
            }

        });
        long time = (new Date()).getTime();
        StringBuilder dataSb = new StringBuilder();
        propMap.forEach((k, v) -> {
            String dataStr = null;
            // Example: a field "billno" with display name X becomes public static final String
            // BILLNO = "billno";//X, while a marker key becomes a starred comment line holding the
            // key and the entry's display name.
            if (k.contains("EntryProp-")) {
                dataStr = "/*******************************************" + k + v + "*******************************************/\r\n";
            } else {
                dataStr = "public static final String " + k.toUpperCase() + " = \"" + k + "\";//" + v + "\r\n";
            }

            dataSb.append(dataStr);
        });
        InputStream ins = new ByteArrayInputStream(dataSb.toString().getBytes(StandardCharsets.UTF_8));
        // The current time in milliseconds is appended to the file name, so repeated exports of
        // the same entity get distinct names.
        String txtName = entityName + "_" + time + ".txt";
        // The text is saved into the platform's temporary file cache with a 5000 timeout, and the
        // returned URL is opened so the browser downloads the file.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(txtName, ins, 5000);
        this.getView().openUrl(url);
    }

}
