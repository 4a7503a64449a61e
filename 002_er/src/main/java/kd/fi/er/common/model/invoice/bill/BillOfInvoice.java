/*
 * Maps two bill kinds to an entry entity name, an expense item key, a flag field name and an Item.
 * getExpenseEntryEntities is declared as returning Object because its result type differs per
 * constant. The trip bill returns a Map from trip row index to that row's expense rows, while the
 * daily bill returns its top-level expense collection, so callers have to cast according to the
 * constant.
 */
package kd.fi.er.common.model.invoice.bill;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public enum BillOfInvoice {

    TripReimburseBill("entryentity", "expenseitem", "isvactax", Item.TripItem) {
    @Override
        public Map<Integer, DynamicObjectCollection> getExpenseEntryEntities(DynamicObject dataEntity) {
            DynamicObjectCollection tripentry = dataEntity.getDynamicObjectCollection("tripentry");
            // A null or empty trip entry yields the shared immutable Collections.EMPTY_MAP.
            if (tripentry != null && !tripentry.isEmpty()) {
                Map<Integer, DynamicObjectCollection> collectionMap = new HashMap<>(tripentry.size());
                for (int i = 0; i < tripentry.size(); i++) {
                    // Keys follow row order: three trip rows give keys 0, 1 and 2, each holding
                    // that row's entryentity collection.
                    collectionMap.put(i, tripentry.get(i).getDynamicObjectCollection("entryentity"));
                }
                return collectionMap;
            }
            return Collections.EMPTY_MAP;
        }
},

    DailyReimburseBill("expenseentryentity", "expenseitem", "is_special_invoice", Item.ExpenseItem) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }
    };

    private final String expenseEntryEntityName;
    private final String expenseItemKey;
    private final String isVacTaxName;
    private final Item item;

    BillOfInvoice(String expenseEntryEntityName, String expenseItemKey, String isVacTaxName, Item item) {
        this.expenseEntryEntityName = expenseEntryEntityName;
        this.expenseItemKey = expenseItemKey;
        this.isVacTaxName = isVacTaxName;
        this.item = item;
    }

    public abstract Object getExpenseEntryEntities(DynamicObject dataEntity);

    public String getExpenseEntryEntityName() {
        return expenseEntryEntityName;
    }

    public String getExpenseItemKey() {
        return expenseItemKey;
    }

    public String getIsVacTaxName() {
        return isVacTaxName;
    }

    public Item getItem() {
        return item;
    }
}
