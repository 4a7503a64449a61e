/*
 * Writes rows returned by the entry import form into one entry grid of a bill model. setEntryData
 * clears the entry first in "cover" mode, then appends one row per row map. For each non-blank
 * cell it calls both setColumnData overloads; the parent-index overload is empty here and exists
 * for subclasses. The single-row overload strips the column suffix and finds the property, and
 * dealWithPropType converts the text by property type before setting it. Row errors are gathered
 * and published to page-cache "task_error", and progress to "task_percent"; the budget-query flag
 * is switched off during the import and restored afterward.
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class AbstractEntryModelDataHandler {
    private static final Log logger = LogFactory.getLog(AbstractEntryModelDataHandler.class);
    /**
     * Entry key whose rows are created, cleared in "cover" mode and deleted when a row fails; when
     * it is empty, failed rows are not deleted.
     */
    private String entryId = "";

    public AbstractEntryModelDataHandler(String entryId) {
        this.entryId = entryId;
    }

    public String getEntryId() {
        return this.entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {
        // "cover" clears the entry before import; any other value, including null, appends to the
        // existing rows.
        String imptMethod = (String) returnData.get("imptmethod");
        this.imptMethod(model, imptMethod);

        // Each map holds field key to cell text plus "excelrow" for messages; a null list would
        // fail at size().
        List<Map<String, String>> rowDatas = (List) returnData.get("rowDatas");
        // The budget-query flag is saved and turned off for the whole import, then restored after
        // the loop, where budget amount fields are rebuilt once if it was on.
        Boolean isQueryBudgetFlag = BudgetCommonUtil.getIsQueryBudgetFlag(pageCache);
        BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, false);
        // The batch-import marker stays on for every row except the last, which is processed after
        // the flag is cleared inside the loop.
        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, true);
        StringBuilder errorInfo = new StringBuilder();
        for (int rowNum = 0; rowNum < rowDatas.size(); ++rowNum) {
            Map<String, String> row = rowDatas.get(rowNum);
            if (rowNum == rowDatas.size() - 1) {
                ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
            }
            // Every cell of this row map is written at this new row index.
            int rowIndex = model.createNewEntryRow(this.getEntryId());

            try {
                row.forEach((key, value) -> {
                    // Blank cells write nothing, so the new row keeps whatever the model gives it.
                    if (StringUtils.isBlank(value)) {
                        return;
                    }
                    this.setColumnData(row, rowIndex, key, model, view, errorInfo);
                    this.setColumnData(row, rowIndex, 0, key, model, view, errorInfo);
                });
            } catch (Exception e) {
                // A failing cell drops the whole row, but only if the index is still inside the
                // entry.
                if (!this.getEntryId().isEmpty() && rowIndex < model.getEntryRowCount(this.getEntryId())) {
                    model.deleteEntryRow(this.getEntryId(), rowIndex);
                }
                // Produces a line such as "第 12 行: <message>", and falls back to the exception
                // text when the message is null.
                errorInfo.append(ResManager.loadKDString("第", "AbstractEntryModelDataHandler_0", "fi-er-formplugin", new Object[0])).append(row.get("excelrow")).append(ResManager.loadKDString("行: ", "AbstractEntryModelDataHandler_1", "fi-er-formplugin", new Object[0])).append(e.getMessage() == null ? e.toString() : e.getMessage()).append("\n");
                logger.info("EntryImport >> 数据导入存在异常 >> " + e);
            } finally {
                // Errors are republished after each row, so "task_error" reflects progress
                // mid-import.
                if (!"".equals(errorInfo.toString())) {
                    view.getPageCache().put("task_error", errorInfo.toString());
                }
            }
            // Updated on rows 1, 4, 7 and so on; with 30 rows at rowNum 7 this gives (6/30)*100 =
            // 20.0, and the regex strips ".0" to leave "20". The value never reaches 100 here; the
            // caller sets it in its finally block.
            if (rowNum % 3 == 1) {
                view.getPageCache().put("task_percent", String.valueOf((float) (rowNum - 1) / (float) rowDatas.size() * 100.0F).replaceAll("\\.[0-9]*", ""));
            }
        }
        if (!"".equals(errorInfo.toString())) {
            view.getPageCache().put("task_error", errorInfo.toString());
        }
        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
        BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, isQueryBudgetFlag);
        if (isQueryBudgetFlag) {
            BudgetCommonUtil.buildBudgetAmountField(view);
        }
    }

    /**
     * "cover" removes all existing rows of the entry before new ones are added.
     */
    protected void imptMethod(IDataModel model, String imptMethod) {
        if (StringUtils.equals("cover", imptMethod)) {
            model.deleteEntryData(this.getEntryId());
        }

    }

    /**
     * Hook for subclasses that fill child entries of the new row; it does nothing here.
     */
    public void setColumnData(Map<String, String> row, int rowIndex, int parentIndex, String key, IDataModel model
            , IFormView view, StringBuilder errorInfo) {
    }

    public void setColumnData(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view, StringBuilder errorInfo) {
        String value = row.get(key);
        String excelKey = key;
        // Columns whose key contains ".name" are never written; only the id or number forms set
        // values.
        if (StringUtils.isEmpty(value) || key.contains(".name")) {
            return;
        }
        // ".id" columns set the raw id on the field, with no type conversion.
        if (key.endsWith(".id")) {
            model.setValue(key.replace(".id", ""), value, rowIndex);
            return;
        }
        // "currency.number" becomes property "currency"; excelKey keeps the original key so
        // dealWithPropType reads the same cell.
        key = key.replace(".number", "");//去掉 .number
        IDataEntityProperty property = model.getProperty(key);
        // Columns that match no model property are skipped without an error.
        if (property == null) {
            return;
        }
        this.dealWithPropType(row, rowIndex, excelKey, model, view, errorInfo, property);
    }

    protected void dealWithPropType(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view, StringBuilder errorInfo, IDataEntityProperty property) {
        // Repeats the guards of setColumnData, so subclasses calling this directly get the same
        // handling.
        String value = row.get(key);
        if (StringUtils.isEmpty(value) || key.contains(".name")) {
            return;
        }
        if (key.endsWith(".id")) {
            model.setValue(key.replace(".id", ""), value, rowIndex);
            return;
        }
        // "sharemethod" is never written by this method.
        if (StringUtils.equals(key, "sharemethod")) {
            return;
        }
        key = key.replace(".number", "");//去掉 .number
        logger.info("---key---value---index---" + key + "," + value + "," + rowIndex);
        // "payterms" is length-checked like a text area even though it is cast as a plain
        // TextProp.
        if (property instanceof TextAreaProp || "payterms".equals(key)) {
            TextProp p = null;
            if ("payterms".equals(key)) {
                p = (TextProp) property;
            } else {
                p = (TextAreaProp) property;
            }
            // A max length of 0 means no limit; for example, a limit of 255 and a 300-character
            // value keeps the first 255 characters and adds a warning line.
            if (p.getMaxLenth() > 0 && value.length() > p.getMaxLenth()) {
                errorInfo.append(ResManager.loadKDString("第", "AbstractEntryModelDataHandler_0", "fi-er-formplugin",
                        new Object[0])).append(row.get("excelrow")).append(ResManager.loadKDString
                        ("行: \"", "AbstractEntryModelDataHandler_11", "fi-er-formplugin",
                                new Object[0])).append(property.getDisplayName().getLocaleValue())
                        .append(ResManager.loadKDString("\"字段数据超出最大限制, 已截取有效部分。\n",
                                "AbstractEntryModelDataHandler_12", "fi-er-formplugin",
                                new Object[0]));
                value = value.substring(0, p.getMaxLenth());
            }
            model.setValue(key, value, rowIndex);
        } else if (property instanceof ItemClassProp) {
            // For item-class fields, the type column's display text is matched against the type
            // combo's names; the matched item value is set on the type field and used as the
            // entity to look up.
            ItemClassProp itemClassProp = (ItemClassProp) property;
            String typePropName = itemClassProp.getTypePropName();
            String dataType = row.get(typePropName);
            String dataTypeNumber = "";
            ItemClassTypeProp typeProp = (ItemClassTypeProp) model.getProperty(typePropName);
            List<ValueMapItem> comboItems = typeProp.getComboItems();
            Iterator typeIterator = comboItems.iterator();

            while (typeIterator.hasNext()) {
                ValueMapItem item = (ValueMapItem) typeIterator.next();
                if (StringUtils.equals(dataType, item.getName().getLocaleValue())) {
                    dataTypeNumber = item.getValue();
                    model.setValue(typePropName, item.getValue(), rowIndex);
                    break;
                }
            }

            // The lookup field is "number" unless the entity is basedata with its own number
            // property.
            String numberProperty = "number";
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataTypeNumber);
            if (dataEntityType instanceof BasedataEntityType) {
                numberProperty = ((BasedataEntityType) dataEntityType).getNumberProperty();
            }
            // A cached record found by number sets its id; otherwise setItemValueByNumber is tried
            // with the raw text.
            DynamicObject classItemBaseDataDym = BusinessDataServiceHelper.loadSingleFromCache(dataTypeNumber, "id", (new QFilter(numberProperty, "=", value)).toArray());
            if (classItemBaseDataDym != null) {
                model.setValue(key, classItemBaseDataDym.get("id"), rowIndex);
            } else {
                model.setItemValueByNumber(key, value, rowIndex);
            }
        } else if (property instanceof BasedataProp || property instanceof CurrencyProp) {
            BasedataProp baseProp = (BasedataProp) property;
            // Looks up the base entity in the cache by "number" and falls back to
            // setItemValueByNumber when nothing is found.
            DynamicObject basedataDOFromCache = BusinessDataServiceHelper.loadSingleFromCache(baseProp.getBaseEntityId(), "id",
                    new QFilter[]{QFilter.of("number=?", new Object[]{value})});
            if (basedataDOFromCache != null) {
                model.setValue(key, basedataDOFromCache.get("id"), rowIndex);
            } else {
                model.setItemValueByNumber(key, value, rowIndex);
            }
        } else if (property instanceof BooleanProp) {
            // Only the exact text "是" gives true; any other non-blank text gives false.
            if ("是".equals(value)) {
                model.setValue(key, true, rowIndex);
            } else {
                model.setValue(key, false, rowIndex);
            }
        } else if (property instanceof ComboProp) {
            // Combo text is matched against the display names of the control's items; when no name
            // matches, nothing is set.
            ComboEdit type = view.getControl(key);
            ComboProp itemProp = (ComboProp) type.getProperty();
            List<ValueMapItem> comboItems = itemProp.getComboItems();
            Iterator comboIterator = comboItems.iterator();

            while (comboIterator.hasNext()) {
                ValueMapItem item = (ValueMapItem) comboIterator.next();
                if (StringUtils.equals(value, item.getName().getLocaleValue())) {
                    model.setValue(key, item.getValue(), rowIndex);
                    return;
                }
            }
        } else if (property instanceof AmountProp || property instanceof DecimalProp) {
            // Non-numeric text throws NumberFormatException, which setEntryData catches; it
            // deletes the row and records the message.
            BigDecimal amount = new BigDecimal(value);
            logger.info("---amount---index---" + amount + "," + rowIndex);
            model.setValue(key, amount, rowIndex);
            logger.info("---after set amount value---index---" + model.getValue(key, rowIndex) + "," + rowIndex);
        } else {
            model.setValue(key, value, rowIndex);
        }

        logger.info("---after set value---index---" + model.getValue(key, rowIndex) + "," + rowIndex);
    }
}
