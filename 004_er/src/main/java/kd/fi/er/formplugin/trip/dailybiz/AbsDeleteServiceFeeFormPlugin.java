/*
 * Keeps the expense sub-rows ("entryentity") under the current trip row ("tripentry") consistent
 * when some of them are deleted. For the "deleteentryexpen" operation, beforeDoOperation first
 * vetoes the delete for selected rows that are monthly-settled and not pulled from a travel order,
 * or whose order numbers link to rows with no expense item or a G-type item. beforeDeleteRow
 * passes each deleted row with a non-G expense item to
 * TripReimCreateOrderEntrysUtil.deleteServiceOrderEntrys, then stores the gathered order-number
 * list as JSON in the page cache under "deleteentryentityserviceentrys". afterDeleteRow reads that
 * key, deletes the remaining rows whose ordernum is in the list, removes the key, and recomputes
 * "isexistmonthly" for the trip row, so the two row events must run in that order.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 同时删除拉取订单服务费录体
 */
public abstract class AbsDeleteServiceFeeFormPlugin extends AbstractBillPlugIn {
    /**
     * Shared by all instances; in the shown code it only logs failures while caching the order
     * list in beforeDeleteRow.
     */
    private static Log logger = LogFactory.getLog(AbsDeleteServiceFeeFormPlugin.class);

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // The entry property name tells which grid fired the event; only deletions from the
        // "entryentity" sub-grid are handled.
        String entityName = e.getEntryProp().getName();
        // The sub-rows belong to the focused trip row, so this index must still point at the same
        // trip row that beforeDeleteRow read.
        int index = this.getModel().getEntryCurrentRowIndex("tripentry");
        if ("entryentity".equals(entityName)) {
            // The collection read here already lacks the rows the platform just deleted.
            DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry")
                    .get(index).getDynamicObjectCollection("entryentity");
            // An absent key means nothing was cached. "[]" is what JSON.toJSONString writes for an
            // empty list, so it also means there are no linked rows to remove.
            if (null != getView().getPageCache().get("deleteentryentityserviceentrys")
                    && !"[]".equals(getView().getPageCache().get("deleteentryentityserviceentrys"))) {
                // Gathers the indexes of the remaining rows whose ordernum equals a cached number.
                // For example, cached ["A1"] with rows at 0 and 2 carrying "A1" gives [0, 2].
                List<Integer> delExpenseItems = new ArrayList<>(entrys.size());
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject dynamicObject = entrys.get(i);
                    String ordernums = getView().getPageCache().get("deleteentryentityserviceentrys");
                    List<String> orderList = JSON.parseObject(ordernums, List.class);
                    for (String s : orderList) {
                        if (s.equals(dynamicObject.getString("ordernum"))) {
                            delExpenseItems.add(i);
                        }
                    }
                }
                // Rows are removed in one deleteEntryRows call so the indexes stay valid. The
                // cache key is then dropped so a later delete does not reuse these numbers.
                if (null != delExpenseItems && !delExpenseItems.isEmpty()) {
                    // 删除关联订单的行
                    this.getModel().
                            deleteEntryRows("entryentity", delExpenseItems.stream().mapToInt(Integer::valueOf).
                                    toArray());
                }
                // 移除对应数据
                getView().getPageCache().remove("deleteentryentityserviceentrys");
            }
            // 判断外围所有录体行是否存在月结
            entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").
                    get(index).getDynamicObjectCollection("entryentity");
            // The flag is recomputed from the rows left after both deletions. It becomes true as
            // soon as one row has settlementtype "2", and stays false when no rows remain.
            Boolean isSettlementtype = false;
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entryEntity = entrys.get(i);
                if (null != entryEntity.get("settlementtype") &&
                        "2".equals(entryEntity.get("settlementtype"))) {
                    isSettlementtype = true;
                    break;
                }
            }
            // Stores the flag on the current trip row, not on the bill header.
            this.getModel().setValue("isexistmonthly", isSettlementtype, index);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String name = e.getEntryProp().getName();
        // Deletions from other entries are left to the base class.
        if (name.equals("entryentity")) {
            int[] rowIndexs = e.getRowIndexs();
            // With nothing to delete, no cache entry is written, so afterDeleteRow keeps whatever
            // the key already holds.
            if (rowIndexs == null || rowIndexs.length < 1) {
                return;
            }
            int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            DynamicObject currentTripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry")
                    .get(tripRowIndex);
            DynamicObjectCollection entryentitys = currentTripEntry.getDynamicObjectCollection("entryentity");
            List<String> ordernumList = new ArrayList<>();
            // Row indexes refer to the sub-rows of the focused trip row. Rows without an expense
            // item are only refreshed, and rows skipped by the G check below are not refreshed.
            for (int rowIndex : rowIndexs) {
                DynamicObject entry = entryentitys.get(rowIndex);
                if (null != entry.getDynamicObject("expenseitem")) {
                    Long id = entry.getDynamicObject("expenseitem").getLong("id");
                    // Loads the expense item's definition by id to read its operationtype.
                    DynamicObject tripexpenseitem = QueryServiceHelper.queryOne("er_tripexpenseitem", "operationtype,id,attribute,expenseitemicon,taxrate", new QFilter[]{new QFilter("id", "=", id)});
                    // An item whose operationtype contains the G key is skipped, so no order
                    // numbers are gathered for it.
                    if (null != tripexpenseitem && tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) != -1) {
                        continue;
                    }
                    // 不是服务费类型的处理订单类型的情况
                    TripReimCreateOrderEntrysUtil.deleteServiceOrderEntrys(
                            this.getModel().getDataEntity(true), currentTripEntry, entry,
                            ordernumList, "");
                }
                // 刷新录体行视图
                this.getView().updateView("entryentity", rowIndex);
            }
            // Exceptions are logged and not rethrown, so the row deletion still goes ahead when
            // caching fails.
            try {
                // 挂起视图
                this.getModel().beginInit();
                // The list is written even when it is empty; afterDeleteRow treats the resulting
                // "[]" as nothing to delete.
                getView().getPageCache().put("deleteentryentityserviceentrys", JSON.toJSONString(ordernumList));
                // 恢复视图
                this.getModel().endInit();
            } catch (Exception ex) {
                logger.error(ex.getMessage(), e);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only this operation key is checked, ignoring case; other operations pass unchanged.
        if ("deleteentryexpen".equalsIgnoreCase(operateKey)) {
            EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
            int[] rowIndexs = entryentity.getSelectRows();
            // The checks are skipped when no row is selected or when the config switch
            // "validate.cancel.monthentrydel" is true.
            if (rowIndexs == null || rowIndexs.length < 1 || ErStdConfig.getBoolean("validate.cancel.monthentrydel"))
                return;
            int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("tripentry").get(tripRowIndex).getDynamicObjectCollection("entryentity");
            for (int rowIndex : rowIndexs) {
                // The first selected row that has settlementtype "2" and pulltravelorder false
                // cancels the whole operation with a tip and stops further checks.
                DynamicObject entry = entrys.get(rowIndex);
                // 录体行包含月结的分录且不是拉取订单产生的，不允许删除
                if ("2".equalsIgnoreCase(entry.getString("settlementtype")) &&
                        !entry.getBoolean("pulltravelorder")
                        ) {
                    String tips = ResManager.loadKDString("含有月结的分录不允许删除。",
                            "TripReimBillOrderEdit_3", "fi-er-formplugin");
                    this.getView().showTipNotification(tips);
                    args.setCancel(true);
                    return;
                }
                // ordernum may hold several numbers separated by commas. For example, "A1,B2"
                // matches every row whose own ordernum is "A1" or "B2", including the selected row
                // itself.
                String ordernum = entry.getString("ordernum");
                if (null != ordernum && !ordernum.isEmpty()) {
                    String[] ordernums = ordernum.split(",");
                    // The item checks below test the selected row, not the matching row. A break
                    // only ends this scan, so later selected rows are still checked and may add
                    // more tips while the operation stays cancelled.
                    for (DynamicObject dynamicObject : entrys) {
                        if (null != dynamicObject.getString("ordernum") &&
                                Arrays.stream(ordernums).
                                        anyMatch(b -> b.equals(dynamicObject.getString("ordernum")))
                        ) {
                            // A linked row without an expense item cannot be classified, so its
                            // deletion is refused.
                            if (null == entry.getDynamicObject("expenseitem")) {
                                String tips = ResManager.loadKDString("关联其他订单的差旅项目不允许删除。",
                                        "TripReimBillOrderEdit_7", "fi-er-formplugin");
                                this.getView().showTipNotification(tips);
                                args.setCancel(true);
                                break;
                            }
                            Long id = entry.getDynamicObject("expenseitem").getLong("id");
                            DynamicObject tripexpenseitem = QueryServiceHelper.queryOne("er_tripexpenseitem", "operationtype,id,attribute,expenseitemicon,taxrate", new QFilter[]{new QFilter("id", "=", id)});
                            // A G-type item on a row linked to other order rows blocks the
                            // deletion.
                            if (null != tripexpenseitem && tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) != -1) {
                                String tips = ResManager.loadKDString("关联其他订单的差旅项目不允许删除。",
                                        "TripReimBillOrderEdit_7", "fi-er-formplugin");
                                this.getView().showTipNotification(tips);
                                args.setCancel(true);
                                break;
                            }
                        }
                    }
                }


            }
        }
    }
}
