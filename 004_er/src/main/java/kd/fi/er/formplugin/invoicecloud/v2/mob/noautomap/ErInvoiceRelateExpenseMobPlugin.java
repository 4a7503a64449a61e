/*
 * A mobile popup lets the user pick expense rows and invoice rows to link. It copies both entries
 * from the parent form's model into its own entries, optionally filtered by search text, and
 * stores each parent row id in the copied row's "<entry>entryid" field. Selecting expense rows, by
 * row click or select-all, also selects the invoice rows linked to them through the parent's
 * "invoiceandexpense" entry. On confirm the selected parent ids are checked with checkRelate, then
 * returned as a map keyed by entry name before the popup closes. Select-all state is kept per
 * label in the page cache.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

public class ErInvoiceRelateExpenseMobPlugin extends AbstractFormPlugin implements MobileSearchTextChangeListener, RowClickEventListener {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The confirm button and the two select-all labels share the click handler below; the
        // search boxes rebuild entries and the row clicks drive invoice selection.
        addClickListeners(new String[]{"confrim", "labelap", "invoicelabelap"});
        this.addSearchListener("expensesearchap");
        this.addSearchListener("invoicesearchap");
        this.addRowClick("invoiceentry");
        this.addRowClick("expenseentryentity");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A null search applies no filter, so each entry starts with every row of the parent's
        // entry.
        this.createExpense(null);
        this.createInovoices(null);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List loadInvoiceTypesComboItems = InvoiceTypeComboBoxUtil.loadInvoiceTypesComboItems(1);
        ComboEdit comboEdit=(ComboEdit)getView().getControl("invoicetype");
        // The combo items are only set when the form contains the invoicetype control.
        if(comboEdit != null){
            comboEdit.setComboItems(loadInvoiceTypesComboItems);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if(evt.getSource() instanceof Control && "confrim".equals(((Control)evt.getSource()).getKey())){
            // The ids are the parent row ids stored by createData, not local row indexes; a
            // non-empty message from checkRelate keeps the popup open with a tip.
            List<Long> expenseIds = getChooseIds("expenseentryentity");
            List<Long> invoiceIds = getChooseIds("invoiceentry");
            Map<String,List<Long>> map = new HashMap<>(4);
            map.put("expenseentryentity", expenseIds);
            map.put("invoiceentry",invoiceIds);
            String msg = RelateExpenseOrTripItemAndInvoiceUtil.checkRelate(this.getView().getParentView(), BillOfInvoice.DailyReimburseBill, expenseIds, invoiceIds);
            if(StringUtils.isNotEmpty(msg)){
                this.getView().showTipNotification(msg);
            }else {
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }else if((evt.getSource() instanceof Control && "labelap".equals(((Control)evt.getSource()).getKey()))
                ||(evt.getSource() instanceof Control && "invoicelabelap".equals(((Control)evt.getSource()).getKey())) ){
            String key = ((Control) evt.getSource()).getKey();
            // Each label keeps its own toggle under "er_invoice_relate_expense_" plus its key.
            // Empty or "0" means the next click selects all rows and stores "1"; "1" means it
            // clears the selection and stores "0". For example, the first click on labelap selects
            // every expense row, stores "1", selects the linked invoices and relabels the control
            // as cancel-select-all.
            String cacheKey = "er_invoice_relate_expense_" + key;
            String entry = "labelap".equals(key)?"expenseentryentity":"invoiceentry";
            IPageCache pageCache = getView().getPageCache();
            Label label = getControl(key);
            if(org.apache.commons.lang3.StringUtils.isEmpty(pageCache.get(cacheKey)) || "0".equals(pageCache.get(cacheKey))){
                choose(entry, true);
                pageCache.put(cacheKey,"1");
                // Only the expense select-all propagates to invoices; the invoice select-all
                // leaves the expense selection as it is.
                if("labelap".equals(key)){
                    selectedRelateInvoiceEntryByClickExpenseEntry(BillOfInvoice.DailyReimburseBill);
                }
                label.setText(ResManager.loadKDString("取消全选","ErInvoiceRelateExpenseMobPlugin_1","fi-er-formplugin",new Object[]{}));
            }else{
                choose(entry,false);
                pageCache.put(cacheKey,"0");
                label.setText(ResManager.loadKDString("全选","ErInvoiceRelateExpenseMobPlugin_0","fi-er-formplugin",new Object[]{}));
            }
        }
    }

    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        MobileSearch search = (MobileSearch)mobileSearchTextChangeEvent.getSource();
        String key = search.getKey();
        // Only the entry belonging to the changed search box is rebuilt from the parent data;
        // other keys are ignored.
        switch (key) {
            case "expensesearchap":
                this.createExpense(mobileSearchTextChangeEvent.getText());
                break;
            case "invoicesearchap":
                this.createInovoices(mobileSearchTextChangeEvent.getText());
                break;
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid)source;
            String entryKey = grid.getEntryKey();
            int[] rowIndexs = grid.getSelectRows();
            // Only row clicks in the expense entry with a non-null selection update the invoice
            // selection.
            if (org.apache.commons.lang3.StringUtils.equals(entryKey, BillOfInvoice.DailyReimburseBill.getExpenseEntryEntityName()) && rowIndexs != null){
                this.selectedRelateInvoiceEntryByClickExpenseEntry(BillOfInvoice.DailyReimburseBill);
            }
        }
    }

    private void createInovoices(String search){
        this.createData("invoiceentry", Arrays.asList("invoicetype","totalamount","invoiceno","invoicedate"),search);
    }

    private void createExpense(String search){
        this.createData("expenseentryentity", Arrays.asList("expenseitem","expenseamount","invoiceno_entry","remark","happendate"),search);
    }

    private List<Long> getChooseIds(String entry){
        // Selected indexes are resolved against the local model rows, so the grid order must match
        // the collection order; an empty selection gives an empty list.
        int[] exIndexs = this.<CardEntry>getControl(entry).getSelectRows();
        List<Long> ids = new ArrayList<>(exIndexs.length);
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        for( int i : exIndexs){
            ids.add(collection.get(i).getLong(entry+"entryid"));
        }
        return ids;
    }

    /**
     * @describe：根据Search内容创建page数据
     * @param entry 目标实体Key
     * @param fields 实体包含或需要克隆的属性
     * @param search 搜索值
     */
    @SuppressWarnings("unchecked")
    private void createData(String entry, List<String> fields, String search){
        // The local entry is cleared first, so each search rebuilds it from the parent's full rows
        // rather than narrowing earlier results.
        getModel().deleteEntryData(entry);
        Map<String, IDataEntityProperty> map = new HashMap<>(8);
        DataEntityPropertyCollection expensePropertys = getModel().getEntryEntity(entry).getDynamicObjectType().getProperties();
        Map<String, IDataEntityProperty> oldMap = new HashMap<>(8);
        Object dynamicObjectCollection = getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        DataEntityPropertyCollection oldPropertys = ((DynamicObjectCollection)dynamicObjectCollection).getDynamicObjectType().getProperties();
        // Local and parent property objects are paired by field name, so each value is copied
        // straight from the parent row's property to the same-named local property.
        for(String expenseField : fields){
            map.put(expenseField,expensePropertys.get(expenseField));
            oldMap.put(expenseField,oldPropertys.get(expenseField));
        }
        // Expense rows match on "expenseitem.name" and invoice rows on "invoiceno", by
        // case-sensitive substring. Rows whose value is null are dropped. For example, "12" keeps
        // invoice number "0012345" but not "AB99".
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(search)){
            String searchProperty = "expenseitem.name";
            if("invoiceentry".equals(entry)){
                searchProperty = "invoiceno";
            }
            String seaProperty = searchProperty;
            dynamicObjectCollection = ((List<DynamicObject>)dynamicObjectCollection).stream().filter(m->(m.getString(seaProperty) != null && m.getString(seaProperty).contains(search))).collect(Collectors.toList());
        }
        // With no matching rows the cleared entry stays empty and the method returns before
        // updateView.
        if(((List<DynamicObject>)dynamicObjectCollection).size() == 0){
            return;
        }
        int size = ((List)dynamicObjectCollection).size();
        // The new local rows and the filtered parent rows are aligned by index, so row i is filled
        // from parent row i.
        getModel().batchCreateNewEntryRow(entry, size);
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        for(int i=0;i<size;i++){
            DynamicObject dyn =  collection.get(i);
            DynamicObject oldDyn = ((List<DynamicObject>)dynamicObjectCollection).get(i);
            for(Map.Entry<String, IDataEntityProperty> ent : map.entrySet()){
                String key = ent.getKey();
                //设置属性
                Object val = oldMap.get(key).getValueFast(oldDyn);
                ent.getValue().setValueFast(dyn,val);
            }
            // Keeps the parent row id so that getChooseIds and the invoice selection can map local
            // rows back to the parent.
            dyn.set(entry+"entryid",oldDyn.getLong("id"));
            // The currency is copied apart from the field lists: invoicecurrency for invoices,
            // entrycurrency for expense rows.
            if("invoiceentry".equals(entry)){
                dyn.set("invoicecurrency",oldDyn.get("invoicecurrency"));
            }else {
                dyn.set("entrycurrency",oldDyn.get("entrycurrency"));
            }
        }
        getView().updateView(entry);
    }

    /**
     * 根据费用明细选中的行选中对应关联发票
     */
    protected void selectedRelateInvoiceEntryByClickExpenseEntry(BillOfInvoice bill) {
        // The parent ids of the selected expense rows are matched against expenseentryid in the
        // parent's link rows, and the invoiceentryid values found are then matched against each
        // local invoice row's stored id. For example, expense id 100 with link rows (100,7) and
        // (100,9) selects the local invoice rows holding ids 7 and 9.
        List<Long> expenseEntryIds = setAndGetSelectedRowEntryId(this.getView(),bill);
        List<Long> invoiceHeadEntryIds = this.getView().getParentView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("invoiceandexpense")
                .stream()
                .filter(entry -> expenseEntryIds.contains(entry.getLong("expenseentryid")))
                .map(entry -> entry.getLong("invoiceentryid"))
                .collect(Collectors.toList());
        DynamicObjectCollection invoiceHeadEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        //判断子页面选中的费用行记录所关联的invoiceandexpense中的所有发票id集合中，是否包含当前页面上发票记录
        List<Integer> invoiceHeadRowIndexs = Lists.newArrayList();
        for (int i = 0 ; i<invoiceHeadEntryEntity.size(); i++) {
            if(invoiceHeadEntryIds.contains(invoiceHeadEntryEntity.get(i).getLong("invoiceentryentryid"))){
                invoiceHeadRowIndexs.add(i);
            }
        }
        // When no linked invoice is found, the invoice grid is not touched.
        if(invoiceHeadRowIndexs != null && invoiceHeadRowIndexs.size() > 0){
            //选中关联的发票行
            EntryGrid invoiceHeadGrid = (EntryGrid)this.getView().getControl("invoiceentry");
            int[] invoiceRows = invoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray();
            invoiceHeadGrid.selectRows(invoiceRows,-1);
        }
    }

    /**
     * 获取子页面选中的行的分录id,返回行id集合
     */
    protected List<Long> setAndGetSelectedRowEntryId(IFormView view,BillOfInvoice bill) {
        EntryGrid grid = (EntryGrid)view.getControl(bill.getExpenseEntryEntityName());
        //获取选中的行
        int[] rowIndexs = grid.getSelectRows();
        // Selected indexes are read from the grid of the view passed in but resolved against this
        // form's own model rows.
        DynamicObjectCollection expenseEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(bill.getExpenseEntryEntityName());
        //费用明细没有数据直接返回空集合
        if(CollectionUtils.isEmpty(expenseEntryEntity)){
            return new ArrayList<>();
        }
        // Rows whose stored entry id is 0 are left out, so they never match a link row.
        return Arrays.stream(rowIndexs)
                .mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex))
                .filter(expenseEntry -> !Objects.equals(expenseEntry.getLong(bill.getExpenseEntryEntityName() + "entryid"), 0l))
                .map(entry -> entry.getLong(bill.getExpenseEntryEntityName() + "entryid"))
                .collect(Collectors.toList());
    }
    /**
     * 为分录注册行点击监听
     */
    private void addRowClick(String entry) {
        AbstractGrid invoiceentry = this.getView().getControl(entry);
        // The null check lets the form omit the grid without failing at registration.
        if (invoiceentry != null) {
            invoiceentry.addRowClickListener(this);
        }
    }

    private void addSearchListener(String mobileSearch) {
        MobileSearch invoicesearchap = this.getView().getControl(mobileSearch);
        if (invoicesearchap != null) {
            invoicesearchap.addMobileSearchTextChangeListener(this);
        }
    }

    private void choose(String entry,boolean all){
        EntryGrid invoiceHeadGrid = (EntryGrid)this.getView().getControl(entry);
        // Passing an empty index array selects no rows.
        if(!all) {
            //无选中项
            int[] noRows = new int[0];
            invoiceHeadGrid.selectRows(noRows,-1);
        }else{
            // Builds the indexes 0 to n-1 from the model rows, so every row in the entry is
            // selected.
            DynamicObjectCollection invoiceHeadEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
            List<Integer> invoiceHeadRowIndexs = Lists.newArrayListWithExpectedSize(invoiceHeadEntryEntity.size());
            for (int i = 0 ; i<invoiceHeadEntryEntity.size(); i++) {
                invoiceHeadRowIndexs.add(i);
            }
            int[] invoiceRows = invoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray();
            invoiceHeadGrid.selectRows(invoiceRows,-1);
        }
    }

}
