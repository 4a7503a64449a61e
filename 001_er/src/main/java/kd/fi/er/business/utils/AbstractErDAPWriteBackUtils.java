/*
 * Extends the base voucher write-back so that, after the base handling, expense bills from a fixed
 * list of forms get the booked date of their generated voucher. On create, submit or bill-number
 * adjustment, each voucher's bookeddate is read from gl_voucher and batch-written to the bill
 * table. For trip reimbursement bills, the same date is also pushed to the linked order table and
 * to the er_allorderbill record. On delete, the bills' booked dates and the linked orders' dates
 * are cleared. Bill-table statements go through getDBRoute, which a subclass can override, while
 * the order updates always use the er route.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 差旅费用单据写回
 *
 */
public abstract class AbstractErDAPWriteBackUtils extends AbstractDapWriteBackImpl {

    private static Log logger = LogFactory.getLog(AbstractErDAPWriteBackUtils.class);

    /**
     * Bill entity numbers whose write-back also maintains the booked date; any other entity stops
     * right after the base write-back.
     */
    private static final List<String> FORM_IDS = Collections.unmodifiableList(Lists.newArrayList(
            "er_tripreqbill",
            "er_repaymentbill",
            "er_dailyreimbursebill",
            "er_dailyloanbill",
            "er_tripreimbursebill",
            "er_publicreimbursebill",
            "er_expensesharebill",
            "er_prepaybill",
            "er_withholdingbill",
            "er_applypaybill",
            "er_costestimatebill",
            "er_costestimatebill",
            "er_tripreimbill_grid"));


    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // The base write-back runs first for every entity, so a bill outside FORM_IDS still gets
        // it before the early return.
        super.writeBack(operation, billEntityNumber, billToVch);
        if (!FORM_IDS.contains(billEntityNumber)) {
            logger.info("AbstractErDAPWriteBackUtils billEntityNumber:{}", JSON.toJSON(billEntityNumber));
            return;
        }
        // The entity alias is used as the table name in the raw update statements below.
        MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
        logger.info("AbstractErDAPWriteBackUtils operation:{}", JSON.toJSON(operation));
        // Create, Submit and AdjustBillno all write the booked date; any operation other than
        // these and Delete makes no booked-date change.
        if (VoucherOperation.Create == operation
                || VoucherOperation.Submit == operation
                || VoucherOperation.AdjustBillno == operation) {
            // params holds (bookeddate, fid) pairs in the order of the SQL placeholders, billmap
            // keeps each bill's date for the order step, and ids restricts the later query to
            // bills whose voucher was found.
            List<Object[]> params = new ArrayList<>(billToVch.size());
            Map<Long, Date> billmap = new HashMap<>(billToVch.size());
            List<Long> ids = new ArrayList<>(billToVch.size());
            for (Map.Entry<Long, Voucher> entry : billToVch.entrySet()) {
                Long billId = entry.getKey();
                Voucher voucher = entry.getValue();
                // 获取凭证Id, 根据凭证Id查询入账日期
                Long id = voucher.getId();
                // One query per voucher; if the voucher is not in gl_voucher, its bill is skipped,
                // keeps its old booked date, and is left out of ids and billmap.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("gl_voucher", "id,bookeddate", new QFilter[]{new QFilter("id", "=", id)});
                if (null == dynamicObject) {
                    logger.info("gl_voucher 查询不到:{}", id);
                    continue;
                }
                Object[] param = {dynamicObject.getDate("bookeddate"), billId};
                params.add(param);
                billmap.put(billId, dynamicObject.getDate("bookeddate"));
                ids.add(billId);
            }
            logger.info("AbstractErDAPWriteBackUtils params:{}", JSON.toJSON(params));
            logger.info("AbstractErDAPWriteBackUtils update", "update " + mt.getAlias() + " set Fbookeddate = ?  where fid =?");
            // Runs on getDBRoute, so a subclass whose bills live in another database must override
            // that route.
            DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set Fbookeddate = ?  where fid =?", params);

            // The grid form is handled like the trip reimbursement bill, and the rows of both are
            // read through the er_tripreimbursebill entity and its field paths.
            if (("er_tripreimbursebill".equals(billEntityNumber) || "er_tripreimbill_grid".equals(billEntityNumber))
                    && ids.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", ids);
                // Selecting nested entry fields flattens the result, so one bill can come back as
                // several rows, each with its own order number and form id.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_tripreimbursebill", "id,bookeddate," +
                        "tripentry.entryentity.ordernum,tripentry.entryentity.orderformid", new QFilter[]{qFilter});
                if (null == dynamicObjects || dynamicObjects.size() == 0) {
                    return;
                }
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
                    String formid = dynamicObject.getString("tripentry.entryentity.orderformid");
                    Long id = dynamicObject.getLong("id");
                    // A row is synced only when it has a non-blank order number, a single form id
                    // with no comma, and a bill dated in this call; a comma-separated form id is
                    // skipped rather than resolved as one entity.
                    if (null != ordernum && ordernum.trim().length() != 0
                            && null != formid && formid.indexOf(",") == -1 && null != billmap.get(id)) {
                        MainEntityType ordermt = EntityMetadataCache.getDataEntityType(formid);
                        // The date comes from the re-queried bill row; billmap serves only as the
                        // presence check above.
                        Object[] orderparam = {dynamicObject.getDate("bookeddate"), ordernum};
                        // params is replaced by a fresh one-row list for each order update.
                        params = new ArrayList<>(1);
                        params.add(orderparam);
                        DB.executeBatch(DBRoute.of("er"), "update " + ordermt.getAlias() + " set Fbookeddate = ?  where fordernum = ?", params);
                        // The aggregated order record is found by order number; when none exists,
                        // only the order-table update applies.
                        DynamicObject allorder = BusinessDataServiceHelper.loadSingle("er_allorderbill", "id", new QFilter[]{new QFilter("ordernum", "=", ordernum)});
                        if (null == allorder) {
                            continue;
                        }
                        // Reloaded by primary key to get a full object to save, since the first
                        // load selected only id.
                        DynamicObject saveallorder = BusinessDataServiceHelper.loadSingle(allorder.getPkValue(), "er_allorderbill");
                        if (saveallorder == null) {
                            continue;
                        }
                        saveallorder.set("bookeddate", dynamicObject.getDate("bookeddate"));
                        SaveServiceHelper.save(new DynamicObject[]{saveallorder});
                    }
                }
            }
        } else if (VoucherOperation.Delete == operation) {
            // Delete clears the booked date for every bill key in the map in one statement,
            // joining the ids into an IN list; the vouchers themselves are not read.
            logger.info("AbstractErDAPWriteBackUtils update", "update " + mt.getAlias() + " set Fbookeddate = null  where fid in (" + StringUtils.join(billToVch.keySet().toArray(), ',') + ")");
            DB.execute(getDBRoute(), "update " + mt.getAlias() + " set Fbookeddate = null  where fid in (" + StringUtils.join(billToVch.keySet().toArray(), ',') + ")", new Object[0]);
            List<Long> ids = new ArrayList<>(billToVch.keySet());
            // Like the create branch, the delete sync covers er_tripreimbursebill and
            // er_tripreimbill_grid.
            if (("er_tripreimbursebill".equals(billEntityNumber) || "er_tripreimbill_grid".equals(billEntityNumber))
                    && ids.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", ids);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_tripreimbursebill", "id,bookeddate," +
                        "tripentry.entryentity.ordernum,tripentry.entryentity.orderformid", new QFilter[]{qFilter});
                if (null == dynamicObjects || dynamicObjects.size() == 0) {
                    return;
                }
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
                    String formid = dynamicObject.getString("tripentry.entryentity.orderformid");
                    // Here only a single non-blank form id is required; the order number is not
                    // checked and no voucher date is needed.
                    if (null != formid && !formid.trim().isEmpty() && formid.indexOf(",") == -1) {
                        MainEntityType ordermt = EntityMetadataCache.getDataEntityType(formid);
                        Object[] orderparam = {ordernum};
                        List<Object[]> params = new ArrayList<>(billToVch.size());
                        params.add(orderparam);
                        DB.executeBatch(DBRoute.of("er"), "update " + ordermt.getAlias() + " set Fbookeddate = null  where fordernum = ?", params);
                        DynamicObject allorder = BusinessDataServiceHelper.loadSingle("er_allorderbill",
                                "id", new QFilter[]{new QFilter("ordernum", "=", ordernum)});
                        if (null == allorder) {
                            continue;
                        }
                        DynamicObject saveallorder = BusinessDataServiceHelper.loadSingle(allorder.getPkValue(), "er_allorderbill");
                        if (saveallorder == null) {
                            continue;
                        }
                        // Clears the aggregated order's bookeddate and saves it through the ORM,
                        // mirroring the create branch.
                        saveallorder.set("bookeddate", null);
                        SaveServiceHelper.save(new DynamicObject[]{saveallorder});
                    }
                }
            }
        }
    }

    /**
     * This hook and the two below name the voucher-status column fhasvoucher and its enabled
     * (true) and disabled (false) values.
     */
    protected String getVchStatusField() {
        return "fhasvoucher";
    }

    protected Object getVchEnableStatus() {
        return true;
    }

    protected Object getVchDisableStatus() {
        return false;
    }

    /**
     * Also used for the bill-table updates in writeBack; the linked order updates stay on the er
     * route whatever this returns.
     */
    protected DBRoute getDBRoute() {
        //数据库路由，实际使用哪种，需要跟单据所在的数据库保持一致，否则，获取不到数据
        return DBRoute.of("er");
    }

    /**
     * Subclasses supply the per-field handling for delete and create, receiving the field map, the
     * bill and its id.
     */
    protected abstract void handleDeleteField(Map<String, Object> fieldMap, DynamicObject bill, long billId);

    protected abstract void handleCreateField(Map<String, Object> fieldMap, DynamicObject bill, long billId);
}
