/*
 * Supports the list of reimbursement-type settings shown under a bill-type tree. beforeDoOperation
 * cancels New while the tree's root node is selected, so each new record gets a concrete bill
 * type. packageData rewrites the reimbursetype column: a row whose bizitem number equals the
 * stored reimbursetype shows the item name, and a row without bizitem shows the matching combo
 * caption from its bill type's entity. Entity metadata for that lookup is kept per entity number
 * in typeCache for the plugin's lifetime.
 */
package kd.fi.er.formplugin.paramsetting;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.New;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public class ReimburseTypeSettingListPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof New){
            ListView view = (ListView) this.getView();
            // The current node equal to the root id means the "all" node is selected.
            if(view.getTreeListView().getTreeModel().getRoot().getId().equals(view.getTreeListView().getTreeModel().getCurrentNodeId())) {
                view.showTipNotification(ResManager.loadKDString("请选择非”全部“的单据类型。", "ReimburseTypeSettingListPlugin_1",
                        "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
    /**
     * Created on first use by getDataEntity.
     */
    private Map<String , MainEntityType> typeCache = null;
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getSource() instanceof ColumnDesc){
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if ("reimbursetype".equals(columnDesc.getKey())){
                Object billtype = e.getRowData().get("group");
                Object bizitem = e.getRowData().get("bizitem");
                // When a bizitem is present but its number differs from reimbursetype, the cell
                // keeps its raw value and the combo lookup is skipped.
                if (bizitem instanceof DynamicObject && bizitem != null){
                    if (e.getRowData().get("reimbursetype") != null && e.getRowData().get("reimbursetype").equals(((DynamicObject) bizitem).getString("number"))){
                        e.setFormatValue(((DynamicObject) bizitem).getString("name"));
                    }
                }
                else if (billtype instanceof DynamicObject){
                    String entityNumber = ((DynamicObject) billtype).getString("number");
                    // Each matching combo item sets the formatted caption; with no match the raw
                    // value stays.
                    ComboProp property = (ComboProp) getDataEntity(entityNumber).getProperty("reimbursetype");
                    if (property != null){
                        List<ValueMapItem> valueItems = property.getComboItems();
                        for (ValueMapItem item : valueItems) {
                            if (e.getRowData().get("reimbursetype") != null && e.getRowData().get("reimbursetype").equals(item.getValue())){
                                e.setFormatValue(item.getName().getLocaleValue());
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the cached entity for the number, loading it through EntityMetadataCache and storing
     * it on the first request.
     */
    private MainEntityType getDataEntity(String entityNumber) {
        if (typeCache == null) {
            typeCache = Maps.newHashMapWithExpectedSize(4);
        }
        MainEntityType result = typeCache.get(entityNumber);
        if (result == null) {
            result = EntityMetadataCache.getDataEntityType(entityNumber);
            typeCache.put(entityNumber, result);
        }
        return result;
    }
}
