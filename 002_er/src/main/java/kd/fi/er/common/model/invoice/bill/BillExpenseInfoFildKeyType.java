/*
 * Records, for each bill kind, the field keys used to read its expense rows and an Item: expense
 * item, entry entity, special-invoice flag and approved amount. Each constant also supplies how to
 * reach those rows from either a DynamicObject or an IDataModel. Trip reimbursement finds rows
 * nested under the trip entry row at parentIndex, while daily and public reimbursement read one
 * top-level collection and ignore parentIndex. The checking pay bill has empty keys and a null
 * Item, and both of its lookups return an empty collection.
 */
package kd.fi.er.common.model.invoice.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public enum  BillExpenseInfoFildKeyType {
    TripReimburse("expenseitem", "entryentity", "isvactax","orientryappamount", Item.TripItem) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,int parentIndex) {
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("tripentry");
            // Guards the index: with two trip rows, parentIndex 2 fails the size check and a new
            // empty collection is returned instead of an exception. A null trip entry does the
            // same.
            if (entries != null && entries.size() > parentIndex) {
                return entries.get(parentIndex).getDynamicObjectCollection("entryentity");
            }
            return new DynamicObjectCollection();

        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            // Same lookup as the DynamicObject overload, but reads the trip entry through the data
            // model.
            DynamicObjectCollection entries = dataModel.getEntryEntity("tripentry");
            if (entries != null && entries.size() > parentIndex) {
                return entries.get(parentIndex).getDynamicObjectCollection("entryentity");
            }
            return new DynamicObjectCollection();
        }
    },
    /**
     * The top-level expense rows are read directly; parentIndex is not used.
     */
    DailyReimburse("expenseitem", "expenseentryentity", "is_special_invoice","expeapproveamount", Item.ExpenseItem) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,int parentIndex) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return dataModel.getEntryEntity("expenseentryentity");
        }
    },
    PublicReimburse("expenseitem", "expenseentryentity", "is_special_invoice","expeapproveamount", Item.ExpenseItem) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,int parentIndex) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return dataModel.getEntryEntity("expenseentryentity");
        }
    },
    /**
     * Keys are empty strings and the Item is null, so getItem returns null for this bill.
     */
    CheckingPayBill("", "", "","", null) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,int parentIndex) {
            return new DynamicObjectCollection();
        }
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return new DynamicObjectCollection();
        }
    };
    private String itemKey;
    private String expenseEntityKey;
    private String specialKey;
    private Item item;
    private String approveAmountKey;

    /**
     * Parameter order differs from field order: the Item comes last, after the approved amount
     * key.
     */
    BillExpenseInfoFildKeyType(String itemKey, String expenseEntityKey, String specialKey,String approveAmountKey, Item item) {
        this.itemKey = itemKey;
        this.expenseEntityKey = expenseEntityKey;
        this.specialKey = specialKey;
        this.item = item;
        this.approveAmountKey = approveAmountKey;
    }


    public abstract DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,int parentIndex);
    public abstract DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex);


    public String getItemKey() {
        return itemKey;
    }
    public String getExpenseEntityKey() {
        return expenseEntityKey;
    }
    public String getSpecialKey() {
        return specialKey;
    }

    public Item getItem() {
        return item;
    }

    public String getApproveAmountKey() {
        return approveAmountKey;
    }
}
