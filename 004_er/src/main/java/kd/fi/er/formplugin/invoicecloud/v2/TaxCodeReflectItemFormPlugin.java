/*
 * Form plugin for a setup form that maps invoice data to an expense item or a trip item. It
 * filters three F7 selectors by the creating org, by leaf status and by items already used in the
 * range entry. It keeps the header item field and the range entry's default row in sync, with only
 * one row marked default. On save it drops duplicate or blank "entryentity" rows, and it fills an
 * empty header item from the first range row. getBillType picks the header and entry field keys
 * from the entity name.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * @description 税码+商品名称 与 费用类型/差旅标准行程类型 配置界面
 */
public class TaxCodeReflectItemFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final static Log log = LogFactory.getLog(TaxCodeReflectItemFormPlugin.class);

    private final static String EXPENSE_ITEM = "expenseitem";//费用类型

    private final static String ENTRY_EXPENSE_ITEM = "entryexpenseitem";//费用类型分录

    /**
     * Entry listing the allowed items; its "isdefault" row is the one mirrored into the header
     * item field.
     */
    private final static String EXPENSE_ITEM_RANGE_ENTRY = "expitemrange";//费用类型范围分录

    private final static String EXPENSE_ITEM_DEFAULT = "isdefault";//费用类型默认

    @Override
    public void registerListener(EventObject e) {
        // Controls the current form lacks come back null and are skipped, so forms missing one of
        // these fields still load.
        List<String> controlIds = Arrays.asList(new String[]{"bill_org", "expenseitem", "entryexpenseitem"});
        for (String id : controlIds) {
            BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(id);
            if (basedataEdit != null)
                basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = ((Control) event.getSource()).getKey();
        FormShowParameter fsp = event.getFormShowParameter();
        List<QFilter> listQF = Lists.newArrayList();

        // With no creating org, the selector opens with its default caption and no filter, because
        // the switch is never reached.
        DynamicObject createorg = getModel().getDataEntity(true).getDynamicObject("createorg");
        if (createorg == null)
            return;
        Long companyId = (Long) createorg.getPkValue();
        switch(key) {
            case "bill_org":
                fsp.setCaption(ResManager.loadKDString("选择申请人部门", "TaxCodeReflectItemFormPlugin_0", "fi-er-formplugin", new Object[0]));
                // Departments under the company plus the company itself; for example, company 100
                // with subs 101 and 102 gives the filter id in [101, 102, 100].
                List<Long> deptList = OrgServiceHelper.getAllSubOrgWithoutCompany(companyId);
                deptList.add(companyId);
                QFilter bdFilter = new QFilter("id", "in", deptList);
                fsp.setCustomParam("isIncludeAllSub", true);
                ListShowParameter lsp = (ListShowParameter)fsp;
                lsp.getListFilterParameter().setFilter(bdFilter);
                break;
            case "expenseitem":
                fsp.setCaption(ResManager.loadKDString("选择费用项目", "TaxCodeReflectItemFormPlugin_1", "fi-er-formplugin", new Object[0]));
                // Only leaf expense items can be chosen; this replaces the whole list filter
                // parameter instead of adding to it.
                listQF.add(QFilter.of("isleaf=?", new Object[]{Boolean.valueOf(true)}));
                ((ListShowParameter)fsp).setListFilterParameter(new ListFilterParameter(listQF, (String) null));
                break;
            // Hides items already chosen in other range rows so the same item cannot be added
            // twice.
            case ENTRY_EXPENSE_ITEM:
                Set<Long> idsExist = getEntryItemIds();
                // When no row has an item yet, the selector is left unfiltered.
                if(idsExist.isEmpty()){
                    break;
                }
                QFilter qFilter = new QFilter("id", "not in", idsExist);
                ListShowParameter cardF7Param = (ListShowParameter)event.getFormShowParameter();
                // The same exclusion goes on both the tree and list filters, and a serialized copy
                // is passed as the "treeFilter" custom parameter.
                cardF7Param.getTreeFilterParameter().getQFilters().add(qFilter);
                cardF7Param.getListFilterParameter().getQFilters().add(qFilter);
                cardF7Param.setCustomParam("treeFilter", qFilter.toSerializedString());
                break;
        }
    }

    /**
     * Collects the item ids of all range rows, skipping rows with a null or 0 id, which are rows
     * with no item picked.
     */
    private Set<Long> getEntryItemIds() {
        DynamicObjectCollection collection = getModel().getEntryEntity(EXPENSE_ITEM_RANGE_ENTRY);
        return collection.stream()
                .map(e -> ErCommonUtils.getPk(e.get(ENTRY_EXPENSE_ITEM)))
                .filter(id -> id != null && !id.equals(0L))
                .collect(Collectors.toSet());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change in the change set is read; rowIndex is the entry row for entry
        // fields.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        //头明细联动
        if (proName.equals(getItemKey())) {
            // A header item change is copied into the default range row; if no row is default,
            // nothing is copied.
            int index = getDefaultRowIndex(EXPENSE_ITEM_RANGE_ENTRY, EXPENSE_ITEM_DEFAULT);
            if (index != -1) {
                // Writes happen in the model's init mode, so the two sync branches below do not
                // retrigger each other through this handler.
                getModel().beginInit();
                getModel().setValue(getEntryItemKey(), ErCommonUtils.getPk(newValue), index);
                getModel().endInit();
            }
        }

        if (proName.equals(getEntryItemKey())) {
            // An entry item change reaches the header only when its own row is the default one.
            boolean isDefault = changeData.getDataEntity().getBoolean(EXPENSE_ITEM_DEFAULT);
            if (isDefault) {
                getModel().beginInit();
                getModel().setValue(getItemKey(), ErCommonUtils.getPk(newValue));
                getModel().endInit();
            }
        }

        //明细选择默认
        if (proName.equals(EXPENSE_ITEM_DEFAULT) && Boolean.TRUE.equals(newValue)) {
            // Ticking a row as default copies its item to the header and clears the flag on all
            // other rows; unticking does nothing here.
            Object item = getModel().getValue(getEntryItemKey(), rowIndex);
            getModel().beginInit();
            getModel().setValue(getItemKey(), ErCommonUtils.getPk(item));
            updateDefault(EXPENSE_ITEM_RANGE_ENTRY, EXPENSE_ITEM_DEFAULT, rowIndex);
            getModel().endInit();
        }
        // Both views refresh after every property change, including changes that touch neither
        // field.
        getView().updateView(getItemKey());
        getView().updateView(EXPENSE_ITEM_RANGE_ENTRY);
    }

    /**
     * 更新默认值
     *
     * @param entryId   分录ID
     * @param fieldName 默认分录字段名字
     * @param curIndex  选中的索引
     */
    private void updateDefault(String entryId, String fieldName, int curIndex) {
        // Sets the flag to false on every row except curIndex, which keeps its value; with 3 rows
        // and curIndex 1, rows 0 and 2 are cleared.
        DynamicObjectCollection collection = getModel().getEntryEntity(entryId);
        getModel().beginInit();
        //选择后,其他都改为不默认
        for (int i = 0; i < collection.size(); i++) {
            if (i != curIndex) {
                getModel().setValue(fieldName, Boolean.FALSE, i);
            }
        }
        getModel().endInit();
    }

    /**
     * 获取默认行
     *
     * @param entryId   分录ID
     * @param fieldName 默认分录字段名字
     * @return 如果有默认返回索引，无默认返回-1
     */
    private int getDefaultRowIndex(String entryId, String fieldName) {
        // Returns the first flagged row, so if several rows are flagged, the lowest index wins.
        DynamicObjectCollection collection = getModel().getEntryEntity(entryId);
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            boolean aDefault = dynamicObject.getBoolean(fieldName);
            if (!aDefault) {
                continue;
            }
            return i;
        }
        return -1;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        // Only the Save operation is handled; other operations pass through untouched.
        if (event.getSource() instanceof Save) {
            DynamicObjectCollection invoiceOtherFactors = getModel().getEntryEntity(("entryentity"));
            List<String> goodsNameInfo = Lists.newArrayList();
            Set<Integer> indexesToRemove = new HashSet<>(0);
            for (int i = 0; i < invoiceOtherFactors.size(); i++) {
                DynamicObject invoiceOtherFactor = invoiceOtherFactors.get(i);
                // A row's key joins invoicefactor, mapfactor and inv_mappingtype; the first row
                // with a key is kept and later repeats are marked for removal.
                String info = invoiceOtherFactor.getString("invoicefactor") + invoiceOtherFactor.getString("mapfactor") + invoiceOtherFactor.getString("inv_mappingtype");
                // Rows with a blank mapfactor are removed even when they are unique.
                if(goodsNameInfo.contains(info) || StringUtils.isBlank(invoiceOtherFactor.getString("mapfactor"))){
                    indexesToRemove.add(i);
                }else {
                    goodsNameInfo.add(info);
                }
            }
            int[] indexArray = indexesToRemove.stream().mapToInt(idx -> idx).toArray();
            // All marked rows are deleted in a single call before the save continues.
            getModel().deleteEntryRows("entryentity",indexArray);


            // 【注意】此处仅处理费用单业务场景，非费用返直接退出
            String entityName = getModel().getDataEntity().getDataEntityType().getName();
            // The trip-item rate-type form has no default-item handling, so it stops after the
            // dedup step.
            if (entityName.equalsIgnoreCase("er_rel_tripitem_ratetype")) {
                return;
            }

            // 无默认情况下，取范围分录第一条
            int index = getDefaultRowIndex(EXPENSE_ITEM_RANGE_ENTRY, EXPENSE_ITEM_DEFAULT);
            // With no default row, the header takes the first range row's item; an empty range
            // leaves the header as it is.
            if (index == -1) {
                DynamicObjectCollection expenseRange = getModel().getEntryEntity(EXPENSE_ITEM_RANGE_ENTRY);
                if (expenseRange.size() > 0) {
                    Object entryItem = expenseRange.get(0).get(getEntryItemKey());
                    getModel().setValue(getItemKey(), entryItem);
                }
            }
        }
    }

    /**
     * 根据单据动态获取费用项目或行程类型
     */
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        // Matches by substring: "er_rel_expense_" gives ExpenseItem, "er_rel_trip" gives TripItem,
        // and any other name also falls back to ExpenseItem.
        String name = getModel().getDataEntityType().getName();
        if (name.contains("er_rel_expense_")) {
            return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
        } else if (name.contains("er_rel_trip")) {
            return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
        }
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }


    /**
     * 获取Item Key
     */
    protected String getItemKey() {
        return getBillType().getItem();
    }

    /**
     * 获取范围分录Item Key
     */
    protected String getEntryItemKey() {
        // If getItem returns "expenseitem", this gives "entryexpenseitem", the range-entry field
        // used in the F7 filter above.
        return "entry" + getBillType().getItem();
    }
}
