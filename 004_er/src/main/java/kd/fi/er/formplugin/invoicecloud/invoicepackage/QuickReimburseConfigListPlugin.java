/*
 * Adds two behaviours to a list page. Clicking the toolbar item "openpluginconfig" opens the
 * "er_invoicepginfo" list in a new main tab through ShowPageUtils.showWebList. The common filter
 * panel is also built without its "status" column. The click handling only fires because
 * registerListener first subscribes that item key.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.common.ShowPageUtils;

@Deprecated
public class QuickReimburseConfigListPlugin extends AbstractListPlugin {
    /**
     * This one key is used both to register the listener and as a case label in itemClick, so it
     * must stay a compile-time constant.
     */
    private static final String openConfig = "openpluginconfig";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(openConfig);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case openConfig:
                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("formId", "er_invoicepginfo");
                paramsMap.put("showType", ShowType.MainNewTabPage);
                ShowPageUtils.showWebList(paramsMap, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Columns are removed through the iterator rather than the list, which avoids a
        // ConcurrentModificationException during the walk.
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        // Any field name added here is also dropped from the common filters.
        ArrayList<String> personalNotVisible = Lists.newArrayList("status");

        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            if (personalNotVisible.contains(filterColumn.getFieldName())) {
                iterator.remove();
            }
        }
    }
}
