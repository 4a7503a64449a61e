/*
 * Keeps the order entries of a mobile reimbursement bill in step with its expense entries, and
 * opens an order detail page for an expense row. beforeDeleteRow stores the primary keys of the
 * expense rows about to be removed in the per-action local cache, and afterDeleteRow reads them
 * back. It then deletes every order row whose ordexpenseentryid matches one of those keys and
 * recomputes monthsettleamount from the remaining rows. The two hooks depend on this order,
 * because by the time afterDeleteRow runs the deleted rows and their keys are gone. Clicking
 * image_order passes the current expense row's linked order numbers and currency to
 * er_reimbursedetail_mb.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.Control;
import kd.fi.er.business.trip.dailybiz.DailyReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

public class PublicReimBillOrderMobileEdit extends AbstractBillPlugIn {

    /**
     * Cache key that carries the deleted expense keys from beforeDeleteRow to afterDeleteRow
     * within one action.
     */
    private static final String DELETE_EXPENSE_ENTRY_IDS = "DELETE_EXPENSE_ENTRY_IDS_MOB";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive image_order events.
        this.addClickListeners("image_order");
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if ("expenseentryentity".equals(entryName)) {
            IDataModel model = this.getModel();
            int[] rowIndexs = e.getRowIndexs();
            // Keys must be read now, while the row indexes still point at the rows being deleted.
            List<Long> deleteIDS = new ArrayList<>(rowIndexs.length);
            for (int rowIndex : rowIndexs) {
                Long id = ErCommonUtils.getPk(model.getEntryRowEntity(entryName, rowIndex));
                deleteIDS.add(id);
            }
            // 缓存待删除的费用分录标识，删除后用于清理关联的订单分录
            ActionLocalCache.get().put(DELETE_EXPENSE_ENTRY_IDS, deleteIDS);
        }
    }

    /**
     * 删除费用分录后，删除关联的订单分录并重算月结金额
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if ("expenseentryentity".equals(entryName)) {
            IDataModel model = this.getModel();
            // An empty default means no order rows are removed when nothing was cached, but the
            // amount below is still recomputed.
            List<Long> deleteIds = (List<Long>) ActionLocalCache.get().getDefaultIfNull(DELETE_EXPENSE_ENTRY_IDS, new ArrayList<Long>());
            // 删除已删费用分录对应的订单分录
            if (deleteIds.size() > 0) {
                List<Integer> needDeleteRows = new ArrayList<>();
                DynamicObjectCollection orderEntries = model.getEntryEntity("orderentry");
                // Matching indexes are collected first and deleted in one call, so removing a row
                // cannot shift the later rows mid-loop. For example, with order rows 0 to 3 where
                // rows 1 and 3 link to deleted expenses, the list becomes [1, 3].
                for (int i = 0; i < orderEntries.size(); i++) {
                    DynamicObject orderEntry = orderEntries.get(i);
                    Long ordexpenseentryid = orderEntry.getLong("ordexpenseentryid");
                    if (deleteIds.contains(ordexpenseentryid)) {
                        needDeleteRows.add(i);
                    }
                }
                model.deleteEntryRows("orderentry", needDeleteRows.stream().mapToInt(Integer::intValue).toArray());
            }
            //重新计算月结金额
            BigDecimal monthSettleAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "tripbookcuramount");
            // Runs even when no ids were cached, so the total always reflects the expense rows
            // that remain.
            model.setValue("monthsettleamount", monthSettleAmount);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control ctl = (Control) evt.getSource();
            if (StringUtils.equalsIgnoreCase(ctl.getKey(), "image_order")) {
                IDataModel model = this.getModel();
                Map<String, Object> paramMap = new HashMap<>();
                Map<String, Object> mapCustomParam = new HashMap<>();
                // The current expense row decides whose linked orders the detail page shows.
                int index = model.getEntryCurrentRowIndex("expenseentryentity");
                paramMap.put("formId", "er_reimbursedetail_mb");
                paramMap.put("formName", ResManager.loadKDString("费用明细月结分录详情", "PublicReimBillOrderMobileEdit_0", "fi-er-formplugin", new Object[0]));
                paramMap.put("formType", "5");
                paramMap.put("needCallBack", Boolean.TRUE);
                DynamicObject expenseEntryRow = model.getEntryRowEntity("expenseentryentity", index);
                //获取费用分录关联的订单号
                DynamicObjectCollection orderEntrys = model.getEntryEntity("orderentry");
                // The map is looked up by orderNum and orderFormid; either key missing becomes an
                // empty string.
                Map<String, String> orderMap = DailyReimCreateOrderEntrysUtil.getRelationOrderMap(orderEntrys, ErCommonUtils.getPk(expenseEntryRow));
                mapCustomParam.put("ordernum", orderMap.getOrDefault("orderNum", ""));
                mapCustomParam.put("currencyId", ErCommonUtils.getPk(expenseEntryRow.getDynamicObject("entrycurrency")));
                mapCustomParam.put("orderformid", orderMap.getOrDefault("orderFormid", ""));
                paramMap.put("customParam", mapCustomParam);
                ShowPageUtils.showPage(paramMap, this);
            }
        }
    }
}
