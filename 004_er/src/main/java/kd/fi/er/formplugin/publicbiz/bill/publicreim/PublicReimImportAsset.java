/*
 * Fills a popup grid with the parent reimbursement bill's invoice items that are not yet bound to
 * an asset, and returns the ids of the rows the user picks. When the form is created, each unbound
 * item gets one grid row, filled from the item and from its invoice header row, with the invoice
 * type number turned into the id of an enabled type. On OK, the selected rows' entryid values go
 * back to the parent view and the form closes. Cancel just closes the form.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <h1>我要补资产 选择入账发票 插件</h1>
 *
 */
public class PublicReimImportAsset extends AbstractFormPlugin {
    protected static Log logger = LogFactory.getLog(PublicReimImportAsset.class);
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_CANCEL = "btn_cancel";

    /**
     * Key of this form's grid; afterCreateNewData builds its rows and the OK click reads the
     * selection back from it.
     */
    private final static String ENTRY_NAME = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{BTN_OK, BTN_CANCEL});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String name = control.getKey();
        switch (name) {
            case BTN_OK:
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_NAME);
                int[] rowIndexes = entryGrid.getSelectRows();

                // With nothing selected, OK closes the form without returning any data to the
                // parent.
                if(rowIndexes != null && rowIndexes.length>0){
                    this.getView().returnDataToParent(getAllSelectRows(rowIndexes));
                }
                this.getView().close();
                break;
            case BTN_CANCEL:
                this.getView().close();
                break;
        }

    }

    /**
     * Reads entryid for each selected row, in selection order. afterCreateNewData stores the
     * source invoice item's id in that field, so the parent receives item ids; for example,
     * selecting rows 0 and 2 returns the two ids written into those rows.
     */
    private Collection<Long> getAllSelectRows(int[] rowIndexes) {
        List<Long> list = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int i: rowIndexes) {
            list.add((Long)this.getModel().getValue("entryid",i));
        }

        logger.info(String.format("getAllSelectRows: %s", list));

        return list;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel pModel = this.getView().getParentView().getModel();
        IDataModel model = this.getModel();
        DynamicObject pDataEntity = pModel.getDataEntity(true);

        // 报销单中的发票项
        DynamicObjectCollection invoiceItemEntry = pDataEntity.getDynamicObjectCollection("invoiceitementry");
        // If the parent bill has no invoice items, the grid stays empty.
        if (invoiceItemEntry.size() == 0) {
            return;
        }

        // Collects the item ids already linked in the parent's asset-and-invoice entry; those
        // items are left out of the grid.
        Set<Long> boundItemIds = pDataEntity.getDynamicObjectCollection("assetandinvoiceitem")
                .stream()
                .map(r -> r.getLong("invoiceitementryid"))
                .collect(Collectors.toSet());

        // filter out already bound invoice items
        List<DynamicObject> invoiceItems = invoiceItemEntry.stream()
                .filter(item -> !boundItemIds.contains(item.get("id")))
                .collect(Collectors.toList());

        // If every item is already bound, no rows are created.
        if (invoiceItems.size() == 0) {
            return;
        }

        DynamicObjectCollection invoiceEntry = pDataEntity.getDynamicObjectCollection("invoiceentry");

        // Indexes the parent's invoice header rows by id, so each item can find its header through
        // invoiceheadentryid.
        Map<Long, DynamicObject> map = Maps.newHashMapWithExpectedSize(invoiceEntry.size());
        for (DynamicObject invoiceInfo : invoiceEntry) {
            map.put(invoiceInfo.getLong("id"),invoiceInfo);
        }

        int[] rowIndexes = model.batchCreateNewEntryRow(ENTRY_NAME,invoiceItems.size());
        DynamicObject dataEntity = model.getDataEntity(true);

        // Copyable fields come from the grid row type, without id and seq, so the new rows keep
        // their own identity and order. Reading row 0 needs at least one row, which
        // batchCreateNewEntryRow has just made.
        Set<IDataEntityProperty> properties = dataEntity.getDynamicObjectCollection(ENTRY_NAME).get(0)
                .getDynamicObjectType()
                .getProperties()
                .stream()
                .filter(p -> !p.getName().equalsIgnoreCase("id") && !p.getName().equalsIgnoreCase("seq"))
                .collect(Collectors.toSet());

        // 可用的发票类型
        Map<String, DynamicObject> invoiceTypes = loadInvoiceTypes();

        // Each created row index is also used as the position in invoiceItems.
        for (int i: rowIndexes) {
            DynamicObject item = invoiceItems.get(i);
            Long entryId = item.getLong("invoiceheadentryid");
            DynamicObject invoiceInfo = map.get(entryId);

            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if(item.getDynamicObjectType().getProperty(name)!=null){
                    model.setValue(name,item.get(name),i);
                }

                // Header values are written after item values, so when both carry a field with the
                // same name, the header's value wins.
                if (invoiceInfo.getDynamicObjectType().getProperty(name) != null) {
                    model.setValue(name,invoiceInfo.get(name),i);
                }

                // entryid always ends up holding the item's own id, overriding anything copied by
                // name, because getAllSelectRows returns this field.
                if(name.equalsIgnoreCase("entryid")){
                    model.setValue(name,item.get("id"),i);
                }

                // The header stores the invoice type number, and the grid needs the type's id,
                // looked up among enabled types only; a number with no enabled type leaves the
                // field empty.
                if (name.equalsIgnoreCase("invoicetype")) {
                    DynamicObject invoiceType = invoiceTypes.get(invoiceInfo.get(name));
                    model.setValue(name, invoiceType == null ? null : invoiceType.get("id"), i);
                }
            }

        }

    }

    /**
     * Maps each enabled invoice type's number to its query row. If two enabled types share a
     * number, the later row in the result replaces the earlier one.
     */
    private static Map<String, DynamicObject> loadInvoiceTypes() {
        QFilter filter = QFilter.of("enable='1'");
        DynamicObjectCollection data = QueryServiceHelper.query(
                "er_invoicetype",
                "id,number,name",
                filter.toArray());

        Map<String, DynamicObject> map = new HashMap<>(data.size());

        data.forEach(e -> {
            DynamicObject object = map.put(e.getString("number"), e);
        });

        return map;
    }
}
