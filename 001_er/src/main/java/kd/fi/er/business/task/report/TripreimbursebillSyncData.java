/*
 * Syncs travel reimbursement bills into the shared detail entity, one target row per travel
 * expense line inside each trip. It supplies the bill type, the query that selects head, trip and
 * expense line fields, and a field map that copies each alias unchanged; the base class does the
 * slicing, paging, deleting and saving. Its post processor replaces the default applier-based
 * reimburser with the trip's travelers and fills cost company, expense item and standard project
 * from line, trip or header values.
 */
package kd.fi.er.business.task.report;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * <p>差旅报销单的数据同步逻辑.</p>
 */
public class TripreimbursebillSyncData extends AbstrackSyncData {

    /**
     * The aliases here are the row keys used by getFieldMap and dataConvertPostProcessor: billid
     * is the head id that deletes use, id is the expense line id, and happendate is selected as
     * null.
     */
    private static final String TRIP_REIMBURSE_SQL = "id as billid, creator, modifier, createtime, modifytime, auditdate,"+
        "'er_tripreimbursebill' as billtype,billno, company, org, bizdate, applier, billstatus, currency, costdept, costcompany,"+
        " tripentry.entrycostdept as entrycostdept, tripentry.entrycostcompany as entrycostcompany,"+
        "tripentry.entryentity.id as id, tripentry.entryentity.travelcostcompany as travelcostcompany,"+
        " tripentry.entryentity.travelcostdept as travelcostdept, headexpenseitem, headproject, tripentry.entryentity.entrycurrency as oricurrency,"+
        " tripentry.entryentity.expenseitem as travelitem, tripentry.tripexpenseitem as cardexpenseitem,"+
        " tripentry.std_project as stdproject, tripentry.entryentity.orientryamount as orientryamount,"+
        " tripentry.entryentity.entryamount as entryamount, tripentry.entryentity.orientryappamount as orientryappamount,"+
        " tripentry.entryentity.entryappamount as entryappamount,"+
        " tripentry.entryentity, tripentry, null as happendate, encashamount, tripentry.entryentity.price as price,"+
        " tripentry.entryentity.curprice as curprice, tripentry.entryentity.deductibletax as deductibletax, tripentry.entryentity.travelexpenseitem as expenseitem,"+
            "description";

    /**
     * 获取单据的类型
     *
     * @return
     */
    @Override
    protected String getBillType() {
        return "er_tripreimbursebill";
    }
    /**
     * 具体获数据的sql
     *
     * @return
     */
    @Override
    protected String getSql() {
        return TRIP_REIMBURSE_SQL;
    }

    /**
     * 数据之后转换保存
     * 报销人取行程明细上的出行人，没有时取行程上的出行人
     *
     * @param row
     * @param dynamicObject
     */
    @Override
    protected void dataConvertPostProcessor(Row row, DynamicObject dynamicObject) {
        DynamicObjectCollection collection = null;
        // Travelers are looked up with a separate query for each row: first those on the expense
        // line, then, if that finds none, those on the trip.
        if (row.get("tripentry.entryentity") != null) {
            collection = QueryServiceHelper.query(getBillType() + ".tripentry.entryentity.trip2travelers", "pkid,id,fbasedataid", new QFilter[]{
                new QFilter("id", "=", row.get("tripentry.entryentity"))
            });
            if (collection == null || collection.size() == 0) {
                if (row.get("tripentry") != null) {
                    collection = QueryServiceHelper.query(getBillType() + ".tripentry.travelers", "id,pkid,fbasedataid", new QFilter[]{
                        new QFilter("id", "=", row.get("tripentry"))
                    });
                }
                if (collection != null) {
                    if (collection.size() == 0) ;
                }
            }
        }
        // Every traveler found becomes one reimburser; the base version is not called, so the
        // applier is not added here.
        if (collection != null) {
            for (DynamicObject d : collection) {
                DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("reimbursers");
                DynamicObject item = dynamicObjects.addNew();
                item.set("fbasedataid_id", ErCommonUtils.getPk(d.get("fbasedataid")));
            }
        }

        // Runs after saveData's choice between entry and header, so a non-zero cost company on the
        // expense line overrides both.
        if (row.get("travelcostcompany") != null && ErCommonUtils.getPk(row.get("travelcostcompany")).longValue() != 0) {
            dynamicObject.set("costcompany", ErCommonUtils.getPk(row.get("travelcostcompany")));
            dynamicObject.set("costdept", ErCommonUtils.getPk(row.get("travelcostdept")));
        }
        // The expense item falls back in order: line value, then the trip card item, then the
        // header item. Example: a line item with primary key 0 and a non-zero card item gives the
        // card item.
        if (row.get("expenseitem") == null || ErCommonUtils.getPk(row.get("expenseitem")).longValue() == 0) {
            if (row.get("cardexpenseitem") != null && ErCommonUtils.getPk(row.get("cardexpenseitem")).longValue() != 0) {
                dynamicObject.set("expenseitem", ErCommonUtils.getPk(row.get("cardexpenseitem")));
            } else {
                dynamicObject.set("expenseitem", ErCommonUtils.getPk(row.get("headexpenseitem")));
            }
        }
        // The trip's standard project is kept when non-zero; otherwise the header project is used.
        if (row.get("stdproject") == null || ErCommonUtils.getPk(row.get("stdproject")).longValue() == 0) {
            dynamicObject.set("stdproject", ErCommonUtils.getPk(row.get("headproject")));
        }
    }

    /**
     * 获取数据同步的时候通用的filter
     *
     * @return
     */
    @Override
    protected QFilter getQfilter() {
        // Only rows that have a travel expense line are synced, which matches the one-row-per-line
        // query.
        return QFilter.isNotNull("tripentry.entryentity.id");
    }

    /**
     * 删除不存的数据
     */
    @Override
    protected void deleteNotExist() {

    }

    /**
     * 获取单据数据的字段映射
     *
     * @return
     */
    @Override
    protected Map<String, String> getFieldMap() {
        // Each listed alias is copied under the same property name; costcompany and costdept are
        // absent because saveData and dataConvertPostProcessor set them.
        Map<String, String> map = new HashMap<>(32);
        List<String> list = Arrays.asList("billid", "creator", "modifier", "createtime", "modifytime",
            "auditdate", "id", "billno", "billstatus", "org", "billtype", "company", "bizdate", "applier",
            "expenseitem", "travelitem", "stdproject", "orientryamount", "entryamount",
            "orientryappamount", "entryappamount", "happendate", "oricurrency", "currency", "encashamount",
            "price","curprice","deductibletax","description");
        for (String s : list) {
            map.put(s, s);
        }

        return map;
    }

    /**
     * 获取单据名称
     *
     * @return
     */
    @Override
    protected String getBillName() {
        return ResManager.loadKDString("差旅报销单", "TripreimbursebillSyncData_0", "fi-er-business", new Object[0]);
    }
}
