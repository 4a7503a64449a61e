/*
 * Builds a supplier checking bill from a header model and its detail models, then reconciles each
 * detail against the stored order data and writes per-row and overall results. Callers pass the
 * preloaded lookup data through addExistDataFilter, which also copies header values from the first
 * detail. generateData then generates the header first so its bill number can be stamped on every
 * detail, adjusts the header settlement entity for some suppliers, and runs autoBalanceAccount.
 * The existData reference set by addExistDataFilter is shared state read by both later steps, so
 * addExistDataFilter must run first.
 */
package kd.fi.er.business.trip.model;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.validate.Validate;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripVerifyComparator;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

public class CheckingBillModel implements IDataModel {

    private static final Log logger = LogFactory.getLog(CheckingBillModel.class);

    /**
     * Header model; generateData calls it without a null check, and its bill number keys the
     * header row in existData.checkingbill.
     */
    private CheckingBillHeaderModel checkingBillHeaderModel;
    /**
     * Detail rows; null or empty is allowed and simply skips the per-detail steps.
     */
    private List<AbstractCheckingBillDetailModel> checkingBillDetailModels;
    /**
     * Set by addExistDataFilter and null until then, so generateData and autoBalanceAccount depend
     * on that call having happened.
     */
    private CheckingBillExistDataModel existData;

    /**
     * Property paths compared between a checking row and its order: order number, total amount,
     * server and operation type, each given as a one-element path.
     */
    private static final String[][] compareProps = new String[][]{{"ordernum"}
            , {"totalamount"}
            , {"server"}
            , {"operationtype"}
    };

    /**
     * Shared by all instances; autoBalanceAccount treats any non-zero compare result as a
     * mismatch.
     */
    private static final TripVerifyComparator verifyComparator = new TripVerifyComparator(compareProps);

    public CheckingBillHeaderModel getCheckingBillHeaderModel() {
        return checkingBillHeaderModel;
    }

    public void setCheckingBillHeaderModel(CheckingBillHeaderModel checkingBillHeaderModel) {
        this.checkingBillHeaderModel = checkingBillHeaderModel;
    }

    public List<AbstractCheckingBillDetailModel> getCheckingBillDetailModels() {
        return checkingBillDetailModels;
    }

    public void setCheckingBillDetailModels(List<AbstractCheckingBillDetailModel> checkingBillDetailModels) {
        this.checkingBillDetailModels = checkingBillDetailModels;
    }

    /**
     * Header values are filled from the details before the header registers its filters, so the
     * header already has operation type, form id and settlement entity. The argument must be a
     * CheckingBillExistDataModel or the cast fails, and the same object goes to the header and
     * every detail so they all fill one shared lookup.
     */
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        setHeaderValue();
        this.existData = (CheckingBillExistDataModel) existData;
        checkingBillHeaderModel.addExistDataFilter(existData);
        if (CollectionUtils.isNotEmpty(checkingBillDetailModels)) {
            for (AbstractCheckingBillDetailModel model : checkingBillDetailModels) {
                model.addExistDataFilter(existData);
            }
        }
    }

    private void setHeaderValue() {
        if (checkingBillHeaderModel != null && checkingBillDetailModels != null && checkingBillDetailModels.size() > 0) {
            AbstractCheckingBillDetailModel  model = this.checkingBillDetailModels.get(0);
            this.checkingBillHeaderModel.setOperationType(model.getOperationType());
            KDTripEntity entity = model.getClass().getAnnotation(KDTripEntity.class);
            this.checkingBillHeaderModel.setFormId(entity.name());
            this.checkingBillHeaderModel.setSettlemain(model.getSettlemain());
        }
    }

    /**
     * The header is generated before the details because each detail copies the header's bill
     * number.
     */
    @Override
    public void generateData() throws TripException {
        this.checkingBillHeaderModel.generateData();
        if (CollectionUtils.isNotEmpty(checkingBillDetailModels)) {
            for (AbstractCheckingBillDetailModel model : checkingBillDetailModels) {
                model.setCheckingbillnum(checkingBillHeaderModel.getBillNo());
                model.generateData();
            }
        }

        // The settlement override runs only when details exist and the detail lookup holds at
        // least one row; the server of that first row decides the case.
        if (checkingBillDetailModels != null && checkingBillDetailModels.size() > 0 && checkingBillHeaderModel != null
                && null != existData.getCheckingbillDetailMapping()
                && existData.getCheckingbillDetailMapping().values().stream().findFirst().isPresent()) {
            DynamicObject checking = this.existData.getCheckingbillDetailMapping().values().stream().findFirst().get();
            // Falls back to 1 when the setting is absent.
            int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
            // 携程非默认对账方式或滴滴时，对账单表头结算主体取明细的结算主体
            if (paramValue != 1 && Supplier.XIECHENG.name().equalsIgnoreCase(checking.getString("server"))
                    || Supplier.DIDI.name().equalsIgnoreCase(checking.getString("server"))) {
                DynamicObject dynamicObject = this.existData.checkingbill.get(checkingBillHeaderModel.getBillNo());
                if (dynamicObject != null) {
                    // The detail's settlemain may arrive as a Long, a base-data object or a
                    // string; each branch turns it into an id and writes it to both settlemain and
                    // settlemain_id on the header row.
                    if(checking.get("settlemain") instanceof Long){
                        dynamicObject.set("settlemain",checking.getLong("settlemain"));
                        dynamicObject.set("settlemain_id",checking.getLong("settlemain"));
                    }
                    if(checking.get("settlemain") instanceof DynamicObject){
                        DynamicObject settlemain = checking.getDynamicObject("settlemain");
                        Long id = ErCommonUtils.getPk(settlemain);
                        dynamicObject.set("settlemain", id);
                        dynamicObject.set("settlemain_id", id);
                    }
                    if (checking.get("settlemain") instanceof String) {
                        String settlemain = checking.getString("settlemain");
                        // An empty string becomes id 0; a non-numeric string makes parseLong throw
                        // NumberFormatException.
                        Long id = StringUtils.isEmpty(settlemain)?0L:Long.parseLong(settlemain);
                        dynamicObject.set("settlemain", id);
                        dynamicObject.set("settlemain_id", id);
                    }
                }
            }
        }

        // Runs last so it sees the header row and detail rows produced above.
        autoBalanceAccount();
    }

    /**
     * 自动对账：
     * 供应商对账单明细按订单号与订单比较，比对一致则该行对账结果为1：一致；否则为2：不一致
     * 只有全部对账一致，对账单对账结果才为1：一致；否则对账单结果为2：不一致
     */
    private void autoBalanceAccount() {

        // Both maps are keyed by order number, the same key used for checkingbillDetailMapping and
        // orderDetailMapping below.
        Map<String, DynamicObject> allCheckingbills = existData.allCheckingBillDynamicMapping;

        Map<String, DynamicObject> allOrders = existData.allOrderBillMapping;

        // Serves as a mismatch marker because a lambda cannot assign a local boolean; any entry
        // means at least one row failed.
        Set<String> flag = new HashSet<String>();

        logger.info("autoBalanceAccount start");

        logger.info(String.format("allCheckingbills.size:%s;allOrders.size:%s",allCheckingbills.size(),allOrders.size()));

        // 成本承担方向是否取订单的成本承担
        AtomicBoolean isReverseCost = new AtomicBoolean(true);

        // Service settings are read only for the header's server; if any returned record has
        // setcostorg "1", the default of taking the cost bearer from the order is switched off.
        Set<String> serverSet = new HashSet<>();
        serverSet.add(this.checkingBillHeaderModel.getServer());
        Map<Object, DynamicObject> setCostMap = TripCommonUtil.getTripServiceInfoDOMap(serverSet);

        setCostMap.forEach((id, dynamicObject) -> {
            String param = dynamicObject.getString("setcostorg");
            if (param != null && StringUtils.isNotBlank(param) && "1".equalsIgnoreCase(param)) {  //1单位
                isReverseCost.set(false);  // 成本承担方向为对账单单位
            }
        });

        // Each entry is one order number; per-row results are written in place on the loaded
        // objects, and only the flag set feeds the header result.
        allCheckingbills.forEach((orderNum, allCheckingbill) -> {

            //对账单明细
            DynamicObject checkingDetail = existData.checkingbillDetailMapping.get(orderNum);
            // Details whose billstatus is "C" are skipped entirely and do not count toward the
            // header result; the remaining rows get isbalance "2" when it is missing or empty.
            if (checkingDetail != null && !"C".equalsIgnoreCase(checkingDetail.getString("billstatus"))) {
                if (null == checkingDetail.get("isbalance") || "".equals(checkingDetail.getString("isbalance"))) {
                    checkingDetail.set("isbalance", "2");   //默认为不一致
                }
                if (null == allCheckingbill.get("isbalance") || "".equals(allCheckingbill.getString("isbalance"))) {
                    allCheckingbill.set("isbalance", "2");   //默认为不一致
                }

                //既有先保存的cs侧的单据、又有后取出的对账单据
                DynamicObject orderDetail = existData.orderDetailMapping.get(orderNum);
                DynamicObject allOrder = allOrders.get(orderNum);
                // The comparison needs both the stored order detail and the order summary; if
                // either is missing, the row is marked inconsistent.
                if (allOrder != null && orderDetail != null) {
                    checkingDetail.set("allorderbase_id", allOrder.getPkValue());
                    allCheckingbill.set("allorderbase_id", allOrder.getPkValue());

                    DynamicObjectType dynamicObjectType = checkingDetail.getDynamicObjectType();
                    String formID = dynamicObjectType.getName();
                    // For these four detail forms, a row whose producttype and servicefeepaytype
                    // are both "2" returns from the lambda. It keeps its isbalance at "2" and its
                    // order link, but adds nothing to the flag, so it cannot make the header
                    // inconsistent.
                    if ("er_vehiclecheckingbill".equalsIgnoreCase(formID)
                            || "er_hotelcheckingbill".equalsIgnoreCase(formID)
                            || "er_traincheckingbill".equalsIgnoreCase(formID)
                            || "er_planecheckingbill".equalsIgnoreCase(formID)) {
                        if ("2".equalsIgnoreCase(checkingDetail.getString("producttype")) && "2".equalsIgnoreCase(checkingDetail.getString("servicefeepaytype"))) { //不需要处理对账
                            return;
                        }
                    }

                    // Spaces are removed from the order's server before comparing, e.g. "DI DI"
                    // becomes "DIDI"; null stays null.
                    allOrder.set("server", allOrder.getString("server") == null ? null : allOrder.getString("server").replace(" ", ""));

                    if (verifyComparator.compare(allCheckingbill, allOrder) != 0) {
                        //对账单明细
                        checkingDetail.set("isreconciliation", Boolean.FALSE);
                        checkingDetail.set("isbalance", "2"); //不一致
                        allCheckingbill.set("isreconciliation", Boolean.FALSE);
                        allCheckingbill.set("isbalance", "2"); //不一致
                        //主单行数据
                        orderDetail.set("isreconciliation", Boolean.FALSE);
                        allOrder.set("isreconciliation", Boolean.FALSE);

                        flag.add("0");
                    } else {  // 一致
                        //对账单明细
                        checkingDetail.set("isreconciliation", Boolean.TRUE);
                        checkingDetail.set("isbalance", "1"); //一致
                        // 按配置决定成本承担信息的回写方向
                        int orgwritebackorder = TripSyncConfigUtil.getIntValue("trip_org_writeback_order", 1);
                        if(orgwritebackorder == 0){
                            isReverseCost.set(false);
                        }
                        if(orgwritebackorder == 1 || orgwritebackorder == 2){
                            isReverseCost.set(true);
                        }
                        // When on, the order's cost company and department overwrite the detail's
                        // settlement fields. Otherwise, unless the setting is 0, the detail's
                        // non-null settlement values are written back to both order objects; with
                        // 0 neither side changes.
                        if (isReverseCost.get()) {
                            checkingDetail.set("settlemain", allOrder.get("expcommitcomnum"));
                            checkingDetail.set("settledept", allOrder.get("expcommitdepnum"));
                        }
                        else if (orgwritebackorder != 0) {
                            if(checkingDetail.get("settlemain") != null ){
                                orderDetail.set("expcommitcomnum", checkingDetail.get("settlemain"));
                                allOrder.set("expcommitcomnum", checkingDetail.get("settlemain"));
                            }
                            if(checkingDetail.get("settledept") != null ){
                                orderDetail.set("expcommitdepnum", checkingDetail.get("settledept"));
                                allOrder.set("expcommitdepnum", checkingDetail.get("settledept"));
                            }
                        }
                        allCheckingbill.set("isreconciliation", Boolean.TRUE);
                        allCheckingbill.set("isbalance", "1"); //一致
                        //主单行数据
                        allOrder.set("isreconciliation", Boolean.TRUE);
                        orderDetail.set("isreconciliation", Boolean.TRUE);
                    }
                } else {
                    //对账单明细
                    checkingDetail.set("isreconciliation", Boolean.FALSE);
                    checkingDetail.set("isbalance", "2"); //不一致
                    allCheckingbill.set("isreconciliation", Boolean.FALSE);
                    allCheckingbill.set("isbalance", "2"); //不一致

                    flag.add("0"); //只要找不到先保存的cs订单数据，对账单数据就是不一致
                }
            }
        });

        // Example: three detail rows where one has no stored order give flag {"0"} and header
        // result "2"; if every row matched or was skipped, the result is "1". The header row must
        // exist under the header bill number.
        if (flag.size() > 0) {
            existData.checkingbill.get(checkingBillHeaderModel.getBillNo()).set("result", "2");  //对账单结果：2.不一致
        } else {
            existData.checkingbill.get(checkingBillHeaderModel.getBillNo()).set("result", "1");  //对账单结果：1.一致
        }
        logger.info("autoBalanceAccount end");
    }

    /**
     * Header and detail failures are all collected, with messages appended header first and then
     * in detail order; the result stays successful only if none failed.
     */
    @Override
    public Validate validate() {
        Validate result = new Validate();
        Validate headVaildate = null;
        if (this.checkingBillHeaderModel != null) {
            headVaildate = this.checkingBillHeaderModel.validate();
            if (!headVaildate.result.success) {
                result.result.success = false;
                result.result.message.append(headVaildate.result.message);
            }
            if (this.checkingBillDetailModels != null) {
                for (AbstractCheckingBillDetailModel model : this.checkingBillDetailModels) {
                    Validate detail = model.validate();
                    if (!detail.result.success) {
                        result.result.success = false;
                        result.result.message.append(detail.result.message);
                    }
                }
            }
        } else {
            result.result.success = false;
            // Without a header, the details are not validated at all and only this message is
            // returned.
            result.result.message.append(ResManager.loadKDString("对账单头不存在，请确认 |", "CheckingBillModel_0", "fi-er-business", new Object[0]));
        }
        return result;
    }
}
