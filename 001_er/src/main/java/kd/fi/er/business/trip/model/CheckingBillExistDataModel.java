/*
 * Loads and saves the records a settlement (reconciliation) run touches for one server. Callers
 * first fill the public filter collections: billNums, checingBillFilter keyed by detail entity,
 * allChecingBillFilter and checkingbillType. query() then reads settlement headers, settlement
 * lines, all-checking-bill rows, all-order rows and per-type order detail rows into maps keyed by
 * bill or order number. It also pre-generates IDs for settlement lines and loads invoice settings.
 * save() writes the objects held in these maps back inside one new transaction.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.trip.exception.TripException;

public class CheckingBillExistDataModel extends ExistDataModel {
    private static final Log logger = LogFactory.getLog(CheckingBillExistDataModel.class);
    //<单号, 单据行>
    public final Map<String, DynamicObject> checkingbillDetailMapping = new HashMap<>(); // <orderNum, 结算单行>
    public final Map<String, DynamicObject> allCheckingBillDynamicMapping = new HashMap<>();
    public final Map<String, DynamicObject> allOrderBillMapping = new HashMap<>();
    public final Map<String, DynamicObject> orderDetailMapping = new HashMap<>();
    public final Map<String, DynamicObject> checkingbill = new HashMap<>(); // <billnum, 结算单单头>
    public final Set<String> allChecingBillFilter = new HashSet<>(); // 订单号
    public final Map<String, Set<String>> checingBillFilter = new HashMap<>(); // <结算单明细实体, 订单号集合>
    public final Set<String> billNums = new HashSet<>(); // 结算单号
    public final Set<String> checkingbillType = new HashSet<>(); // 结算单明细实体
    /**
     * Holds the IDs generated in query() for each detail entity; idIndexMap starts each entity at
     * index 0.
     */
    public final Map<String, long[]> idsMap = new HashMap<>(); // <明细实体, 预生成的id>
    public final Map<String, Integer> idIndexMap = new HashMap<>(); // <明细实体, 已使用的id下标>
    private List<Map<String, String>> invoiceSetting = null; // 发票设置

    public List<Map<String, String>> getInvoiceSetting() {
        return invoiceSetting;
    }

    public Map<String, DynamicObject> getCheckingbillDetailMapping() {
        return checkingbillDetailMapping;
    } // 结算单行

    @Override

    public void query() { //组装对账数据
        super.query();
        IErDao checkingbillDao = ErDaoFactory.getInstance("er_checkingbill");
        // Reads the headers for the requested bill numbers on the current server only.
        DynamicObject[] checkings = checkingbillDao.query(new QFilter("billnum", "in", billNums).and(new QFilter("server", "=", getServer())));

        for (DynamicObject checking : checkings) {
            checkingbill.put(checking.getString("billnum"), checking); // 单头
        }

        // Runs one query per detail entity, using that entity's own set of order numbers.
        checingBillFilter.forEach((key, value) -> { // 按明细实体查询结算单行
            IErDao checkingDao = ErDaoFactory.getInstance(key);
            DynamicObject[] checkingBillDynamics = checkingDao.query(new QFilter("ordernum", "in", value).and(new QFilter("server", "=", getServer())));
            for (DynamicObject checkingBillDynamic : checkingBillDynamics) {
                checkingbillDetailMapping.put(checkingBillDynamic.getString("orderNum"), checkingBillDynamic); // 单行
            }
        });

        Collection<DynamicObject> values = checkingbillDetailMapping.values();
        // Counts the order numbers requested across all detail entities, duplicates across
        // entities included.
        long count = checingBillFilter.entrySet().stream().flatMap(v -> v.getValue().stream()).count();
        // IDs are generated unless every requested order already has a line. For example, with 3
        // numbers requested and 3 lines found, nothing is generated; with 2 lines found, or with
        // none, each type gets IDs for its full set size.
        if (!(values.size() > 0 && values.size() == count)) {
            //如果数据库已经存在明细，就不需要再次生成ID了
            checkingbillType.forEach(type -> {
                // Null or empty entity names are skipped and get no IDs.
                if (null == type || type.isEmpty()) {
                    return;
                }
                String entityName = EntityMetadataCache.getDataEntityType(type).getAlias();
                // Each name in checkingbillType must also be a key in checingBillFilter, or
                // get(type) returns null and size() throws.
                long[] ids = DBServiceHelper.genLongIds(entityName, checingBillFilter.get(type).size());
                idsMap.put(type, ids);
                idIndexMap.put(type, 0);
            });
        }

        IErDao allCheckingBillDao = ErDaoFactory.getInstance("er_allcheckingbill");
        DynamicObject[] allCheckingBillDynamics = allCheckingBillDao.query(new QFilter("orderNum", "in", allChecingBillFilter).and(new QFilter("server", "=", getServer())));
        for (DynamicObject allCheckingBill : allCheckingBillDynamics) {
            allCheckingBillDynamicMapping.put(allCheckingBill.getString("orderNum"), allCheckingBill);
        }

        // This one filter, by order number and server, is reused for the all-order query and for
        // every detail query below.
        QFilter orderFilter = new QFilter("orderNum", "in", allChecingBillFilter).and(new QFilter("server", "=", getServer()));
        IErDao allOrderDao = ErDaoFactory.getInstance("er_allorderbill"); // 机酒数据
        DynamicObject[] allOrderBillDynamics = allOrderDao.query("ordernum, totalamount, server, expcommitcomnum, expcommitdepnum, operationtype,orderformid,isreconciliation", orderFilter);

        if (allOrderBillDynamics != null) {
            for (DynamicObject allOrder : allOrderBillDynamics) {
                allOrderBillMapping.put(allOrder.getString("orderNum"), allOrder);
            }
        }

        if (allOrderBillDynamics != null && allOrderBillDynamics.length > 0) {
            // Groups orders by orderformid, whose value names the detail entity to query. Each
            // group's query still uses the full orderFilter, not just that group's numbers.
            Arrays.stream(allOrderBillDynamics).collect(Collectors.groupingBy(dynamic -> dynamic.get("orderformid")))
                    .forEach((key, dynamicObjects) -> {
                        IErDao orderDetailDao = ErDaoFactory.getInstance(key.toString()); //单行信息  根据单据类型查询，比如机票、酒店、用车、火车
                        String selectProperties = "id, server, orderNum, expcommitcomnum, expcommitdepnum, isreconciliation, reimbursestatus,downloadlink,kddownloadlink";
                        // Plane and train details each need one extra field on top of the common
                        // list.
                        if ("er_planebill".equalsIgnoreCase(String.valueOf(key))) {
                            selectProperties += ",ticketstatus"; //ticketstatus: 机票出票状态
                        }
                        if ("er_trainbill".equalsIgnoreCase(String.valueOf(key))) {
                            selectProperties += ",trainticketnum"; //trainticketnum：火车票号

                        }
                        DynamicObject[] orderDetailBillDynamics = orderDetailDao.query(selectProperties, orderFilter);
                        for (DynamicObject orderDetail : orderDetailBillDynamics) {
                            orderDetailMapping.put(orderDetail.getString("orderNum"), orderDetail);
                        }
                    });


        }
        logger.info("结算单订单详情map:" + orderDetailMapping.size());
        // Loads the invoice settings for this server, with null as the second argument.
        invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(getServer(), null);

    }

    @Override
    public void save() throws TripException { // 在新事务中保存结算单头、明细及订单数据
        try {
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // With no headers, nothing is saved. The TripException thrown here is caught
                    // below, the transaction is rolled back and the error is rethrown wrapped.
                    if (checkingbill == null || checkingbill.size() <= 0) {
                        throw new TripException(ResManager.loadKDString("数据组装错误，没有对账单头信息，请核对", "CheckingBillExistDataModel_0", "fi-er-business", new Object[0]));
                    }
                    SaveServiceHelper.save(checkingbill.values().toArray(new DynamicObject[checkingbill.size()])); //  保存单头
                    if (checkingbillDetailMapping.size() > 0) {
                        // Lines are grouped by entity type, so each type gets its own save call.
                        checkingbillDetailMapping.values().stream().collect(Collectors.groupingBy(DynamicObject::getDynamicObjectType))
                                .forEach((key, values) -> { //保存子表
                                    if (values != null && values.size() > 0) {
                                        SaveServiceHelper.save(values.toArray(new DynamicObject[values.size()]));
                                    }
                                });
                    }

                    if (allCheckingBillDynamicMapping.size() > 0) {
                        SaveServiceHelper.save(allCheckingBillDynamicMapping.values().toArray(new DynamicObject[allCheckingBillDynamicMapping.size()]));
                    }
                    if (allOrderBillMapping.size() > 0) {
                        SaveServiceHelper.save(allOrderBillMapping.values().toArray(new DynamicObject[allOrderBillMapping.size()]));
                    }

                    if (orderDetailMapping.size() > 0) {
                        orderDetailMapping.values().stream().collect(Collectors.groupingBy(DynamicObject::getDynamicObjectType))
                                .forEach((key, values) -> {
                                    if (values != null && values.size() > 0) {
                                        SaveServiceHelper.save(values.toArray(new DynamicObject[values.size()]));
                                    }
                                });
                    }
                } catch (Exception e) {
                    // Marks the new transaction for rollback, so no part of the batch is committed
                    // when any save fails.
                    txHandle.markRollback();
                    throw new KDException(e, new ErrorCode("-1", e.getMessage()));
                }
            }
        } catch (Exception e) {
            // Wraps every failure again, so callers receive a KDException (wrapping another
            // KDException when the inner block failed) rather than the declared TripException.
            throw new KDException(e, new ErrorCode("-1", e.getMessage()));
        }
    }
}
