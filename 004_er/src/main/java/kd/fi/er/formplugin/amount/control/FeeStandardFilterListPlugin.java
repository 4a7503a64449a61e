/*
 * Adapts the fee standard list. When its filter panel is built, the business item filter loses the
 * options for the asset and expense standard types and is preset to the entertainment and meeting
 * types. The toolbar opens the er_quickreimpc selection page in a new tab with the list's entity
 * id under "group". The business entertainment button and the meeting button each open a new form
 * of the list's own entity, with that type's number as the "bizitem" parameter.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

public class FeeStandardFilterListPlugin extends AbstractListPlugin {
    /**
     * Field name of the common filter column whose combo lists the standard types.
     */
    private static final String BIZITEM = "bizitem.number";

    private static final Log logger = LogFactory.getLog(FeeStandardFilterListPlugin.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        List<FilterColumn> commonFilterColumns = e.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            if (BIZITEM.equals(fieldName)) {
                // Standard types numbered entertainment_bill, meetting_bill, entertainment or
                // meetting; the ids of those found become the filter's defaults.
                Collection<DynamicObject> bizitems = BusinessDataServiceHelper.loadFromCache("er_standard_type",
                        new QFilter[]{new QFilter("number", "in", new String[]{"entertainment_bill", "meetting_bill", "entertainment", "meetting"})}).values();

                // Standard types numbered asset or expense; their ids are removed from the
                // filter's options.
                Collection<DynamicObject> otherbizitems = BusinessDataServiceHelper.loadFromCache("er_standard_type",
                        new QFilter[]{new QFilter("number", "in", new String[]{"asset", "expense"})}).values();
                if (!otherbizitems.isEmpty()) {
                    List<DynamicObject> bizitemList = otherbizitems.stream().collect(Collectors.toList());
                    if (null != bizitemList && bizitemList.size() > 0) {
                        // Combo item values are compared as strings, so each primary key is turned
                        // into a string first.
                        List<String> bizitemIdList = bizitemList.stream().map(v -> String.valueOf(v.getPkValue())).collect(Collectors.toList());
                        List<ComboItem> comboItems = ((CommonBaseDataFilterColumn) filterColumn).getComboItems();
                        if (null != comboItems && comboItems.size() > 0) {
                            //移除业务事项中的资产、费用选项
                            List<ComboItem> newComboItems = new ArrayList<>();
                            for (ComboItem comboItem : comboItems) {
                                if (!bizitemIdList.contains(comboItem.getValue())) {
                                    newComboItems.add(comboItem);
                                }
                            }
                            // If removing the two types would leave no options, the original combo
                            // list stays in place.
                            if (!newComboItems.isEmpty()) {
                                ((CommonBaseDataFilterColumn) filterColumn).setComboItems(newComboItems);
                            }
                        }
                    }
                }
                if (!bizitems.isEmpty()) {
                    List<DynamicObject> bizitemList = bizitems.stream().collect(Collectors.toList());
                    if (null != bizitemList && bizitemList.size() > 0) {
                        // All found entertainment and meeting types are preselected; with none
                        // found, the column's defaults are left unchanged.
                        filterColumn.setDefaultValues(bizitemList.stream().map(v -> String.valueOf(v.getPkValue())).collect(Collectors.toList()));
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "quicknew"://选择业务事项
                FormModel fm = new FormModel("er_quickreimpc", ResManager.loadKDString("选择业务事项", "FeeStandardFilterListPlugin_0", "fi-er-formplugin"), "1");
                fm.setShowType(ShowType.MainNewTabPage);
                // 将当前实体编码传过去
                Map<String, Object> customParam = new HashMap<>();
                // The list's own entity id is passed under "group" so the opened page receives
                // which bill list started it.
                customParam.put("group", ((ListView) this.getView()).getListModel().getEntityId());
                fm.setCustomParam(customParam);
                ShowPageUtils.showPage(fm, this);
                break;
            case "quicknew_en"://新增业务招待费
                quickNew("entertainment_bill");
                break;
            case "quicknew_meet"://新增会议费
                quickNew("meetting_bill");
                break;
            default:
                break;
        }
    }

    private void quickNew(String bizitem) {
        //新增
        FormModel formModel = new FormModel(((ListView) this.getView()).getListModel().getEntityId(), null, "2");
        formModel.setShowType(ShowType.MainNewTabPage);
        Map<String, Object> params = new HashMap<>();
        params.put("bizitem", bizitem);
        formModel.setCustomParam(params);
        ShowPageUtils.showPage(formModel, this);
    }
}
