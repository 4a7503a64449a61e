/*
 * Imports spreadsheet rows into the allocation entry expenseentryentity_rule of a form's data
 * model. setEntryData can clear the entry first, then creates one new row per imported row and
 * writes each cell through setColumnData, which turns the text into the field's type: base data by
 * number, combo items by display name, booleans, decimals, or text cut to length. After each cell,
 * the form's sharemethod value decides extra work for the row: zeroing the rate for average
 * allocation, or linking the row to a source expense entry for amount allocation. Messages are
 * gathered into one text stored in the page cache as task_error, progress goes to task_percent,
 * and rows with a bad source row number are deleted at the end.
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class ShareEntryImportDataHandler extends AbstractEntryModelDataHandler {

    private static final Log logger = LogFactory.getLog(ShareEntryImportDataHandler.class);

    /**
     * Ties the handler to expenseentryentity_rule, the same entry that setEntryData fills and
     * later trims.
     */
    public ShareEntryImportDataHandler() {
        super("expenseentryentity_rule");
    }

    @Override
    public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {
        // Kept only when no cell is processed; otherwise it is replaced after every cell by the
        // normalized form value.
        String sharemethod="rate";//默认按比例
        Object imptMethod = returnData.get("imptmethod");
        // "cover" replaces the existing rows; any other import method, or none, appends after
        // them.
        if (imptMethod != null && "cover".equals(imptMethod)) { // 覆盖时先删除单据体
            List<IDataEntityProperty> entries = new ArrayList<>();
            entries.add(model.getProperty("expenseentryentity_rule"));
            for (IDataEntityProperty entry : entries) {
                if (entry != null) {
					model.deleteEntryData(entry.getName());
                }
            }
        }
		List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
        // The batch-import flag stays true while rows are written. It is turned off just before
        // the last row is processed and again at the end, so it is cleared even when there are no
        // rows.
        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, true);
		StringBuilder errorInfo = new StringBuilder();

		model.beginInit();
        // All rows are created up front, so rowIndex[i] is the model row for rowDatas.get(i);
        // these indexes stay valid because no row is removed until the loop ends.
        int[] rowIndex = model.batchCreateNewEntryRow("expenseentryentity_rule", rowDatas.size());//新增n行并获取各行行号
		model.endInit();

		List<Integer> deleteRows = Lists.newArrayList();

		for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
			Map<String, String> row = rowDatas.get(rowNum);
			if (rowNum == rowDatas.size() - 1) {
                ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
			}

            // One try covers all cells of a row, so an exception from any cell, such as a
            // non-numeric amount or row number, records an error for the row and skips its
            // remaining cells, while the row itself stays in the entry.
            try {
                for (String key : row.keySet()) {
                    this.setColumnData(row,rowIndex[rowNum], key, model, view, errorInfo);
                    // 判断分摊方式
					String sharemethodStr = model.getValue("sharemethod").toString();
                    if (sharemethodStr != null) {
                        if (StringUtils.equals(sharemethodStr, "avg") || StringUtils.equals(sharemethodStr, ResManager.loadKDString("金额平均",
                                    "ShareEntryImportDataHandler_12", "fi-er-formplugin", new Object[0]))) {
                             sharemethodStr= "avg";
                        } else if (StringUtils.equals(sharemethodStr, "amount") || StringUtils.equals(sharemethodStr, ResManager.loadKDString("金额分摊",
                                    "ShareEntryImportDataHandler_19", "fi-er-formplugin", new Object[0]))) {
                             sharemethodStr="amount";
					}else{
							sharemethodStr ="rate";
						}
						sharemethod=sharemethodStr;
					}
                    // Because this runs after every cell, the row's rate ends up zero under
                    // average allocation whatever column order the sheet has.
                    if (StringUtils.equals(sharemethod, "avg")) {//按平均
                        model.beginInit();
                        // 平均时，分摊比例置0
                        model.setValue("sharerate_comrule", BigDecimal.ZERO, rowIndex[rowNum]);
                        model.endInit();
                    }
                    // 币别和分摊源id
                    if (StringUtils.equals(sharemethod, "amount")) {
                        String entityProp;
						// Share bills keep their source rows in expenseentryentity_wait with
						// currency entrycurrency_wait; other bills use expenseentryentity and
						// entrycurrency.
						if(ErEntityTypeUtils.isShareBill(view.getEntityId())){
								entityProp = "expenseentryentity_wait";
							}else{
								entityProp = "expenseentryentity";
							}
                        DynamicObjectCollection expenEntrys = model.getEntryEntity(entityProp);
                        // Linking happens only on the sharewaitseq_comrule cell, which
                        // setColumnData skips, so this is the only place that column is applied;
                        // with no source rows the cell is ignored without an error.
                        if (expenEntrys != null && expenEntrys.size() > 0
                                && StringUtils.equals(key, "sharewaitseq_comrule")) {
                            // The sheet gives a 1-based source row number: "3" becomes index 2,
                            // while "0" becomes -1 and fails the range check below.
                            int expenEntryIndex = Integer.parseInt(row.get(key))-1;//分摊源行号
                            if (expenEntryIndex >= 0 && expenEntryIndex < expenEntrys.size()) {
                                DynamicObject expenEntry = expenEntrys.get(expenEntryIndex);
                                int seq = expenEntry.getInt("seq");
								Long entryId1 = (Long) expenEntry.getPkValue();//分摊源entryid
                                // A source entry that has not been saved yet has pk 0. It is given
                                // a newly generated id so the allocation row can reference it.
                                if (Objects.equals(entryId1, 0L)) {
									entryId1 = ORM.create().genLongId(view.getEntityId());//未提交状态(单据中尚无分录id)
									expenEntry.set("id", entryId1);
								}
								DynamicObject entryCurrency;
                                if(ErEntityTypeUtils.isShareBill( view.getEntityId()))
								{
									entryCurrency = expenEntry.getDynamicObject("entrycurrency_wait");
								}else{
									entryCurrency = expenEntry.getDynamicObject("entrycurrency");
								}
								model.beginInit();
                                // The row stores the source entry's own seq, id and currency
                                // rather than the typed number.
                                model.setValue("sharewaitseq_comrule", seq, rowIndex[rowNum]);
								model.setValue("sharewaitid_comrule", entryId1, rowIndex[rowNum]);
                                model.setValue("sharecurrency_comrule", entryCurrency, rowIndex[rowNum]);
								model.endInit();
                            } else {
								// An out-of-range number is reported with the sheet row from
								// excelrow, and the row is queued instead of removed now, since
								// removing it here would shift the indexes in rowIndex.
								errorInfo.append(ResManager.loadKDString("第", "ShareEntryImportDataHandler_0",
										"fi-er-formplugin", new Object[0])).append(row.get("excelrow"))
                                        .append(ResManager.loadKDString("行: ", "ShareEntryImportDataHandler_9",
												"fi-er-formplugin", new Object[0]));
                                errorInfo.append(ResManager.loadKDString("待摊行号异常，请重新引入。",
												"ShareEntryImportDataHandler_20", "fi-er-formplugin", new Object[0]))
										.append("\n");
								deleteRows.add(rowIndex[rowNum]);
							}
						}
					}
                }
            } catch (Exception e) {
                errorInfo.append(ResManager.loadKDString("第", "ShareEntryImportDataHandler_0", "fi-er-formplugin",
                        new Object[0])).append(row.get("excelrow"));
				errorInfo.append(ResManager.loadKDString("行: ", "ShareEntryImportDataHandler_9", "fi-er-formplugin",
						new Object[0]))
						.append(e.getMessage() == null ? e.toString() : e.getMessage()).append("\n");
                logger.info("EntryImport >> 数据导入存在异常 >> ", e);
            }

            // 记录百分比
            if (rowNum % 3 == 1) {
                view.getPageCache().put("task_percent",
                        String.valueOf(((float) rowNum - 1) / rowDatas.size() * 100).replaceAll("\\.[0-9]*", ""));
            }
        }

			// task_error is written only when at least one message was collected; otherwise the
			// page cache is left as it was.
			if(!"".equals(errorInfo.toString())){
				view.getPageCache().put("task_error", errorInfo.toString());
			}

		if(!deleteRows.isEmpty()) {
			// All rows with an invalid source row number are removed in one call, after every row
			// has been processed.
			model.deleteEntryRows("expenseentryentity_rule", deleteRows.stream().mapToInt(i -> i).toArray());
			logger.info("EntryImport >> 删除待摊行号异常行 >> ");
		}

        ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
    }

    /**
     * Writes one cell into row rowIndex. Blank cells are skipped and keep the new row's defaults.
     * ".name" columns are ignored, ".id" columns are written directly with that suffix removed,
     * and ".number" is stripped so the rest is matched by property type. Unknown fields,
     * sharemethod and sharewaitseq_comrule are not written here.
     */
    @Override
	public void setColumnData(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view,
                              StringBuilder errorInfo) {
        String value = row.get(key);
		if (!StringUtils.isEmpty(value)) {
            if (key.contains(".name")) {// 优先ID，其次value
                return;
            } else if (key.endsWith(".id")) {
				model.setValue(key.replace(".id", ""), value, rowIndex);
				return;
			}
			key = key.replace(".number", "");// 基础资料编码处理
			IDataEntityProperty property = model.getProperty(key);
            if (property == null) {
                return;
            }

            if (StringUtils.equals(key, "sharemethod") || StringUtils.equals(key, "sharewaitseq_comrule")) {
                return;
            }

            // Text longer than the field's maximum is cut to it with a warning for the row, e.g.
            // 60 characters into a 50-character field keep the first 50; a maximum of 0 or less is
            // not checked.
            if (property instanceof TextAreaProp) {
                TextAreaProp text = (TextAreaProp) property;
                if (text.getMaxLenth() > 0 && value.length() > text.getMaxLenth()) {
                    errorInfo.append(ResManager.loadKDString("第", "AbstractEntryModelDataHandler_0",
                            "fi-er-formplugin", new Object[0])).append(row.get("excelrow"));
                    errorInfo.append(ResManager.loadKDString("行: \"",
                            "AbstractEntryModelDataHandler_11", "fi-er-formplugin", new Object[0]));
                    errorInfo.append(property.getDisplayName().getLocaleValue())
                            .append(ResManager.loadKDString("\"字段数据超出最大限制, 已截取有效部分。\n",
                                    "AbstractEntryModelDataHandler_12",
                                    "fi-er-formplugin", new Object[0]))
							.append("\n");
                    value = value.substring(0, text.getMaxLenth());
                }
				model.setValue(key, value, rowIndex);
			}else if(property instanceof ItemClassProp){
				ItemClassProp itemClassProp = (ItemClassProp) property;
				// The companion type field's text is taken from the same row and matched against
				// its display names; the matching item's value is stored in the type field and
				// used as the entity to search.
				String typePropName = itemClassProp.getTypePropName();
				String dataType = row.get(typePropName);
				String dataTypeNumber = "";
				ItemClassTypeProp typeProp = (ItemClassTypeProp) model.getProperty(typePropName);
				List<ValueMapItem> comboItems = typeProp.getComboItems();
				for(ValueMapItem item:comboItems){
					if(StringUtils.equals(dataType, item.getName().getLocaleValue())){
						dataTypeNumber = item.getValue();
						model.setValue(typePropName, item.getValue(),rowIndex);
						break;
					}
				}
				// The number property is taken from the entity's metadata when it is base data,
				// falling back to "number".
				String numberProperty = "number";
				IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataTypeNumber);
				if (dataEntityType instanceof BasedataEntityType) {
					numberProperty = ((BasedataEntityType) dataEntityType).getNumberProperty();
				}
				DynamicObject classItemBaseDataDym = BusinessDataServiceHelper.loadSingleFromCache(dataTypeNumber, "id", new QFilter(numberProperty, "=", value).toArray());
				if(classItemBaseDataDym!=null){
					model.setValue(key, classItemBaseDataDym.get("id"), rowIndex);
					return;
				}
				// When no record matches that number, the model's own lookup by number is tried.
				model.setItemValueByNumber(key, value, rowIndex);
			}else if ((property instanceof BasedataProp) || (property instanceof CurrencyProp)) { // 基础资料,币别
                // Currency fields follow the same path as base data: the record id is looked up by
                // number in the base entity, else the model's lookup by number is used.
                BasedataProp baseProp = (BasedataProp) property;
                DynamicObject basedataDOFromCache = BusinessDataServiceHelper.loadSingleFromCache(
                        baseProp.getBaseEntityId(), "id", new QFilter[] { QFilter.of("number=?", value) });
                if (basedataDOFromCache != null) {
                    model.setValue(key, basedataDOFromCache.get("id"), rowIndex);
                } else {
                    model.setItemValueByNumber(key, value, rowIndex);
                }
            } else if (property instanceof BooleanProp) { // 是否
                // Only the exact text 是 sets true; any other non-empty text sets false.
                if ("是".equals(value)) {
                    model.setValue(key, Boolean.TRUE, rowIndex);
                } else {
                    model.setValue(key, Boolean.FALSE, rowIndex);
                }
            } else if (property instanceof ComboProp) { // 下拉列表
                // Options are read from the view's control and matched by localized display name;
                // text that matches none leaves the field unchanged and adds no message.
                ComboEdit type = (ComboEdit)view.getControl(key);
                ComboProp itemProp = (ComboProp) type.getProperty();
                List<ValueMapItem> comboItems = itemProp.getComboItems();
				for(ValueMapItem item:comboItems){
					if(StringUtils.equals(value, item.getName().getLocaleValue())){
						model.setValue(key, item.getValue(),rowIndex);
						return ;
					}
				}
			}else if ((property instanceof AmountProp) || (property instanceof DecimalProp)) {//金额
				// Non-numeric text makes the BigDecimal constructor throw NumberFormatException,
				// which setEntryData catches and reports for the row.
				BigDecimal amount = new BigDecimal(value);
				model.setValue(key, amount, rowIndex);
				return ;
			} else if (property instanceof TextProp) { // 文本类型
                TextProp text = (TextProp) property;
                if (text.getMaxLenth() > 0 && value.length() > text.getMaxLenth()) {
                    errorInfo.append(ResManager.loadKDString("第", "AbstractEntryModelDataHandler_0",
                            "fi-er-formplugin", new Object[0])).append(row.get("excelrow"));
                    errorInfo.append(ResManager.loadKDString("行: \"",
                            "AbstractEntryModelDataHandler_11", "fi-er-formplugin", new Object[0]));
                    errorInfo.append(property.getDisplayName().getLocaleValue())
                            .append(ResManager.loadKDString("\"字段数据超出最大限制, 已截取有效部分。\n",
                                    "AbstractEntryModelDataHandler_12",
                                    "fi-er-formplugin", new Object[0]))
							.append("\n");
                    value = value.substring(0, text.getMaxLenth());
                }
				model.setValue(key, value, rowIndex);
			} else {
				// Any other property type receives the raw text unchanged.
				model.setValue(key, value, rowIndex);
            }
        }
    }
}
