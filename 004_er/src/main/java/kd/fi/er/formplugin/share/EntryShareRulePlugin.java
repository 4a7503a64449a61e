/*
 * Keeps the share-rule data on the expense rows consistent while the user edits it.
 * propertyChanged handles four edits. A share method change zeroes the share amount, base amount
 * and rate on every rule row through setRelateAmountToZero. A share rule change resets each
 * expense row's rule sub-entry to one fresh row. Amount edits copy the value and re-apply the
 * entry currency. Rows of the currently selected expense row are changed through the data model,
 * and rows of other expense rows are changed directly on their DynamicObjects. entryRowClick,
 * hooked up in registerListener, clears the share period whenever the user moves to another
 * expense row.
 */
package kd.fi.er.formplugin.share;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

import org.apache.commons.lang3.StringUtils;

public class EntryShareRulePlugin extends CommonShareRulePlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        // The base plugin registers its listeners first, so the row-click hook below is added on
        // top of them rather than replacing them.
        super.registerListener(e);
        Control expenEntry = this.getControl("expenseentryentity");
        // If the key is missing or bound to another control type, no row-click listener is added
        // and the share period is not cleared on row switches.
        if (expenEntry instanceof EntryGrid){
            ((EntryGrid)expenEntry).addRowClickListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first ChangeData is read, so rowIndex and parentRowIndex come from the first
        // changed row; for the rule-row amount fields parentRowIndex is the owning expense row.
        Object propNewValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection expenEntrys;
        // Rows at this index are edited through the model so the visible grid follows; rows at
        // other indexes are edited silently on the data entity.
        int expenEntryIndex = dataModel.getEntryCurrentRowIndex("expenseentryentity");
        switch (propName){
            // 分摊方式变化 置分摊金额、分摊本位币金额、分摊比例为0
            case "sharemethod":
                this.setRelateAmountToZero(expenEntryIndex,"shareamount_comrule",
                        "shareappamount_comrule","sharerate_comrule");
                break;
            case "sharerule":
                // 按组织规则取值时 清空分摊期间
                if (StringUtils.equals("orgrule",String.valueOf(propNewValue) )){
                    dataModel.setValue("sharerule_startdate", null);
                    dataModel.setValue("sharerule_enddate", null);
                }
                // 费用单据行 分摊月律行数>0时，当前行清空分摊月律，其它费用单据行分摊月律置空处理
                // 分摊月律行数<1时，当前行新增一行，其它费用单据行新增一行，只需要录入日期，其它置空
                expenEntrys = dataModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
                // Example: with three expense rows and current index 1, row 1 loses its rule rows
                // via deleteEntryData and gets one row via createNewEntryRow; rows 0 and 2 are
                // cleared and get one row whose entrymonth_monthrule is bizdate.
                if (expenEntrys != null && expenEntrys.size() > 0) {
                    for (int index = 0 ; index < expenEntrys.size() ; index++){
                        DynamicObjectCollection ruleEntrys  = expenEntrys.get(index).getDynamicObjectCollection("expenseentryentity_rule") ;
                        if (ruleEntrys != null && ruleEntrys.size() > 0){
                            //clear entry rule
                            if (expenEntryIndex == index){
                                dataModel.deleteEntryData("expenseentryentity_rule");
                            }else{
                                ruleEntrys.clear();
                            }
                        }
                        // The size is checked again after the clear above, so a row that had rule
                        // rows and a row that had none both end with exactly one row; a null
                        // collection is skipped.
                        if (ruleEntrys != null && ruleEntrys.size() < 1){
                            //new rule entry
                            if (expenEntryIndex == index){
                                dataModel.createNewEntryRow("expenseentryentity_rule");
                            }else{
                                // 只用录入日期，其它置空
                                DynamicObject ruleEntry = ruleEntrys.addNew();
                                ruleEntry.set("entrymonth_monthrule",dataModel.getValue("bizdate"));
                            }
                        }
                    }
                }

                break;
            // 分摊金额公司本位币变化时，实时刷新 币别
            case "shareamount_comrule":
                // There is no break after this copy, so execution falls through to the currency
                // refresh of the next case.
                dataModel.setValue("shareappamount_comrule", propNewValue, rowIndex, parentRowIndex);
                // 继续刷新币别
            case "shareappamount_comrule":
                // The current currency is read first and nulled inside beginInit/endInit, then set
                // back outside init, so only the final setValue is seen as a change and
                // currency-dependent logic reruns with the same currency.
                DynamicObject entrycurrency = (DynamicObject) dataModel.getValue("entrycurrency", parentRowIndex);
                dataModel.beginInit();
                dataModel.setValue("entrycurrency", null, parentRowIndex);
                dataModel.endInit();
                dataModel.setValue("entrycurrency", entrycurrency, parentRowIndex);
                break;
        }
    }


    /**
     * Sets each given field to zero on every rule row of every expense row. Example: with current
     * index 0, where row 0 has two rule rows and the three fields are passed, this makes six model
     * setValue calls with (rule row, expense row) indexes. Rule rows of other expense rows are set
     * directly without model events.
     */
    private  void setRelateAmountToZero(int expenCurEntryIndex, String... amountFields){
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection expenEntrys = dataModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        if (expenEntrys != null && expenEntrys.size() > 0){
            for (int index = 0 ; index < expenEntrys.size() ; index++){
                DynamicObjectCollection ruleEntrys = expenEntrys.get(index).getDynamicObjectCollection("expenseentryentity_rule");
                if (ruleEntrys != null && ruleEntrys.size() > 0){
                    for (int i = 0 ; i < ruleEntrys.size() ;i++){
                        if (expenCurEntryIndex == index){
                            // Copies are taken because the lambda below can capture only
                            // effectively final locals.
                            int finalI = i;
                            int finalIndex = index;
                            Arrays.stream(amountFields)
                                    .forEach(e->dataModel.setValue(e,BigDecimal.ZERO, finalI,finalIndex));
                        }else{
                            DynamicObject ruleEntry = ruleEntrys.get(i);
                            Arrays.stream(amountFields)
                                    .forEach(e->ruleEntry.set(e,BigDecimal.ZERO));
                        }

                    }
                }
            }
        }

    }

    @Override
    public void entryRowClick(RowClickEvent event) {
        // The cast holds in this class because registerListener adds this listener only to an
        // EntryGrid.
        EntryGrid source = (EntryGrid) event.getSource();
        String key = source.getKey();
        switch (key){
            // 费用单据行切换时，清空分摊期间字段及值
            case "expenseentryentity":
                IDataModel model = this.getModel();
                // Both period dates are cleared without a row index, so a period typed while one
                // expense row was selected does not stay shown for the next.
                model.setValue("sharerule_startdate",null);
                model.setValue("sharerule_enddate",null);
                break;
        }
    }


}
