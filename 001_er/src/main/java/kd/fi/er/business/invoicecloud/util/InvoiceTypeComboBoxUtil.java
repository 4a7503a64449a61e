/*
 * Builds invoice-type dropdown options from enabled records of the er_invoicetype entity and
 * applies them to form fields or list filter columns. Both construct methods first turn the view's
 * entity into a lookup id through getEntityId. They then ask MetaDataInvoiceTypeEntryEnum which
 * fields of that entity hold invoice types, and fill each matching control with items from
 * loadInvoiceTypesComboItems. That loader and the set-returning lookups all query the same entity
 * through QueryServiceHelper, reading only the columns they need. Nothing is cached, so each call
 * runs a fresh query.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.MetaDataInvoiceTypeEntryEnum;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;

/**
 * 发票类型下拉列表工具类
 */
public class InvoiceTypeComboBoxUtil {

    /**
     * Entity queried by every lookup in this class.
     */
    private static String ER_INVOICE_TYPE = "er_invoicetype";

    /**
     * Private so the class is never instantiated; all members are static.
     */
    private InvoiceTypeComboBoxUtil(){}

    /**
     * 对指定表单的所有发票类型字段设置下拉列表值。<br>
     * 如果当前元数据中未设置发票类型，则报错。
     *
     * @param model 数据模型
     * @param view 界面对象
     */
    public static void constructFormInvoiceTypeComboBox(IDataModel model, IFormView view) {
        // getEntityId swaps the view's entity for the first id of its EntityTypeEnum when
        // ErEntityTypeUtils recognises it, so the field lookup uses that id.
        String entityId = getEntityId(view.getEntityId());
        List<MetaDataInvoiceTypeEntryEnum> invoiceTypeNode = MetaDataInvoiceTypeEntryEnum.getInvoiceTypeNode(entityId);

        // An empty result only shows an error notification; the method goes on, still loads the
        // items, and the loop below does nothing.
        if (invoiceTypeNode.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString(
                "当前元数据未设置发票类型，请设置发票类型为基础资料【发票类型(发票云)】，并关闭InvoiceTypeComboBoxPlugin插件。",
                "InvoiceTypeComboBoxUtil_1", "fi-er-business"));
        }

        // 加载所有发票类型
        List<ComboItem> loadInvoiceTypesComboItems = (List<ComboItem>)loadInvoiceTypesComboItems(1);

        // Every field receives the same list instance; a field with no control on this view is
        // skipped.
        for (MetaDataInvoiceTypeEntryEnum metaData : invoiceTypeNode) {
            ComboEdit comboEdit = (ComboEdit)view.getControl(metaData.getFieldName());
            if (comboEdit != null) {
                comboEdit.setComboItems(loadInvoiceTypesComboItems);
            }
        }
    }

    /**
     * 对指定过滤字段设置下拉列表值。<br>
     * 如果当前元数据中未设置发票类型，则报错。
     *
     * @param model 数据模型
     * @param view 界面对象
     */
    public static void constructListFilterInvoiceTypeComboBox(IDataModel model, IFormView view,
        List<FilterColumn> filterColumns) {
        String entityId;
        // For a ListView the bill form id is resolved instead of the view's own entity id.
        if (view instanceof ListView) {
            entityId = getEntityId(((ListView)view).getBillFormId());
        } else {
            entityId = getEntityId(view.getEntityId());
        }
        List<MetaDataInvoiceTypeEntryEnum> invoiceTypeNode = MetaDataInvoiceTypeEntryEnum.getInvoiceTypeNode(entityId);

        // As above, the notification does not stop the method; with no fields the loop is skipped.
        if (invoiceTypeNode.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString(
                "当前元数据未设置发票类型，请设置发票类型为基础资料【发票类型(发票云)】，并关闭InvoiceTypeComboBoxPlugin插件。",
                "InvoiceTypeComboBoxUtil_1", "fi-er-business"));
        }

        for (MetaDataInvoiceTypeEntryEnum metaData : invoiceTypeNode) {
            // Only the first column whose field name equals the metadata field is updated; equals
            // is called on the column's name, so that name must not be null.
            Optional<FilterColumn> first =
                filterColumns.stream().filter(column -> column.getFieldName().equals(metaData.getFieldName()))
                    .findFirst();
            if (first.isPresent()) {
                // The branch depends on the column's runtime class: it is taken when that class is
                // CommonFilterColumn or one of its supertypes. A column matching neither branch
                // keeps its items, and each updated column triggers its own query and gets its own
                // list.
                if (first.get().getClass().isAssignableFrom(CommonFilterColumn.class)) {
                    ((CommonFilterColumn) first.get()).setComboItems(loadInvoiceTypesComboItems(1));
                } else if (first.get().getClass().isAssignableFrom(SchemeFilterColumn.class)) {
                    ((SchemeFilterColumn)first.get()).setComboItems(loadInvoiceTypesComboItems(1));
                }
            }
        }
    }

    /**
     * 加载启用的发票类型数据字典
     * 
     * @param returnType 返回值类型：1 返回 ComboItem 实例，2 返回 ValueMapItem 实例
     * @return 下拉项列表
     */
    public static List loadInvoiceTypesComboItems(int returnType) {

        // Only enabled types whose number is not "0" become items.
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter numberQFilter = new QFilter("number", "!=", "0");
        DynamicObjectCollection values = loadInvoiceTypes(new QFilter[] {enableQFilter, numberQFilter});

        // The list is raw so one loader can return either item type; a returnType other than 1 or
        // 2 still runs the query but returns an empty list.
        List comboItems = new ArrayList(values.size());

        for (DynamicObject type : values) {

            if (returnType == 1) {
                ComboItem item = new ComboItem();
                // The type number is the stored value and the name becomes the caption, wrapped in
                // a new LocaleString through setLocaleValue.
                item.setValue(type.getString("number"));
                LocaleString cn = new LocaleString();
                cn.setLocaleValue(String.valueOf(type.get("name")));
                item.setCaption(cn);
                item.setItemVisible(true);
                comboItems.add(item);
            } else if (returnType == 2) {
                ValueMapItem item = new ValueMapItem();
                item.setValue(type.getString("number"));
                LocaleString cn = new LocaleString();
                cn.setLocaleValue(String.valueOf(type.get("name")));
                item.setName(cn);
                item.setItemVisible(true);
                comboItems.add(item);
            }
        }

        return comboItems;

    }

    /**
     * Keys the items by invoice-type number; Collectors.toMap throws IllegalStateException if two
     * enabled types share a number.
     */
    public static Map<String, ComboItem> loadInvoiceTypesComboItemsMap() {
        return (Map<String, ComboItem>)loadInvoiceTypesComboItems(1).stream()
            .collect(Collectors.toMap(ComboItem::getValue, item -> item));
    }

    /**
     * 按条件查询发票类型动态对象集合
     * 
     * @param qFilters 查询条件
     * @return 发票类型编码与名称集合
     */
    public static DynamicObjectCollection loadInvoiceTypes(QFilter[] qFilters) {
        // Rows carry only number and name, and no order is requested, so dropdown order follows
        // the query result.
        return QueryServiceHelper.query(ER_INVOICE_TYPE, "number,name",qFilters);
    }

    /**
     * 获取元数据的顶级实体标识
     */
    private static String getEntityId(String entityId) {
        // A recognised id returns getEntityIds()[0] of its enum; an unrecognised id comes back
        // unchanged.
        EntityTypeEnum entityType = ErEntityTypeUtils.getEntityType(entityId);
        if (entityType != null) {
            return entityType.getEntityIds()[0];
        }
        return entityId;
    }

    /**
     * 获取电子发票的发票类型编码
     */
    public static Set<String> loadEInvoiceTypes(){
        // Unlike the dropdown loader, number "0" is not excluded here; the set collapses duplicate
        // numbers.
        QFilter qFilter = QFilter.of("enable='1' and iseinvoice='1'");
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "number", qFilter.toArray());
        return data.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 获取专票的发票类型编码
     */
    public static Set<String> loadSpecialInvoiceTypes(){
        QFilter qFilter = QFilter.of("enable='1' and isspecialinvoice='1'");
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "number", qFilter.toArray());
        return data.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }
    /**
     * 获取机动车发票类型编码
     */
    public static Set<String> loadVehicleInvoiceTypes(){
        return loadInvoiceTypes("istransportinvoice");
    }

    private static Set<String> loadInvoiceTypes(String field){
        // For field "istransportinvoice" the filter becomes enable='1' and istransportinvoice='1';
        // the name is inserted as text, so it must be a column of er_invoicetype.
        QFilter qFilter = QFilter.of(String.format("enable='1' and %s='1'", field));
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "number", qFilter.toArray());
        return data.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }
}
