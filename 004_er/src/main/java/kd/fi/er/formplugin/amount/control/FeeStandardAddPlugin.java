/*
 * Drives the entry form for a fee standard. When a new record is created, it defaults the cost
 * company from the creating org and derives the currency from both. The expense item picker is
 * restricted to a fixed subset. The chosen standard type decides which dimension fields are
 * visible and mandatory. The shared list of dimension records, loaded from er_standard_dimension,
 * is used three times: afterBindData hides every dimension field, dealStardardTypeVisible re-shows
 * those of the current type, and clearValidValue blanks them all when the type changes.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * @description: 费用标准的新增插件
 */
public class FeeStandardAddPlugin extends AbstractFormPlugin {
    /**
     * Key of the standard-type field; its "dimension" entries name the dimension fields this form
     * must show.
     */
    private static final String STARDARDTYPE = "stardardtype";
    private static final String EXPENSEITEM = "expenseitem";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a creating org nothing is defaulted, and the currency stays as created.
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
        if (createorg == null) {
            return;
        }
        // The accounting org resolved from the creating org becomes the default cost company.
        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId((Long) createorg.getPkValue(), true);
        // The currency is derived only after the cost company is set, because changeCurrency reads
        // both createorg and costcompany.
        if (this.getModel().getProperty("costcompany") != null) {
            this.getModel().setValue("costcompany", accountOrgId);
            changeCurrency();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit expense = (BasedataEdit) this.getControl(EXPENSEITEM);
        if (expense != null) {
            expense.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                    ListShowParameter cardF7Param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // Adds a filter to the picker's list so that only expense items whose
                    // isreimburseamountctl value is "3" can be chosen.
                    cardF7Param.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "=", "3"));
                }
            });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Each er_standard_dimension number is also the key of a dimension field on this form, so
        // every dimension field and the dimension panel start hidden before the current type
        // re-shows its own.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_standard_dimension", "number", new QFilter[]{});
        List<Object> collect = objectDynamicObjectMap.values().stream().map(it -> it.get("number")).collect(Collectors.toList());
        this.getView().setVisible(false, collect.toArray(new String[collect.size()]));
        this.getView().setVisible(false, new String[]{"fieldsetpanelap"});
        DynamicObject stardardtypeItem = this.getModel().getDataEntity().getDynamicObject(STARDARDTYPE);
        if (Objects.nonNull(stardardtypeItem)) {
            // Passing false keeps the bound values; defaults are written only when the user
            // changes the type.
            dealStardardTypeVisible(stardardtypeItem, false);
        }
        // Re-applies the visibility, must-input state and zero reset of otherstandamount to match
        // the saved otherstand flag.
        changeOtherStand((Boolean) this.getModel().getValue("otherstand"));
        // 汇总管控和关联费用标准默认不能录入
        this.getView().setEnable(Boolean.valueOf(false), "summarycontrol", "relatedstandard");
        // 是否汇总管控为是时，币别、最大费用标准、控制期间、期间内累计实际发生费用需锁定
        if ((Boolean) this.getModel().getValue("summarycontrol")) {
            this.getView().setEnable(Boolean.valueOf(false), "currency", "ctlnumber", "ctlperiod",
                    "actualreimexpense");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read, so the value applies to a single-value head field.
        Object newValue = valueSet[0].getNewValue();
        switch (propName) {
            case STARDARDTYPE:
                // Old dimension values are cleared before the new type's fields are shown, so
                // values entered for the previous type are not kept when their fields are hidden.
                clearValidValue();
                dealStardardTypeVisible((DynamicObject) newValue, true);
                break;
            case "costcompany":
                changeCurrency();
                // A cleared cost company still refreshes the currency but leaves the expense item
                // untouched.
                DynamicObject costcompany = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (costcompany != null) {
                    checkExpenseItemValid((Long) costcompany.getPkValue());
                }
                break;
            case "otherstand":
                // A null new value counts as false, which hides the field and resets it.
                boolean otherstand = Boolean.TRUE.equals(newValue);
                changeOtherStand(otherstand);
                break;
        }
    }

    /**
     * Ties must-input to visibility, so a hidden field is never mandatory; when switched off the
     * amount is reset to 0 so a hidden field keeps no value.
     */
    private void changeOtherStand(boolean otherstand) {
        ((FieldEdit) this.getControl("otherstandamount")).setMustInput(otherstand);
        this.getView().setVisible(otherstand, new String[]{"otherstandamount"});
        if (!otherstand) {
            this.getModel().setValue("otherstandamount", 0);
        }
    }

    /**
     * 校验费用项目有效性
     * --调整成本承担公司后，若已选的费用项目在新公司下无效，则清空费用项目
     */
    private void checkExpenseItemValid(Long newCostCompanyPk) {
        if (newCostCompanyPk == null) {
            return;
        }
        Object expenseitem = this.getModel().getValue(EXPENSEITEM);
        if (expenseitem == null) {
            return;
        }
        // Combines the expense-item basedata filter for the new company with an id match; an empty
        // result means the current item is not available to that company, and it is cleared.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(
                "er_expenseitemedit", newCostCompanyPk);
        DynamicObject single = BusinessDataServiceHelper.loadSingleFromCache(
                "er_expenseitemedit", "id",
                new QFilter[]{baseDataFilter, QFilter.of("id = ?", ((DynamicObject) expenseitem).getPkValue())});
        if (single == null) {
            this.getModel().setValue(EXPENSEITEM, null);
        }
    }

    private void changeCurrency() {
        // Writes the base currency computed from the creating org and the cost company; callers
        // set costcompany first.
        this.getModel().setValue("currency", BaseCurrencyServiceHelper.getBaseCurrencyId(this.getModel().getValue("createorg"), this.getModel().getValue("costcompany")));
    }

    private void dealStardardTypeVisible(DynamicObject dynamicObject, boolean setDefaultValue) {
        if (dynamicObject == null) {
            return;
        }
        // The panel is hidden first, so a type with no dimensions returns early with the panel
        // hidden.
        this.getView().setVisible(false, new String[]{"fieldsetpanelap"});
        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("dimension");
        if (objectCollection.size() == 0) {
            return;
        }
        // Each dimension row references a dimension record through fbasedataid, and that record's
        // number is the field key to show.
        List<String> dimensionNumber = objectCollection.stream()
                .map(it -> it.getDynamicObject("fbasedataid"))
                .map(it -> it.getString("number"))
                .collect(Collectors.toList());

        this.getView().setVisible(true, new String[]{"fieldsetpanelap"});

        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_standard_dimension", "number", new QFilter[]{});
        //不属于当前标准类型的维度字段
        List<Object> collect = objectDynamicObjectMap.values().stream().map(it -> it.get("number")).filter(it -> !dimensionNumber.contains(it)).collect(Collectors.toList());

        String[] showFields = new String[dimensionNumber.size()];
        dimensionNumber.toArray(showFields);
        this.getView().setVisible(true, showFields);
        this.getView().setVisible(false, collect.toArray(new String[collect.size()]));
        // Hidden fields stop being mandatory so validation does not ask for fields the user cannot
        // see; the loop below makes each shown field mandatory.
        for (Object hidden : collect) {
            FieldEdit hiddenEdit = (FieldEdit) this.getControl(String.valueOf(hidden));
            if (hiddenEdit != null) {
                hiddenEdit.setMustInput(false);
            }
        }
        for (String field : showFields) {
            FieldEdit fieldEdit = (FieldEdit) this.getControl(field);
            if (fieldEdit != null) {
                //设置为必录
                fieldEdit.setMustInput(true);
            }
        }
        // Defaults are applied only on a user-driven type change, so values loaded from a saved
        // record are not overwritten on bind.
        if (setDefaultValue) {
            setDefaultValue(showFields);
        }
    }

    /**
     * @description 设置默认值
     */
    private void setDefaultValue(String[] showFields) {
        // Reads the property metadata of this form's entity; only FieldProp properties carry a
        // default value, so other property kinds are left as they are.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.getView().getEntityId());
        for (String field : showFields) {
            DynamicProperty property = dataEntityType.getProperty(field);
            //取系统级别默认值
            if (property instanceof FieldProp) {
                Object defValue = ((FieldProp) property).getDefValue();
                this.getModel().setValue(field, defValue);
            }
        }
    }

    /**
     * @description 标准类型变更时，清除原先填的维度字段
     */
    private void clearValidValue() {
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_standard_dimension", "number", new QFilter[]{});
        // Collected into a set, so a dimension number that appears more than once is cleared only
        // once.
        Set<String> objectSet = objectDynamicObjectMap.values().stream().map(it -> String.valueOf(it.get("number"))).collect(Collectors.toSet());
        for (String ite : objectSet) {
            // Dimension numbers with no matching property on this entity are skipped rather than
            // set.
            if (this.getModel().getProperty(ite) != null) {
                this.getModel().setValue(ite, null);
            }
        }
    }
}
