/*
 * Opens the trip expense item picker for a new consumption record as a floating mobile list in
 * single-select lookup mode. The list is filtered to enabled items and, when a company is given,
 * to the items that company may use. The chosen item comes back through the closed callback of the
 * plugin passed in, under actionId, and customParam is handed on to the list form.
 */
package kd.fi.er.formplugin.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Trip consumption records on mobile: the picker of the trip expense items a new record is made
 * for.
 */
public class TripReimburseConsumcordPlugin extends AbstractMobBillPlugIn {

    private static final String TRIP_EXPENSE_ITEM = "er_tripexpenseitem";

    /**
     * 打开差旅费用项目选择列表（公司可用、启用的项目），选择结果由 actionId 回调
     */
    public static void openTripExpneseF7SelectView(IFormPlugin plugin, IFormView view, Map<String, Object> customParam,
                                                   Long companyId, String actionId) {
        MobileListShowParameter listShowParameter = new MobileListShowParameter();
        listShowParameter.setBillFormId(TRIP_EXPENSE_ITEM);
        // Lookup mode with multi-select off means the callback receives a single selected row.
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        // A null companyId drops the company scope, so every enabled item is listed.
        if (companyId != null) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter(TRIP_EXPENSE_ITEM, companyId));
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(filters, (String) null));
        listShowParameter.setCustomParams(customParam);
        // The callback is bound to the plugin passed in, so that plugin's closedCallBack must
        // handle actionId.
        listShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(listShowParameter);
    }
}
