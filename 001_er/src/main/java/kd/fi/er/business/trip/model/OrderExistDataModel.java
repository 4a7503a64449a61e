/*
 * Looks up which travel orders already exist for the current server and then saves them together.
 * Callers fill allOrderFilter and orderFilter with order numbers and call query(), which loads
 * existing combined orders, per-type orders and plane ticket change-detail rows into the maps
 * below. save() then writes the combined orders first, reloads them, and links each per-type order
 * to its combined order through allorderbase_id, all in one new transaction. After that it
 * refreshes related order entries and sends change and confirmation messages; the maps are the
 * state shared between the two calls.
 */
package kd.fi.er.business.trip.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimUpdateOrderEntrysUtil;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class OrderExistDataModel extends ExistDataModel {

    private static final Log logger = LogFactory.getLog(OrderExistDataModel.class);

    /**
     * Combined orders keyed by ordernum; the getter returns this same map, so entries callers add
     * are saved by save() too.
     */
    private Map<String, DynamicObject> allOrderMapping = new HashMap<>();//合并订单数据
    private Map<String, Map<String, DynamicObject>> orderMapping = new HashMap<>();//各类订单数据，key为单据标识
    /**
     * Numbers of combined orders found by query(); sendMessageToReimburser checks per-type order
     * keys against it to tell new orders from existing ones.
     */
    private Set<String> existAllOrderKey = new HashSet<>();//合并订单已存的数据key值
    private Set<String> allOrderFilter = new HashSet<>();//待查询的合并订单key值
    /**
     * Bill form id mapped to the order numbers to look up; each key is also the form passed to
     * ErDaoFactory in query().
     */
    private Map<String, Set<String>> orderFilter = new HashMap<>();//待查询的各类订单key值，key为单据标识
    /**
     * Detail rows keyed by orderNum; when several rows share an orderNum, the last one returned
     * replaces the others.
     */
    private Map<String, DynamicObject> checkingOrderMapping = new HashMap<>();

    public Map<String, DynamicObject> getAllOrderMapping() {
        return allOrderMapping;
    }

    public Map<String, Map<String, DynamicObject>> getOrderMapping() {
        return orderMapping;
    }

    public Set<String> getExistAllOrderKey() {
        return existAllOrderKey;
    }

    public Set<String> getAllOrderFilter() {
        return allOrderFilter;
    }

    public Map<String, Set<String>> getOrderFilter() {
        return orderFilter;
    }

    public Map<String, DynamicObject> getCheckingOrderMapping() {
        return checkingOrderMapping;
    }

    @Override
    public void query() {
        super.query();
        //查询合并订单是否已存在
        IErDao allOrderdao = ErDaoFactory.getInstance("er_allorderbill");
        // Rows are matched on ordernum within the current server only.
        DynamicObject[] allOrders = allOrderdao.query(new QFilter("ordernum", "in", allOrderFilter).and(new QFilter("server", "=", getServer())));
        for (DynamicObject allOrder : allOrders) {
            allOrderMapping.put(allOrder.getString("ordernum"), allOrder);
            existAllOrderKey.add(allOrder.getString("ordernum"));
        }
        //查询各类订单是否已存在
        orderFilter.forEach((k, v) -> {
            IErDao orderdao = ErDaoFactory.getInstance(k);
            DynamicObject[] orders = orderdao.query(new QFilter("ordernum", "in", v).and(new QFilter("server", "=", getServer())));
            for (DynamicObject order : orders) {
                // Inner maps are created on the first row, so a bill form whose lookup returns
                // nothing gets no entry in orderMapping.
                Map<String, DynamicObject> typeOrders = orderMapping.get(k);
                if (typeOrders == null) {
                    typeOrders = new HashMap<>();
                    orderMapping.put(k, typeOrders);
                }
                typeOrders.put(order.getString("ordernum"), order);
            }
        });
        // 非中兴数据源
        if (!Supplier.ZHONGXING.name().equalsIgnoreCase(getServer())) {
            //查询机票退改签明细
            QFilter checkingFilter = new QFilter("orderNum", "in", allOrderFilter).and(new QFilter("server", "=", getServer())).and(new QFilter("operationtype", "=", "2"));
            IErDao checkingDetailDao = ErDaoFactory.getInstance("er_planecheckingbill");
            DynamicObject[] checkingDetailBillDynamics = checkingDetailDao.query("id, orderNum, ticketstatus,itinerarynum,itinerarydate,downloadlink,kddownloadlink", checkingFilter);
            for (DynamicObject checkingDetail : checkingDetailBillDynamics) {
                String orderNum = checkingDetail.getString("orderNum");
                checkingOrderMapping.put(orderNum, checkingDetail);
                logger.info("商旅集成,OrderExistDataModel query checkingOrderMapping:" + orderNum + "_" + checkingDetail.getPkValue());
            }
        }
    }

    @Override
    public void save() throws TripException {
        //先保存合并订单
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (allOrderMapping != null && allOrderMapping.size() > 0) {
                    SaveServiceHelper.save(allOrderMapping.values().toArray(new DynamicObject[allOrderMapping.size()]));
                }
                //再查询一次合并订单
                IErDao allOrderdao = ErDaoFactory.getInstance("er_allorderbill");
                if (allOrderMapping != null) {
                    DynamicObject[] allOrders = allOrderdao.query(new QFilter("ordernum", "in", allOrderMapping.keySet()).and(new QFilter("server", "=", getServer())));
                    for (DynamicObject allOrder : allOrders) {
                        allOrderMapping.put(allOrder.getString("ordernum"), allOrder);
                    }
                }
                //关联合并订单，再保存这个订单
                orderMapping.values().forEach(v -> {
                    if (v != null) {
                        Collection<DynamicObject> values = v.values();
                        if (values.size() > 0) {
                            for (DynamicObject value : values) {
                                // Links by order number: a per-type order with ordernum X takes
                                // the pk of the allOrderMapping entry for X.
                                value.set("allorderbase_id", ErCommonUtils.getPk(allOrderMapping.get(value.get("ordernum"))));
                            }
                            SaveServiceHelper.save(values.toArray(new DynamicObject[values.size()]));
                        }
                    }
                });
                //保存机票退改签明细
                if (checkingOrderMapping != null && checkingOrderMapping.size() > 0) {
                    SaveServiceHelper.save(checkingOrderMapping.values().toArray(new DynamicObject[checkingOrderMapping.size()]));
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Entry updates and both message steps run only when the transaction block finished
        // without throwing.
        orderMapping.values().forEach(v -> {
            if (v != null) {
                Collection<DynamicObject> values = v.values();
                if (values.size() > 0) {
                    TripReimUpdateOrderEntrysUtil.updateOrderEntrys(values.toArray(new DynamicObject[values.size()]));
                }
            }
        });
        //发送消息
        sendMessageToReimburser();

        //发送 出票 代订 订单确认信息
        sendConfrimMessage();
    }

    /**
     * 根据消息配置的节点，发送通知
     */
    private void sendMessageToReimburser() {
        try {
            // Any exception in this method is logged and swallowed, so a messaging failure does
            // not fail save().
            if (orderMapping == null || orderMapping.size() < 1) {
                return;
            }
            String msgTime = (String) ErCommonUtils.getEMParameter(OrgUnitServiceHelper.getRootOrgId(), "tripmsgtype");
            // A missing tripmsgtype parameter counts as "none", which sends nothing.
            msgTime = msgTime == null ? "none" : msgTime;
            if (msgTime == null || "none".equals(msgTime)) {
                return;
            }
            for (Map.Entry<String, Map<String, DynamicObject>> orderMappingEntry : orderMapping.entrySet()) {
                Map<String, DynamicObject> orderBills = orderMappingEntry.getValue();
                logger.info("商旅集成,订单保存,发送消息的订单IDs:" + orderBills.keySet());
                for (Map.Entry<String, DynamicObject> orderBill : orderBills.entrySet()) {
                    // "update" sends only orders whose number was already in existAllOrderKey,
                    // "addnew" only those that were not, and any other value sends all; e.g. with
                    // "addnew" and existAllOrderKey {A1}, orders A1 and A2 send only A2.
                    if ("update".equals(msgTime) && !existAllOrderKey.contains(orderBill.getKey()) ||
                            "addnew".equals(msgTime) && existAllOrderKey.contains(orderBill.getKey())) {
                        continue;
                    }
                    DynamicObject billDym = orderBill.getValue();
                    ErMessageServiceHelper.sendMessageByBillDO("trip_order_change", orderMappingEntry.getKey(), new DynamicObject[]{billDym}, "sourceBookedId");
                }
            }
        } catch (Exception e) {
            logger.error("商旅集成,订单保存,发送消息失败:", e);
        }
    }

    //订单确认信息，机票、酒店、其他交通订单金额不为初始值时才需要确认
    private void sendConfrimMessage() {
        for (Map.Entry<String, Map<String, DynamicObject>> entry : orderMapping.entrySet()) {
            List<Object> ids = entry.getValue().values().stream().map(e -> e.getPkValue()).collect(Collectors.toList());
            String key = entry.getKey();
            //机票、酒店、其他交通单据过滤
            if ("er_planebill".equals(key) || "er_hotelbill".equals(key) || "er_vehiclebill".equals(key)) {
                // For plane, hotel and vehicle bills, orders whose totalamount is null or equal by
                // compareTo to ConvertUtil.getOrderAmountInit() are dropped, so a difference in
                // scale alone does not count.
                ids = entry.getValue().values().stream().filter(m -> m.getBigDecimal("totalamount") != null && ConvertUtil.getOrderAmountInit().compareTo(m.getBigDecimal("totalamount")) != 0).map(n -> n.getPkValue()).collect(Collectors.toList());
            }
            if (ids == null || ids.size() == 0) {
                continue;
            }
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entry.getKey()));
            // Only orders not yet confirmed and with noticetimes below 1 are sent; unlike
            // sendMessageToReimburser, exceptions here are not caught and reach the caller of
            // save().
            List<DynamicObject> list = Arrays.stream(dynamicObjects).filter(e -> !e.getBoolean("isconfirm") && e.getInt("noticetimes") < 1).collect(Collectors.toList());
            if (list.size() > 0) {
                ErMessageServiceHelper.sendTripOrderConfrimMessage(list.toArray(new DynamicObject[0]), entry.getKey(), true, true);
            } else {
                logger.info("没有需要发送消息的订单");
            }
        }
    }
}
