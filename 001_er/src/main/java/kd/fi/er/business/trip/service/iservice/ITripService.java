/*
 * Abstract base that routes each trip-platform operation (login, user and organization sync, trip
 * request, vehicle and meal bill sync, and order, image, settlement and invoice callbacks) to a
 * pluggable handler object held in a protected field. Each entry point passes its arguments to the
 * matching handler through a setter and then calls execute, as two separate calls on that shared
 * field. Handlers must be assigned, either through the setters, by a subclass or by initExtInvoke,
 * before an entry point runs; a null handler fails with a NullPointerException. initExtInvoke
 * swaps in new handler instances whose class names come from extInvokeMap.
 */
package kd.fi.er.business.trip.service.iservice;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.service.function.AbstractDailyVehicleBillInvoke;
import kd.fi.er.business.trip.service.function.AbstractImageInvoke;
import kd.fi.er.business.trip.service.function.AbstractInvoiceReceiveInvoke;
import kd.fi.er.business.trip.service.function.AbstractInvoiceSendInvoke;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.service.function.AbstractMealApplicationBillInvoke;
import kd.fi.er.business.trip.service.function.AbstractOrderInvoke;
import kd.fi.er.business.trip.service.function.AbstractOrgInvoke;
import kd.fi.er.business.trip.service.function.AbstractTripReqBillInvoke;
import kd.fi.er.business.trip.service.function.AbstractUserInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripFlightItineraryImageInfoInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripInvoiceImageInfoInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripTrainImageInfoInvoke;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class ITripService implements Serializable {
    private static final long serialVersionUID = 8296063374974356687L;

    /**
     * Maps handler keys such as "userInvoke" to class names. initExtInvoke loads it only while it
     * is still null, so a map given through setExtInvokeMap beforehand is used instead of the
     * loaded one, and an empty map changes no handler.
     */
    protected Map<String,String> extInvokeMap = null;

    public Map<String, String> getExtInvokeMap() {
        return extInvokeMap;
    }

    public void setExtInvokeMap(Map<String, String> extInvokeMap) {
        this.extInvokeMap = extInvokeMap;
    }

    /**
     * Always returns null at this level; a static method is hidden, not overridden, so a subclass
     * needs its own static getInstance to supply a real instance.
     */
    public static ITripService getInstance() {
        return null;
    }
    //登陆
    protected AbstractLoginInvoke loginInvoke;
    //回调结算信息
    protected AbstractCheckingInvoke checkingInvoke;
    //回调方法，接收发票
    protected AbstractInvoiceReceiveInvoke invoiceReceiveInvoke;
    //回调方法,提供下载发票接口
    protected AbstractInvoiceSendInvoke invoiceSendInvoke;
    //回调方法，状态变更
    protected AbstractOrderInvoke orderInvoke;
    //同步影像文件
    protected AbstractImageInvoke imageInvoke;
    //同步申请信息
    protected AbstractTripReqBillInvoke tripReqBillInvoke;
    //同步用车申请
    protected AbstractDailyVehicleBillInvoke dailyVehicleBillInvoke;
    //同步人员信息
    protected AbstractUserInvoke userInvoke;
    //同步组织信息
    protected AbstractOrgInvoke orgInvoke;
    //回调改变订单信息
    protected AbstractOrderInvoke orderUpdateInvoke;
    //同步用餐申请单
    protected AbstractMealApplicationBillInvoke mealApplicationBillInvoke;

    public AbstractLoginInvoke getLoginInvoke() {
        return loginInvoke;
    }

    public void setLoginInvoke(AbstractLoginInvoke loginInvoke) {
        this.loginInvoke = loginInvoke;
    }

    public AbstractCheckingInvoke getCheckingInvoke() {
        return checkingInvoke;
    }

    public void setCheckingInvoke(AbstractCheckingInvoke checkingInvoke) {
        this.checkingInvoke = checkingInvoke;
    }

    public AbstractInvoiceReceiveInvoke getInvoiceReceiveInvoke() {
        return invoiceReceiveInvoke;
    }

    public void setInvoiceReceiveInvoke(AbstractInvoiceReceiveInvoke invoiceReceiveInvoke) {
        this.invoiceReceiveInvoke = invoiceReceiveInvoke;
    }

    public AbstractInvoiceSendInvoke getInvoiceSendInvoke() {
        return invoiceSendInvoke;
    }

    public void setInvoiceSendInvoke(AbstractInvoiceSendInvoke invoiceSendInvoke) {
        this.invoiceSendInvoke = invoiceSendInvoke;
    }

    public AbstractOrderInvoke getOrderInvoke() {
        return orderInvoke;
    }

    public void setOrderInvoke(AbstractOrderInvoke orderInvoke) {
        this.orderInvoke = orderInvoke;
    }

    public AbstractTripReqBillInvoke getTripReqBillInvoke() {
        return tripReqBillInvoke;
    }

    public void setTripReqBillInvoke(AbstractTripReqBillInvoke tripReqBillInvoke) {
        this.tripReqBillInvoke = tripReqBillInvoke;
    }

    public AbstractUserInvoke getUserInvoke() {
        return userInvoke;
    }

    public void setUserInvoke(AbstractUserInvoke userInvoke) {
        this.userInvoke = userInvoke;
    }

    public AbstractOrgInvoke getOrgInvoke() {
        return orgInvoke;
    }

    public void setOrgInvoke(AbstractOrgInvoke orgInvoke) {
        this.orgInvoke = orgInvoke;
    }

    /**
     * orderUpdateInvoke has the same type as orderInvoke but is a separate handler; initExtInvoke
     * never replaces it, so only this setter or a subclass assigns it.
     */
    public AbstractOrderInvoke getOrderUpdateInvoke() {
        return orderUpdateInvoke;
    }

    public void setOrderUpdateInvoke(AbstractOrderInvoke orderUpdateInvoke) {
        this.orderUpdateInvoke = orderUpdateInvoke;
    }

    /**
     * When the first argument is a Map it is also handed to setParams, yet the whole varargs array
     * still goes to execute. A null or empty array, or a first argument that is not a Map, skips
     * setParams.
     */
    public String synUserToTrip(Object... objects) {
            if (null != objects && objects.length > 0 && objects[0] instanceof Map) {
                Map params = (Map) objects[0];
                userInvoke.setParams(params);
            }
            return userInvoke.execute(objects);
        }



        //同步组织信息

        public String synOrgToTrip() {
            // Calls execute without setting params first, unlike the overload below.
            return orgInvoke.execute();
        }

        public String synOrgToTrip(Map<String, Object> param) {
            orgInvoke.setParams(param);
            return orgInvoke.execute();
        }

        /**
         * 登陆
         */
        public void login(final Map<String, Object> param) {
            // The login handler takes its input through setParam rather than setParams, and the
            // result of execute is discarded.
            loginInvoke.setParam(param);
            loginInvoke.execute();
        }

        public String loginUrl(final Map<String, Object> param) {
            // Same input as login, but calls the handler's login method instead of execute and
            // returns its string.
            loginInvoke.setParam(param);
            return loginInvoke.login();
        }
        //同步申请单

        public String synReqbillToTrip(final Object billId,String status) {
            // Builds a fresh map on each call with two keys. For example, billId 1001 with status
            // "A" gives {billId=1001, syncStatus=A}. The raw Map accepts any type of billId.
            Map reqParams = Maps.newHashMap();
            reqParams.put("billId", billId);
            reqParams.put("syncStatus", status);
            tripReqBillInvoke.setParams(reqParams);
            return tripReqBillInvoke.execute();

        }

    //同步用车申请单

    public String synDilyVehicleToTrip(final Object billId,String status) {
            // Uses the same two keys as the trip request sync, but passes them to the vehicle bill
            // handler.
            Map reqParams = Maps.newHashMap();
            reqParams.put("billId", billId);
            reqParams.put("syncStatus", status);
            dailyVehicleBillInvoke.setParams(reqParams);
            return dailyVehicleBillInvoke.execute();

        }


        //回调订单信息
        public String synOrderFromTrip (final Map<String, ? extends Object> param)throws Exception {
            // Returns "200" only once execute returns normally; a failure inside the handler
            // propagates as an exception instead. The other callback methods below follow the same
            // pattern.
            orderInvoke.setParams(param);
            orderInvoke.execute();
            return "200";
        }

        //回调影像文件
        public String synImageFromTrip (final Map<String, ? extends Object> param)throws Exception {
            imageInvoke.setParams(param);
            imageInvoke.execute();
            return "200";
        }

        //回调结算信息
        public String synSettlementsFromTrip (final Map<String, ? extends Object> param)throws Exception {
            checkingInvoke.setParams(param);
            checkingInvoke.execute();
            return "200";
        }

        //回调请求发票数据
        public String sendInvoiceRequest (final Object[] invoiceOrders){
            // The whole order array is passed as the handler's pk with no null or length check.
            invoiceSendInvoke.setPk(invoiceOrders);
            invoiceSendInvoke.execute();
            return "200";
        }

        //回调接收发票详细信息
        public String getInvoiceDetail (final Map<String, List<Object>> params) throws TripException {
            invoiceReceiveInvoke.setParams(params);
            invoiceReceiveInvoke.execute();
            return "200";
        }

        /**
         * 从结算单中更新订单信息
         */
        public String getOrderUpdateFromTripSettel (final Map<String, ? extends Object> param) throws Exception {
            // Relies on orderUpdateInvoke, which initExtInvoke does not set.
            orderUpdateInvoke.setParams(param);
            orderUpdateInvoke.execute();
            return "200";
        }

        /**
         * 设置扩展适配类
         */
        public void initExtInvoke (String tripName){
            // The map is loaded lazily by supplier name, only when none has been set yet.
            if (extInvokeMap == null) {
                extInvokeMap = TripCommonUtil.initExtInvokeMap(tripName);
            }
            if (extInvokeMap!=null && extInvokeMap.size()>0) {
                //人员同步接口
                if (extInvokeMap.get("userInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("userInvoke"))) {
                    userInvoke = (AbstractUserInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("userInvoke"));
                }
                //组织同步接口
                if (extInvokeMap.get("orgInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("orgInvoke"))) {
                    orgInvoke = (AbstractOrgInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("orgInvoke"));
                }
                //单点登录接口
                if (extInvokeMap.get("loginInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("loginInvoke"))) {
                    loginInvoke = (AbstractLoginInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("loginInvoke"));
                }
                //申请单同步接口
                if (extInvokeMap.get("tripReqBillInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("tripReqBillInvoke"))) {
                    tripReqBillInvoke = (AbstractTripReqBillInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("tripReqBillInvoke"));
                }
                //用车申请同步接口
                if (extInvokeMap.get("dailyVehicleBillInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("dailyVehicleBillInvoke"))) {
                    dailyVehicleBillInvoke = (AbstractDailyVehicleBillInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("dailyVehicleBillInvoke"));
                }
                //订单接收接口
                if (extInvokeMap.get("orderInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("orderInvoke"))) {
                    // Only orderInvoke is replaced here, never orderUpdateInvoke, even though both
                    // have the same type.
                    orderInvoke = (AbstractOrderInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("orderInvoke"));
                }
                //影像文件接收接口
                if (extInvokeMap.get("imageInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("imageInvoke"))) {
                    imageInvoke = (AbstractImageInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("imageInvoke"));
                }
                //结算单回调接口
                if (extInvokeMap.get("checkingInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("checkingInvoke"))) {
                    checkingInvoke = (AbstractCheckingInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("checkingInvoke"));
                }
                //发票申请接口
                if (extInvokeMap.get("invoiceSendInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("invoiceSendInvoke"))) {
                    invoiceSendInvoke = (AbstractInvoiceSendInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("invoiceSendInvoke"));
                }
                //发票接收接口
                if (extInvokeMap.get("invoiceReceiveInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("invoiceReceiveInvoke"))) {
                    invoiceReceiveInvoke = (AbstractInvoiceReceiveInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("invoiceReceiveInvoke"));
                }
            }
        }

        /**
         * Same two-key map as the trip request sync. mealApplicationBillInvoke has no setter and
         * is not set by initExtInvoke, so a subclass must assign it.
         */
        public String synMealApplicationBillToTrip(final Object billId,String status) {
            Map reqParams = Maps.newHashMap();
            reqParams.put("billId", billId);
            reqParams.put("syncStatus", status);
            mealApplicationBillInvoke.setParams(reqParams);
            return mealApplicationBillInvoke.execute();
        }

        /**
         * 同步影像文件信息
         */
        public void syncCheckingImageInfoFromTrip(Map<String, ? extends Object> param) {
            // Always creates three new handlers rather than using the injected fields, and gives
            // the same param map to each, in order: flight itinerary, train, invoice. An exception
            // from one stops the ones after it.
            TTripFlightItineraryImageInfoInvoke tTripFlightItineraryImageInfoInvoke = new TTripFlightItineraryImageInfoInvoke();
            tTripFlightItineraryImageInfoInvoke.setParams(param);
            tTripFlightItineraryImageInfoInvoke.execute();

            TTripTrainImageInfoInvoke trainImageInfoInvoke = new TTripTrainImageInfoInvoke();
            trainImageInfoInvoke.setParams(param);
            trainImageInfoInvoke.execute();

            TTripInvoiceImageInfoInvoke invoiceImageInfoInvoke = new TTripInvoiceImageInfoInvoke();
            invoiceImageInfoInvoke.setParams(param);
            invoiceImageInfoInvoke.execute();

        }
}
