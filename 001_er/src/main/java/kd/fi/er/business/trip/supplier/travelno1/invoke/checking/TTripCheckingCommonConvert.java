/*
 * Fills the fields shared by every reconciliation detail type from one supplier detail JSON and
 * its statement header. It also sets the platform, dates, enum mappings from TTripPropMapping,
 * traveller fields chosen by the model's runtime subtype, and the fee amounts. The order number
 * and parent order number get a "-" plus the traveller's staff number or name. As its last step it
 * resolves the cost company and department codes to bos_org primary keys. Two config switches read
 * through TripSyncConfigUtil change the result: ttrip_period_value picks the happened date, and
 * ttrip_issyncorg_num picks how orgs are looked up.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

public class TTripCheckingCommonConvert {

    /**
     * Separator placed between an order id and the traveller key. It is static and non-final, so
     * it is shared by every call.
     */
    private static String splitSign = "-";
    private static final Log logger = LogFactory.getLog(TTripCheckingCommonConvert.class);

    /**
     * checkingJson and headJson must be non-null, and orderMoney must be present because the total
     * amount subtracts from it directly. Example: orderMoney 500 and productRealClearingMoney 120
     * give totalAmount 380. A missing clearing money counts as 0, giving 500. Callers set their
     * own fields after this method, so they can overwrite what it sets here.
     */
    public static void buildCheckingCommonData(AbstractCheckingBillDetailModel checkingModel, JSONObject checkingJson,JSONObject headJson){

        //设置平台
        checkingModel.setServer(Supplier.CHAILVYIHAO.name());

        //订单号
        checkingModel.setOrderNum(checkingJson.getString("orderId"));
        // 账单号 + "-" + 账单类型
        checkingModel.setBatchno(checkingJson.getString("billNo") +  "-" + checkingJson.getString("productType"));
        //关联的单据
        checkingModel.setOaBillNum(checkingJson.getString("corporationApplyNo"));
        //下单时间
        checkingModel.setOrderDate(TripCommonUtil.convertToDate(checkingJson.getString("tradeTime")));
        // With ttrip_period_value on, the happened date is the trade time. Otherwise it is derived
        // from the header's billPeriod by TripCommonUtil.getLastMonthFirstDayByStr.
        if(TripSyncConfigUtil.getBoolean("ttrip_period_value")) {
            //认领日期：账单交易日期
            checkingModel.setHappendDate(TripCommonUtil.convertToDate(checkingJson.getString("tradeTime")));
        }else{
            //认领日期：月结：传账期值
            checkingModel.setHappendDate(TripCommonUtil.getLastMonthFirstDayByStr(headJson.getString("billPeriod")));
        }
        //类型
        checkingModel.setOrderType(TTripPropMapping.getOrderTypeEnumByKey(checkingJson.getString("productSubTypeName")));
        //产品
        checkingModel.setOperationType(TTripPropMapping.getOperationTypeEnumByKey(checkingJson.getString("productType")));
        //计费属性
        checkingModel.setProductType(TTripPropMapping.getPayTypeEnumByKey(checkingJson.getString("payType")));
        //性质 1-因公，其他-因私
        checkingModel.setOrderNatrue("1".equalsIgnoreCase(checkingJson.getString("travelType")) ? AbstractOrderModel.OrderNatrue.A : AbstractOrderModel.OrderNatrue.B);
        //订单所属
        checkingModel.setOrderSort(("3".equalsIgnoreCase(checkingJson.getString("productType"))
                || "1".equalsIgnoreCase(checkingJson.getString("productType"))
                || "6".equalsIgnoreCase(checkingJson.getString("productType"))
                || "11".equalsIgnoreCase(checkingJson.getString("productType")))
                ? AbstractCheckingBillDetailModel.OrderSort.A
                : AbstractCheckingBillDetailModel.OrderSort.B);
        //预订人集团staffId
        checkingModel.setSourceBookedId(checkingJson.getString("orderUserOutStaffNo"));
        //预订人名字
        checkingModel.setBookedname(checkingJson.getString("orderUserName"));
        //出行人
        String travelerNo = checkingJson.getString("passengerOutStaffNo");
        String travelerName = checkingJson.getString("passengersName");
        // The staff number is preferred, and a null or blank one falls back to the passenger name.
        // Example: passengerOutStaffNo "E001" gives "E001"; a blank staff number gives the
        // passenger name.
        String joinNO = StringUtils.isNotBlank(travelerNo)?travelerNo:travelerName;
        //个人垫支金额:实际核销金额
        BigDecimal productRealClearingMoney = checkingJson.getBigDecimal("productRealClearingMoney") == null ? BigDecimal.ZERO : checkingJson.getBigDecimal("productRealClearingMoney");
        // The four type checks are independent ifs, and each subtype names its traveller setters
        // differently. Personal fee uses the zero-defaulted clearing money, so it is never null
        // for these types. Other types, such as meal, get no traveller fields or personal fee
        // here.
        if (checkingModel instanceof PlaneCheckingBillDetailModel) {
            ((PlaneCheckingBillDetailModel) checkingModel).setSourceTravelerId(travelerNo);
            ((PlaneCheckingBillDetailModel) checkingModel).setTravelername(travelerName);
            //个人垫支金额:实际核销金额
            checkingModel.setPersonalFee(productRealClearingMoney);
        }
        if (checkingModel instanceof HotelCheckingBillDetailModel) {
            ((HotelCheckingBillDetailModel) checkingModel).setSourcetravelerid(travelerNo);
            ((HotelCheckingBillDetailModel) checkingModel).setTravelername(travelerName);
            //个人垫支金额:实际核销金额
            checkingModel.setPersonalFee(productRealClearingMoney);
        }
        if (checkingModel instanceof TrainCheckingBillDetailModel) {
            ((TrainCheckingBillDetailModel) checkingModel).setPasseger(travelerNo);
            ((TrainCheckingBillDetailModel) checkingModel).setPassegername(travelerName);
            //个人垫支金额:实际核销金额
            checkingModel.setPersonalFee(productRealClearingMoney);
        }
        if (checkingModel instanceof VehicleCheckingBillDetailModel) {
            ((VehicleCheckingBillDetailModel) checkingModel).setPasseger(travelerNo);
            ((VehicleCheckingBillDetailModel) checkingModel).setPassegerName(travelerName);
            //个人垫支金额:实际核销金额
            checkingModel.setPersonalFee(productRealClearingMoney);
        }
        // Meal lines have no traveller, so the key is replaced by the booker's staff number, even
        // when that is blank. This replacement happens after the traveller checks, so it affects
        // only the order number suffixes.
        if(checkingModel instanceof MealCheckingBillDetailModel){
            //餐补没有出行人取预定人
            joinNO = checkingJson.getString("orderUserOutStaffNo");
        }
         //对账明细订单号末尾拼接工号或名字
        checkingModel.setOrderNum(checkingModel.getOrderNum() + splitSign + joinNO);
        //父单号：取 originalOrderId 拼接工号或名字
        String parentNumStr = checkingJson.getString("originalOrderId");
        // Example: orderId "A100", originalOrderId "A090" and key "E001" give order number
        // "A100-E001" and parent "A090-E001". A null key is joined as the text "null" by string
        // concatenation.
        if(StringUtils.isNotBlank(parentNumStr)){
            checkingModel.setParentordernum(parentNumStr+ splitSign + joinNO);
        }
        //原单且没有父单号时，父单号取自己
        if(checkingModel.getOrderType()==AbstractOrderModel.OrderType.O && StringUtils.isBlank(checkingModel.getParentordernum())){
            // An original order (type O) with no originalOrderId gets its own suffixed order
            // number as parent. The parent therefore uses the same id-plus-key format as the child
            // lines.
            checkingModel.setParentordernum(checkingModel.getOrderNum());
        }
        //产品子类型：仅机票、酒店
        if(checkingModel instanceof PlaneCheckingBillDetailModel || checkingModel instanceof HotelCheckingBillDetailModel){
            // Product sub-type is mapped only for plane and hotel models; the other types leave it
            // untouched.
            checkingModel.setProductsontype(TTripPropMapping.getProductsontypeEnumByKey(checkingJson.getString("productSonTypeName")));
        }
        //退款金额
        checkingModel.setOrderamounttax(checkingJson.getBigDecimal("reBackMoney"));
        //应付服务费
        checkingModel.setServeOughtPayMoney(checkingJson.getBigDecimal("serveOughtPayMoney"));
        //服务费合计行：开票金额
        checkingModel.setReceiptMoneyTotal(checkingJson.getBigDecimal("receiptMoneyTotal"));
        //开票服务费
        checkingModel.setServeReceiptMoney(checkingJson.getBigDecimal("serveReceiptMoney"));
        //实付服务费
        checkingModel.setServeActualPayMoney(checkingJson.getBigDecimal("serveActualPayMoney"));

        //商家付款金额：订单金额减实际核销金额
        checkingModel.setTotalAmount(checkingJson.getBigDecimal("orderMoney").subtract(productRealClearingMoney));

        // The logged value is reBackMoney read again from the JSON, the same source that
        // orderamounttax was set from.
        logger.info("商旅集成,差旅壹号结算单,buildCheckingCommonData reBackMoney:" + checkingJson.getBigDecimal("reBackMoney"));
        //按照规则设置成本公司、成本部门
        queryAndBuildCostOrg(checkingModel, checkingJson.getString("settleSubjectNumber"), checkingJson.getString("costCenterCode"));
    }

    /**
     * Resolves the company and department codes to bos_org primary keys, stored as strings in
     * settlemain and settledept. It does nothing when both codes are blank. A code that matches no
     * loaded row leaves its field unchanged.
     */
    private static void queryAndBuildCostOrg(AbstractCheckingBillDetailModel checkingModel, String costcompanyNo, String costdeptNo) {
        // One non-blank code is enough to query. The other code is still added to the filter list,
        // even if it is blank or null.
        if(StringUtils.isNotBlank(costcompanyNo) || StringUtils.isNotBlank(costdeptNo)) {
            QFilter noFilter = null;
            //配置同步特征值为编码
            boolean isTtrpReqSyncId = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
            //增加对于id的兼容性查询
            if (isTtrpReqSyncId) {
                // With ttrip_issyncorg_num on, both codes are treated as org numbers.
                List<String> orgNos = new ArrayList<>();
                orgNos.add(costcompanyNo);
                orgNos.add(costdeptNo);
                noFilter = new QFilter("number", "in", orgNos);
            } else {
                List<Long> orgIds = new ArrayList<>();
                // NumberUtils.isNumber also accepts forms such as "12.5", for which Long.parseLong
                // throws NumberFormatException.
                if (NumberUtils.isNumber(costcompanyNo)) {
                    orgIds.add(Long.parseLong(costcompanyNo));
                }
                if (NumberUtils.isNumber(costdeptNo)) {
                    orgIds.add(Long.parseLong(costdeptNo));
                }
                // If neither code is numeric, the lookup uses numbers. Example: "C01" and "D02"
                // query by number. If only one code is numeric, such as "1001" and "D02", only id
                // 1001 is queried, so "D02" cannot match a loaded row.
                if (CollectionUtils.isEmpty(orgIds)) {
                    List<String> orgNos = new ArrayList<>();
                    orgNos.add(costcompanyNo);
                    orgNos.add(costdeptNo);
                    noFilter = new QFilter("number", "in", orgNos);
                } else {
                    noFilter = new QFilter("id", "in", orgIds);
                }
            }

            QFilter[] qFilters = {noFilter};
            // Only the id and number columns are loaded, from cache, into a map keyed by primary
            // key.
            Map<Object, DynamicObject> costOrgDO = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number", qFilters);
            if (costOrgDO != null && costOrgDO.size() > 0) {
                // Every loaded row is tested against both codes, so one row can set both fields.
                // When several rows match the same code, the last row iterated wins.
                costOrgDO.forEach((key, value) -> {
                    // When both codes are numeric, a row matches by exact number (switch on) or by
                    // primary key equal to the parsed code (switch off). Otherwise a row matches
                    // when its number or its primary key text equals the code, ignoring case.
                    if (NumberUtils.isNumber(costdeptNo) && NumberUtils.isNumber(costcompanyNo)) {
                        if (isTtrpReqSyncId) {
                            //按编码匹配
                            if (value != null && value.get("number") != null
                                    && StringUtils.isNotBlank(costcompanyNo)
                                    && value.getString("number").equalsIgnoreCase(costcompanyNo)) {
                                checkingModel.setSettlemain(value.getPkValue().toString());

                            }
                            if (value != null && value.get("number") != null
                                    && StringUtils.isNotBlank(costdeptNo)
                                    && value.getString("number").equalsIgnoreCase(costdeptNo)) {
                                checkingModel.setSettledept(value.getPkValue().toString());
                            }
                        } else {
                            // The cast to long unboxes the primary key, so it assumes the key is a
                            // Long.
                            if (value != null && value.getPkValue() != null
                                    && StringUtils.isNotBlank(costcompanyNo)
                                    && ((long) value.getPkValue()) == Long.parseLong(costcompanyNo)) {
                                checkingModel.setSettlemain(value.getPkValue().toString());
                            }
                            if (value != null && value.getPkValue() != null
                                    && StringUtils.isNotBlank(costdeptNo)
                                    && ((long) value.getPkValue()) == Long.parseLong(costdeptNo)) {
                                checkingModel.setSettledept(value.getPkValue().toString());
                            }
                        }
                    } else {
                        // Example with the switch off, company "1001" and department "D02": the id
                        // filter loads row 1001, whose key text "1001" matches the company code,
                        // so settlemain becomes "1001".
                        if (value != null && value.get("number") != null
                                && StringUtils.isNotBlank(costcompanyNo)
                                && (value.getString("number").equalsIgnoreCase(costcompanyNo) || value.getPkValue().toString().equalsIgnoreCase(costcompanyNo))) {
                            checkingModel.setSettlemain(value.getPkValue().toString());

                        }
                        if (value != null && value.get("number") != null
                                && StringUtils.isNotBlank(costdeptNo)
                                && (value.getString("number").equalsIgnoreCase(costdeptNo) || value.getPkValue().toString().equalsIgnoreCase(costdeptNo))) {
                            checkingModel.setSettledept(value.getPkValue().toString());
                        }
                    }
                });
            }
        }
    }
}
