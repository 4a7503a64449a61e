/*
 * Fetches travel orders from the supplier registered as XIECHENG and turns the reply into order
 * models. process picks one of three paths from its parameters: a raw jsondata string is parsed
 * directly; a signed push (a flight segment push carrying segments, or an order status push
 * carrying orderId and sign) is checked against an SHA-1 signature built with a secret from the
 * supplier's service configuration and then looked up by order id; anything else becomes a search
 * by order number, date range, journey number and search type. searchOrder posts the request and
 * records request, response and status on the inherited tripSyncLogParam, and convert flattens the
 * returned itineraries into hotel, plane and vehicle order models.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.service.function.AbstractOrderInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripCarOrderConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripHotelOrderConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripPlaneOrderConvert;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class CTripOrderInvoke extends AbstractOrderInvoke<JSONObject> {
    private static final Log logger = LogFactory.getLog(CTripReqbillInvoke.class);

    public CTripOrderInvoke() {}

    public CTripOrderInvoke(Map<String, ? extends Object> params) {
        super(params);
    }

    @Override
    protected String supplier() {
        // The same name is the key passed to TripCommonUtil.getTripServiceInfo in process to fetch
        // the signing secrets.
        return Supplier.XIECHENG.name();
    }

    @Override
    protected JSONObject process(Map params) {
        // A non-null jsondata wins over every other key: it is parsed as it stands, with no
        // signature check and no remote search.
        String data =(String) params.get("jsondata");//json对象
        if (data!=null)
            return JSONObject.parseObject(data);

        // A segments value marks a flight segment push, whose signature covers corpId, segments,
        // orderId and ticketNo plus the secret held in reservedfield3.
        if (null !=params.get("segments")){
            try {
                // The calling thread pauses for ten seconds before the signature check and the
                // search run.
                Thread.sleep(10000);
            } catch (KDBizException | InterruptedException e1) {
                logger.info("");
            }
            String orderId = (String) params.get("orderId");
            String corpId = (String) params.get("corpId");
            String  segments = (String) params.get("segments");
            String ticketNo = (String) params.get("ticketNo");
            String sign = (String) params.get("sign");
            Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(supplier());
            String secret = corpMap.get("reservedfield3");
            try {
                HashMap<String,String> hashMap = new HashMap<String,String>();
                hashMap.put("secret",secret);
                hashMap.put("corpId",corpId);
                hashMap.put("segments",segments);
                hashMap.put("orderId",orderId);
                hashMap.put("ticketNo",ticketNo);
                // The secret is removed only from this copy, so the log omits it while hashMap
                // keeps it as part of the signed string.
                HashMap<String,String> logMap = new HashMap<String,String>(hashMap);
                logMap.remove("secret");
                logger.info("商旅集成,携程订单,生成签名,入参:"+ JSON.toJSONString(logMap));
                String sign1 = getSign(hashMap);
                // On a mismatch an empty JSONObject is returned; convert finds no ItineraryList in
                // it and yields an empty list.
                if (!sign1.equals(sign)){
                    logger.info("商旅集成,携程订单,校验签名失败,携程返回sign:"+sign+",系统生成sign:"+sign1);
                    return new JSONObject();
                }
                //校验航班起飞状态，任一航段状态为2、3、4、6时继续查单，否则结束
                JSONArray segmentArray = JSON.parseArray(segments);
                // Example: segments [{"segStatus":1},{"segStatus":3}] stops at the second element,
                // so the search runs; if every status is missing or outside 2, 3, 4 and 6, an
                // empty object is returned and nothing is searched.
                Boolean isNoStatus = true;
                for (Object s : segmentArray) {
                    // Each element is written back to a string and parsed again so it can be read
                    // as a JSONObject whatever type the array parse produced.
                    JSONObject json = JSON.parseObject(JSON.toJSONString(s));
                    Integer segStatus = json.getInteger("segStatus");
                    if(null != segStatus && (segStatus == 2||segStatus == 3||segStatus == 4||segStatus == 6)){
                        isNoStatus = false;
                        break;
                    }
                }
                if (isNoStatus){
                    return new JSONObject();
                }
            } catch (Exception e) {
                logger.error("商旅集成,携程订单,生成签名失败:",e);
            }
            //主动查单
            return searchOrder(orderId);
        }else if (null != params.get("orderId")&&null != params.get("sign")){

            // An order status push signs corpId, productType, orderId and orderStatus with the
            // secret from reservedfield1, a different field from the segment push.
            String orderStatus = (String) params.get("orderStatus");
            String orderId = (String) params.get("orderId");
            String corpId = (String) params.get("corpId");
            String productType = (String) params.get("productType");
            String sign = (String) params.get("sign");
            Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(supplier());
            String secret = corpMap.get("reservedfield1");

            try {
                HashMap<String,String> hashMap = new HashMap<String,String>();
                hashMap.put("secret",secret);
                hashMap.put("corpId",corpId);
                hashMap.put("productType",productType);
                hashMap.put("orderId",orderId);
                hashMap.put("orderStatus",orderStatus);
                HashMap<String,String> logMap = new HashMap<String,String>(hashMap);
                logMap.remove("secret");
                logger.info("商旅集成,携程订单,生成签名,入参:"+ JSON.toJSONString(logMap));
                String sign1 = getSign(hashMap);
                if (!sign1.equals(sign)){
                    logger.info("商旅集成,携程订单,校验签名失败,携程返回sign:"+sign+",系统生成sign:"+sign1);
                    return new JSONObject();
                }
            } catch (Exception e) {
                logger.error("商旅集成,携程订单,生成签名失败:",e);
            }
            //主动查单
            return searchOrder(orderId);
        }
        //主动查单
        return searchOrder(params);
    }

    //生成sign
    private  String getSign(HashMap<String,String>  hashMap) {
        //拿到键值列表
        Collection<String> collection = hashMap.keySet();
        //将列表赋值给list集合以便根据键的字母顺序排序
        ArrayList<String> list = new ArrayList<String>(collection);
        // Sorting makes the string independent of HashMap order; e.g. {secret:s, corpId:c,
        // orderId:o} becomes corpId=c&orderId=o&secret=s before hashing, and the same layout must
        // be used on the sending side for signatures to match.
        Collections.sort(list);
        StringBuilder strSb = new StringBuilder();

        for(int i=0;i<list.size();i++) {
            //拼接 key=value，以&分隔
            strSb.append(list.get(i));
            strSb.append("=");
            // A null value is appended as the text null by StringBuilder, so a missing parameter
            // still takes part in the signed string.
            strSb.append(hashMap.get(list.get(i)));
            // The separator goes between pairs only, never after the last one.
            if(i!=list.size()-1)
                strSb.append("&");
        }
        //用DigestUtils进行sha1摘要获得大写字符串
        return DigestUtils.shaHex(strSb.toString()).toUpperCase();
    }


    /**
     * Each present key adds one request field. When several are set, the log bill id and number
     * keep the last one applied, in the order ordernum, date range, reqnum, so a non-empty journey
     * number overrides the others.
     */
    private JSONObject searchOrder(Map<String, Object> params) {
        JSONObject postJson = new JSONObject();
        if(null != params.get("ordernum")) {
            postJson.put("OrderID",params.get("ordernum"));
            tripSyncLogParam.setBillid(params.get("ordernum").toString());
            tripSyncLogParam.setBillno(params.get("ordernum").toString());
        }

        if(null != params.get("beginDate") && null != params.get("endDate")) {
            //beginDate格式如 Fri Dec 04 08:39:47 CST 2020 ，需要转成yyyy-MM-dd
            String dateFromStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            String dateToStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            postJson.put("DateFrom", dateFromStr);
            postJson.put("DateTo", dateToStr);
            tripSyncLogParam.setBillid(dateFromStr);
            tripSyncLogParam.setBillno(dateFromStr);
        }
        if(null != params.get("reqnum") && !params.get("reqnum").toString().isEmpty()) {
            postJson.put("JourneyNo",params.get("reqnum"));
            tripSyncLogParam.setBillid(params.get("reqnum").toString());
            tripSyncLogParam.setBillno(params.get("reqnum").toString());
        }
        if(null != params.get("type") && !params.get("type").toString().isEmpty()) {
            postJson.put("SearchType",params.get("type"));
        }

        // The authentication object from CorpSync is added to every request, whichever path built
        // it.
        postJson.put("Auth", CorpSync.getAuthentification());
        logger.info("商旅集成,携程订单,入参:" + postJson.toJSONString());
        tripSyncLogParam.setRequestdata(postJson);
        tripSyncLogParam.setRequesturl("https://ct.ctrip.com/switchapi/Order/SearchOrder");

        String result = HttpServiceHelper.PostData("https://ct.ctrip.com/switchapi/Order/SearchOrder", postJson.toJSONString());
        tripSyncLogParam.setResponsedata(result);
        // Status starts as B and changes to A only when the reply has a Status object whose
        // Success is true; every other reply makes the method return null.
        tripSyncLogParam.setStatus("B");
        JSONObject backJson = JSONObject.parseObject(result);
        logger.info("商旅集成,携程订单,返回结果:" + (backJson == null ? "null" : backJson.toJSONString()));

        if (backJson != null && backJson.getJSONObject("Status") != null)
        {
            JSONObject statusJson = backJson.getJSONObject("Status");
            Boolean sucess = (Boolean)statusJson.get("Success");
            if(sucess) {
                tripSyncLogParam.setStatus("A");
                return backJson;
            }
        }
        return null;
    }

    /**
     * The push paths search by order id alone: the id goes in as ordernum, so no date range,
     * journey number or search type is sent.
     */
    private JSONObject searchOrder(String orderNum) {
        Map<String, Object> params = new HashMap<>();
        params.put("ordernum", orderNum);
        return searchOrder(params);
    }

    @Override
    protected Object convert(Object json) throws TripException {

        // A null input, such as a failed search, gives an empty list. Any other input is written
        // to a string and parsed again so JSON-like objects of any type are accepted.
        if (json == null)
            return new ArrayList<>();
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(json));
        JSONArray orderDataArray = jsonObject.getJSONArray("ItineraryList");
        if(orderDataArray==null || orderDataArray.size()<1)
            return new ArrayList<>();
        // Models collect across all itineraries in order: for each itinerary its hotels, then
        // flights, then car orders.
        List<AbstractOrderModel> orders = new ArrayList<>(4);
        try {
            for(int i=0;i<orderDataArray.size();i++)
            {
                JSONObject orderData = orderDataArray.getJSONObject(i);
                //酒店订单处理
                JSONArray hotelArray = orderData.getJSONArray("HotelOrderInfoList");
                if(hotelArray!=null && hotelArray.size()>0) {
                    for(int j=0;j<hotelArray.size();j++) {
                        JSONObject hotelJsonObject = hotelArray.getJSONObject(j);
                        List<AbstractOrderModel> tempOrders = CTripHotelOrderConvert.convert(hotelJsonObject);
                        orders.addAll(tempOrders);
                        // The first model is cast to HotelOrderModel for the single-order handler,
                        // and the whole list then goes to the list overload; both receive the same
                        // source JSON.
                        if(tempOrders!=null && tempOrders.size()>=1) {
                            // The cast depends on the hotel converter returning a HotelOrderModel
                            // first; the plane and car branches below rely on their converters in
                            // the same way.
                            HotelOrderModel hotelOrder = (HotelOrderModel)tempOrders.get(0);
                            //处理提交订单参数
                            handleHotelOrderExtCovert(hotelOrder, hotelJsonObject);
                            handleHotelOrderExtCovert(tempOrders, hotelJsonObject);
                        }
                    }
                }

                //飞机订单处理
                JSONArray fightArray = orderData.getJSONArray("FlightOrderInfoList");
                if(fightArray!=null && fightArray.size()>0) {
                    for(int j=0;j<fightArray.size();j++) {
                        JSONObject planeJsonObject = fightArray.getJSONObject(j);
                        // Flight data is read from FlightOrderInfoList, and each entry may yield
                        // several models, which are all added before the extension handlers run.
                        List<AbstractOrderModel> tempOrders = CTripPlaneOrderConvert.convert(planeJsonObject);
                        orders.addAll(tempOrders);
                        if(tempOrders!=null && tempOrders.size()>=1) {
                            PlaneOrderModel planeOrder = (PlaneOrderModel)tempOrders.get(0);
                            //处理提交数据参数
                            handlePlaneOrderExtCovert(planeOrder, planeJsonObject);
                            handlePlaneOrderExtCovert(tempOrders, planeJsonObject);
                        }
                    }
                }

                //汽车订单处理
                JSONArray carArray = orderData.getJSONArray("CarQuickOrderInfoList");
                if(carArray!=null && carArray.size()>0) {
                    for(int j=0;j<carArray.size();j++) {
                        JSONObject carJsonObject = carArray.getJSONObject(j);
                        List<AbstractOrderModel> tempOrders = CTripCarOrderConvert.convert(carJsonObject);
                        orders.addAll(tempOrders);
                        if(tempOrders!=null && tempOrders.size()>=1) {
                            VehicleOrderModel vehicleOrder = (VehicleOrderModel)tempOrders.get(0);
                            //处理提交数据参数
                            handleCarOrderExtCovert(vehicleOrder, carJsonObject);
                            handleCarOrderExtCovert(tempOrders, carJsonObject);
                        }
                    }
                }
            }
        } catch (CloneNotSupportedException e) {
            logger.error("商旅集成,携程订单,CTripOrderInvoke.convert.CloneNotSupportedException", e);
            // A CloneNotSupportedException from any converter or handler stops the whole
            // conversion; it is logged and rethrown as TripException carrying only its message.
            throw new TripException(e.getMessage());
        }
        logger.info(String.format("商旅集成,携程订单,orders.size=%s", orders==null?"null":"orders.size:"+orders.size()));
        return orders;
    }
}
