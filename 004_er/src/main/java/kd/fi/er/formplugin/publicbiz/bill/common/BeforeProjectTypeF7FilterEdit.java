/*
 * Narrows two F7 lookups on a bill and keeps expense items consistent with the chosen project
 * type. The expense item lookup lists only the items on the project type's entryentity rows. The
 * project type lookup lists only types whose relbill includes this form's bill type. Both
 * listeners are attached in registerListener but read the model when the lookup opens, so they use
 * the values current at that moment. Changing the project type rechecks every expense row and
 * clears items that ContractUtil rejects.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.pub.ContractUtil;

/**
 * 按项目类型过滤费用项目及项目类型F7的单据插件
 */
public class BeforeProjectTypeF7FilterEdit extends AbstractBillPlugIn {

    /**
     * This is the field path, inside the project type's entryentity rows, that holds the expense
     * item id.
     */
    private static final String EXPENSEITEM_ID = "expenseitem.id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.expenseItemF7Filter();
        this.projectTypeF7Filter();
    }

    private void expenseItemF7Filter() {
        BasedataEdit expenseitemF7 = (BasedataEdit)this.getControl("expenseitem");
        expenseitemF7.addBeforeF7SelectListener(event -> {
            ListShowParameter cardF7Param = (ListShowParameter)event.getFormShowParameter();
            if ("expenseitem".equals(event.getProperty().getName())) {
                DynamicObject projecttype = (DynamicObject)this.getModel().getValue("projecttype");
                // When no project type is set, or it has no entry rows, no filter is added and
                // every expense item is listed.
                if (projecttype != null) {
                    // For example, entry rows pointing at items 101 and 102 produce the filter id
                    // in [101, 102].
                    List<Long> numbers = projecttype.getDynamicObjectCollection("entryentity").stream()
                        .map(entry -> entry.getLong(EXPENSEITEM_ID)).collect(Collectors.toList());
                    if (!numbers.isEmpty()) {
                        QFilter qFilter = new QFilter("id", "in", numbers);
                        // The same filter goes on both the tree and the list, and a serialized
                        // copy is sent as the treeFilter custom parameter.
                        cardF7Param.getTreeFilterParameter().getQFilters().add(qFilter);
                        cardF7Param.getListFilterParameter().getQFilters().add(qFilter);
                        cardF7Param.setCustomParam("treeFilter", qFilter.toSerializedString());
                    }
                }
            }
        });

    }

    private void projectTypeF7Filter() {
        BasedataEdit bizTypeF7 = (BasedataEdit)this.getControl("projecttype");
        // A form without a projecttype control gets no project type filter.
        if (bizTypeF7 == null) {
            return;
        }
        bizTypeF7.addBeforeF7SelectListener(event -> {
            String formId = this.getView().getEntityId();
            // The bill type is found from the cache by the number that equals this view's entity
            // id.
            DynamicObject entityObject = BusinessDataServiceHelper.loadSingleFromCache("er_billtype",
                "id", new QFilter[] {new QFilter("number", "=", formId)});
            Object pk = null;
            // With no matching bill type, 0L is used so the filter is still added rather than
            // skipped.
            if (entityObject == null) {
                pk = 0L;
            } else {
                pk = entityObject.getPkValue();
            }
            ListShowParameter bizTypeF7Param = (ListShowParameter)event.getFormShowParameter();
            // Project types are kept when one of their relbill entries has this bill type's id.
            bizTypeF7Param.getTreeFilterParameter().getQFilters()
                .add(new QFilter("relbill.fbasedataid_id", "=", pk));
            bizTypeF7Param.getListFilterParameter().getQFilters()
                .add(new QFilter("relbill.fbasedataid_id", "=", pk));
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "projecttype":
                // Every expense entry row is rechecked against the newly chosen project type.
                int entryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
                for (int i = 0; i < entryRowCount; i++) {
                    DynamicObject expenseitem = (DynamicObject)this.getModel().getValue("expenseitem", i);
                    // This is read again on each pass, but it is the same header value for every
                    // row.
                    DynamicObject projecttype = (DynamicObject)this.getModel().getValue("projecttype");
                    // Rows whose expense item ContractUtil rejects have that item cleared.
                    boolean itemAllowed = ContractUtil.checkExpenseItemByProjecttype(projecttype, expenseitem);
                    if (!itemAllowed) {
                        this.getModel().setValue("expenseitem", null, i);
                    }
                    // Because the item was just cleared whenever itemAllowed is false, this condition only
                    // holds if the setValue above left a non-null value.
                    if (this.getModel().getValue("expenseitem", i) != null && !itemAllowed) {
                        this.getModel().setValue("taxrate", 0, i);
                    }
                }
                break;
            default:
                break;
        }
    }
}
