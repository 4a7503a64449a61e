/*
 * Supplies the shared field-name sets that each bill-type log handle starts from: one for the bill
 * head, one for the expense detail entries and one for the accounting-dimension entries. Each
 * getter builds a fresh set with the common names, calls a protected hook that subclasses override
 * to add bill-specific names, and returns the set. getbillJsonObj and getHandle are left to the
 * subclasses.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import java.util.HashSet;

import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.ErDataLogHandle;

/**
 * 提供一个公共基类，用来继承，并设置一些公共的属性
 */
public abstract class DataLogBaseHandle implements ErDataLogHandle {
    /**
     * 获取单据头上需要记录的字段,需要额外记录的头字段，由子类重写specialHeadFields添加
     */
    @Override
    public HashSet<String> getHeadFields() {
        HashSet<String> headFields = new HashSet<>();
        headFields.add("approveamount");
        headFields.add("payamount");
        headFields.add("notpayamount");
        // The hook runs after the common names are added, so a subclass can only append to the
        // set; because it is a HashSet, adding a common name again leaves the set unchanged.
        this.specialHeadFields(headFields);
        return headFields;
    }

    /**
     * The default adds nothing, so a subclass that does not override this hook logs only the three
     * common head fields.
     */
    protected void specialHeadFields(HashSet<String> headFields) { }

    /**
     * 获取费用明细上需要记录的字段
     */
    @Override
    public HashSet<String> getExpenseEntryFields() {
        HashSet<String> expenseFields = new HashSet<>();
        expenseFields.add("entrycurrency");
        expenseFields.add("exchangerate");
        expenseFields.add("expquotetype");
        expenseFields.add("expenseamount");
        expenseFields.add("currexpenseamount");
        expenseFields.add("expeapproveamount");
        expenseFields.add("expeapprovecurramount");
        this.specialExpenseEntryFields(expenseFields);
        return expenseFields;
    }

    protected void specialExpenseEntryFields(HashSet<String> expenseFields) { }


    /**
     * 获取核算维度分录上需要记录的字段
     */
    @Override
    public HashSet<String> getAccountEntryFields() {
        HashSet<String> accountFields = new HashSet<>();
        accountFields.add("orireceiveamount");
        accountFields.add("receiveamount");
        accountFields.add("accountcurrency");
        accountFields.add("accexchangerate");
        accountFields.add("accquotetype");
        accountFields.add("oriaccpayedamount");
        accountFields.add("accpayedamount");
        accountFields.add("oriaccnotpayamount");
        accountFields.add("accnotpayamount");
        this.specialAccountEntryFields(accountFields);
        return accountFields;
    }

    protected void specialAccountEntryFields(HashSet<String> accountFields) { }
}
