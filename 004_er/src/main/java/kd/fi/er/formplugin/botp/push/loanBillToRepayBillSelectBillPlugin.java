/*
 * Drives a dialog where the user picks bills to push into a repayment bill. On creation it loads
 * loan bills, trip request bills and prepay bills with status G and a positive balance that the
 * current user may see, and fills one grid row per bill. The billtype column holds a localized
 * type name. When OK is clicked, the selected rows are sorted back into the three entity groups by
 * that name. Only a selection of a single type is returned to the parent, after which the dialog
 * closes.
 */
package kd.fi.er.formplugin.botp.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/******
 *
 * Description:还款单下推弹框
 *
 */

public class loanBillToRepayBillSelectBillPlugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 显示余额大于0的借款单、出差申请单和预付单
        super.afterBindData(e);
        // The list holds loans, then trip requests, then prepay bills, and each bill's list
        // position becomes its grid row index.
        List<DynamicObject> allBillList = new ArrayList<>();
        DynamicObject[] loanBills = getBillMap("exp", "er_dailyloanbill");
        DynamicObject[] applyBills = getBillMap("tra", "er_tripreqbill");
        DynamicObject[] perpayBills = getBillMap("cexp", "er_prepaybill");
        Collections.addAll(allBillList, loanBills);
        Collections.addAll(allBillList, applyBills);
        Collections.addAll(allBillList, perpayBills);
        // All rows are created in one batch before being filled by index; nothing is created when
        // no bill qualifies.
        if (allBillList.size() > 0) {
            this.getModel().batchCreateNewEntryRow("entryentity", allBillList.size());
        }
        for (int i = 0; i < allBillList.size(); i++) {
            // 填充分录行：单据编号、描述、币别、余额、金额及单据类型
            DynamicObject item = allBillList.get(i);
            this.getModel().setValue("id", item.get("id"), i);
            this.getModel().setValue("billno", item.get("billno"), i);
            this.getModel().setValue("description", item.get("description"), i);
            this.getModel().setValue("currency", item.get("currency"), i);
            this.getModel().setValue("balanceamount", item.get("balanceamount"), i);
            this.getModel().setValue("payamount", item.get("payamount"), i);
            this.getModel().setValue("loanamount", item.get("loanamount"), i);
            // The type text comes from getBillType, and click compares against the same resource
            // strings, so those texts must stay identical in both places.
            this.getModel().setValue("billtype", getBillType(item.getDataEntityType().getName()), i);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok is registered, so click sees no other key from this form.
        this.addClickListeners(new String[] {"btn_ok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btn_ok":
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                // The selected indexes point into entryentity, matching the row order set when the
                // grid was filled.
                int[] rowIndexs = entryGrid.getSelectRows();
                List<ListSelectedRow> loanBills = new ArrayList();
                List<ListSelectedRow> applyBills = new ArrayList();
                List<ListSelectedRow> prepayBills = new ArrayList();
                DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (int i = 0; i < rowIndexs.length; i++) {
                    DynamicObject row = entryentity.get(rowIndexs[i]);
                    String billType = row.getString("billtype");
                    // The id column is read back as text and parsed into the bill's Long primary
                    // key.
                    Long billId = Long.valueOf(row.getString("id"));
                    ListSelectedRow listSelectedRow = new ListSelectedRow(billId);
                    if (StringUtils.equals(ResManager.loadKDString("借款单", "loanBillToRepayBillSelectBillPlugin_0", "fi-er-formplugin"),
                            billType)) {
                        loanBills.add(listSelectedRow);
                    } else if (StringUtils.equals(
                            ResManager.loadKDString("出差申请单（借）", "loanBillToRepayBillSelectBillPlugin_1", "fi-er-formplugin"),
                            billType)) {
                        applyBills.add(listSelectedRow);
                    } else {
                        // Any type text other than the loan or trip request name lands here,
                        // including the empty text getBillType returns for an unknown entity.
                        prepayBills.add(listSelectedRow);
                    }
                }
                Map<String, List<ListSelectedRow>> returnData = new HashMap<>();
                // Selecting any two kinds shows a tip and leaves the switch without returning, so
                // the dialog stays open for a new choice.
                if ((loanBills.size() > 0 && applyBills.size() > 0) || (loanBills.size() > 0 && prepayBills.size() > 0)
                        || (applyBills.size() > 0 && prepayBills.size() > 0)) {
                    this.getView().showTipNotification(ResManager.loadKDString("您选择了两种单据，只能选择一种类型的单据下推。",
                            "loanBillToRepayBillSelectBillPlugin_2", "fi-er-formplugin"));
                    break;
                }
                if (loanBills.size() == 0 && applyBills.size() == 0 && prepayBills.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条单据进行下推。",
                            "loanBillToRepayBillSelectBillPlugin_3", "fi-er-formplugin"));
                    break;
                }
                // All three keys are always sent, so the parent receives two empty lists next to
                // the chosen one.
                returnData.put("er_dailyloanbill", loanBills);
                returnData.put("er_tripreqbill", applyBills);
                returnData.put("er_prepaybill", prepayBills);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 获取单据
     */
    private DynamicObject[] getBillMap(String appId, String entityNumber) {
        String selectFieds = "id, billno, description, currency, balanceamount, payamount, loanamount";
        Set<String> appSet = Stream.of(new String[] {"exp", "tra", "cexp"}).collect(Collectors.toSet());
        long userId = RequestContext.get().getCurrUserId();
        QFilter specialDataPermissionFilter;
        // For these app ids, the platform's special data-permission filter for "view" is used; any
        // other id falls back to bills whose creator or applier is the current user.
        if (appSet.contains(appId)) {
            specialDataPermissionFilter = PermissionFilterUtil.getSpecialDataPermissionFilter(appId, entityNumber, "view",
                    this.getView().getService(ITimeService.class),
                    this.getView().getService(IUserService.class));
        } else {
            specialDataPermissionFilter = new QFilter("creator", "=", userId);
            specialDataPermissionFilter.or(new QFilter("applier", "=", userId));
        }
        // Bills listing the current user in projectower are also shown, OR-ed into the permission
        // filter when that filter exists.
        QFilter qFilter = new QFilter("projectower.fbasedataid.id", "in", userId);
        if (specialDataPermissionFilter != null) {
            specialDataPermissionFilter.or(qFilter);
        }
        // The three filters are combined: status G, a balance above zero, and the permission rule.
        QFilter[] qFilters = {new QFilter("billstatus", "=", "G"), new QFilter("balanceamount", ">", 0),
                specialDataPermissionFilter};
        DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, selectFieds, qFilters);
        // A null load becomes an empty array, so Collections.addAll in afterCreateNewData never
        // receives null.
        return load != null ? load : new DynamicObject[0];

    }

    /**
     * 获取单据类型
     */
    private String getBillType(String entityNumber) {
        // An unknown entity number yields an empty string.
        String billType = "";
        switch (entityNumber) {
            case "er_dailyloanbill":
                billType = ResManager.loadKDString("借款单", "loanBillToRepayBillSelectBillPlugin_0", "fi-er-formplugin");
                break;
            case "er_tripreqbill":
                billType = ResManager.loadKDString("出差申请单（借）", "loanBillToRepayBillSelectBillPlugin_1", "fi-er-formplugin");
                break;
            case "er_prepaybill":
                billType = ResManager.loadKDString("预付单", "loanBillToRepayBillSelectBillPlugin_4", "fi-er-formplugin");
                break;
            default:
                break;
        }
        return billType;
    }

}
