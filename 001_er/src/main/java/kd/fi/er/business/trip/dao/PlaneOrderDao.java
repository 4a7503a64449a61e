/*
 * Fills a plane order record from a supplier's order model. It links the record to a trip or daily
 * application form, resolves the booker and traveler to user ids, sets order and ticket status,
 * and uploads the itinerary file once. generateData first runs the parent's generation. Then, for
 * suppliers other than ZHONGXING, it pushes ticket status and itinerary details onto an existing
 * checking record that has the same order number. Both methods read lookup maps from the inherited
 * existData.
 */
package kd.fi.er.business.trip.dao;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.fileservice.ErFileServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;

import org.apache.commons.lang.StringUtils;

public class PlaneOrderDao extends AbstractOrderDao {

    private static final Log logger = LogFactory.getLog(PlaneOrderDao.class);

    @Override
    public void generateData(IDataModel dataModel) throws TripException {
        // The checking-record update below only runs after the parent's generation has finished.
        super.generateData(dataModel);
        PlaneOrderModel orderModel = (PlaneOrderModel)dataModel;
        if (!Supplier.ZHONGXING.name().equalsIgnoreCase(orderModel.getServer())) {
            handleCheckingOrderStatus(orderModel, orderModel.getOrderNum());
        }
    }


    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        PlaneOrderModel planeOrderModel = (PlaneOrderModel)orderModel;
        DynamicObject reqBillDynamicObject;
        DynamicObject dailyApplyBillDynamicObject;
        String oabillnum = planeOrderModel.getOaBillNum();
        reqBillDynamicObject = this.existData.getReqbillMapping().get(oabillnum);
        dailyApplyBillDynamicObject = this.existData.getDailyApplybillMapping().get(oabillnum);
        // If the application number is in both maps, the daily application type wins because it is
        // set second.
        if (null!= reqBillDynamicObject) {
            orderDynamic.set("oabillformid","er_tripreqbill");
        }
        if (null!= dailyApplyBillDynamicObject) {
            orderDynamic.set("oabillformid","er_dailyapplybill");
        }
        // The stored ticket status is read before the model's status overwrites it, so a ZHONGXING
        // order can restore it further down.
        String ticketStatus = orderDynamic.getString("ticketstatus");
        DynamicObject sourceUser = this.existData.getUserMapping().get(planeOrderModel.getSourceBookedId());
        if(sourceUser!=null){
            orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // The traveler map is tried first and the user map is the fallback. If neither matches,
        // the traveler, department and accounting org fields stay as they were.
        DynamicObject travelUser = this.existData.getTravelerMapping().get(planeOrderModel.getSourcetravelerid());
        if(travelUser==null){
            travelUser = this.existData.getUserMapping().get(planeOrderModel.getSourcetravelerid());
        }
        if(travelUser!=null){//需要匹配成员
            orderDynamic.set("sourcetravelerid", travelUser.getPkValue());
            // The primary key must be a Long, or this cast throws.
            orderDynamic.set("travelerdept", getDept((Long) travelUser.getPkValue()));
            handleAccountOrg(travelUser, orderDynamic);
        }
        if (planeOrderModel.getExistOrder()) { //已经存在订单
            // For an order that already exists and is already in checking, both statuses stay
            // unchanged. New orders always take the model's statuses.
            if (!planeOrderModel.getChecking()) { //已生成对账时不修改订单状态
                orderDynamic.set("orderstatus", planeOrderModel.getOrderStatus().getKey());
                orderDynamic.set("ticketstatus", planeOrderModel.getTicketStatus().getKey());
            }
        }else {
            orderDynamic.set("orderstatus", planeOrderModel.getOrderStatus().getKey());
            orderDynamic.set("ticketstatus", planeOrderModel.getTicketStatus().getKey());
        }

        orderDynamic.set("ordersort", planeOrderModel.getOrderSort().getKey());

        //中兴订单保留已有的非UNUSED机票状态
        if(!StringUtils.isEmpty(ticketStatus)&&!"UNUSED".equals(ticketStatus)
                && Supplier.ZHONGXING.name().equalsIgnoreCase(orderModel.getServer())) {
            // For ZHONGXING, any stored ticket status that is neither empty nor "UNUSED" replaces
            // the one just set from the model.
            orderDynamic.set("ticketstatus", ticketStatus);
        }
        //尚未上传时，将行程单文件上传并记录到kddownloadlink
        if (null != planeOrderModel.getDownloadlink() && !planeOrderModel.getDownloadlink().trim().isEmpty()
                && (null == orderDynamic.getString("kddownloadlink") || orderDynamic.getString("kddownloadlink").trim().isEmpty())) {
            // Used as the extension when no allowed suffix is found in the link.
            String type = "pdf";
            String tempSuffixes = "jpeg|jpg|png|pdf|gif|ofd";// 允许上传的格式
            // Matches a run of word characters, a dot, and one of the allowed suffixes, for
            // example "ticket.png".
            Pattern pat = Pattern.compile("[\\w]+[\\.](" + tempSuffixes + ")");// 正则判断
            String ownloadlink = planeOrderModel.getDownloadlink();
            orderDynamic.set("downloadlink", ownloadlink);
            Matcher mc = pat.matcher(ownloadlink);
            // Only the last match sets the type. For ".../a.png?f=b.pdf" both "a.png" and "b.pdf"
            // match, so the type ends up as "pdf".
            while (mc.find()) {
                String name = mc.group();
                logger.info("ErFileServiceHelper_uploadFile>>> matchname{}", name);
                type = name.substring(name.lastIndexOf(".") + 1);
            }
            // The stored file is named server_orderNumber.type under "/trip/plane/", for example
            // "<server>_123.pdf".
            String path = ErFileServiceHelper.uploadFile(ownloadlink, existData.getServer() + "_" + planeOrderModel.getOrderNum() + "." + type,
                    "/trip/plane/");
            logger.info("商旅集成，kddownloadlink:{}", path);
            // Once the stored path is set, the empty-kddownloadlink check above skips the upload
            // on later syncs.
            orderDynamic.set("kddownloadlink", path);
        }
    }


    /**
     * Looks up a checking record by order number and, if one exists, updates it in place. Nothing
     * happens when the mapping is null or has no entry for the order.
     */
    protected void handleCheckingOrderStatus(AbstractOrderModel orderModel, String orderNum) {
        if (this.existData.getCheckingOrderMapping() != null) {
            DynamicObject checkingOrder = this.existData.getCheckingOrderMapping().get(orderNum);
            if (checkingOrder != null) {
                PlaneOrderModel planeOrderModel = (PlaneOrderModel)orderModel;
                //非携程订单，或携程订单金额为初始值时，更新机票状态，否则等对账环节进行处理和修改
                String ticketstatus = null;
                // The ticket status is copied for any non-XIECHENG supplier. For XIECHENG it is
                // copied only while the total amount still compares equal to ConvertUtil's initial
                // order amount. Otherwise it stays null here and is left to the checking step.
                if (!Supplier.XIECHENG.name().equalsIgnoreCase(orderModel.getServer()) || planeOrderModel.getTotalAmount().compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                    ticketstatus = planeOrderModel.getTicketStatus().getKey();
                    checkingOrder.set("ticketstatus", ticketstatus);
                }
                String itinerarynum = planeOrderModel.getItinerarynum();
                Date itinerarydate = planeOrderModel.getItinerarydate();
                String downloadlink = planeOrderModel.getDownloadlink();
                logger.info("商旅集成,订单保存,handleCheckingOrderStatus" + " ticketstatus:" + ticketstatus + "_orderNum:" + orderNum
                        + "_itinerarynum:" + itinerarynum + "_itinerarydate:" + itinerarydate);
                // The itinerary number, date and download link are always overwritten, even when
                // the model's values are null.
                checkingOrder.set("itinerarynum", itinerarynum);
                checkingOrder.set("itinerarydate", itinerarydate);
                checkingOrder.set("downloadlink", downloadlink);
            }
        }
    }

}
