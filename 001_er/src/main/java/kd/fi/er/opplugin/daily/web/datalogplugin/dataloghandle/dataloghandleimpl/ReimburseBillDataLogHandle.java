/*
 * Sets which fields of a reimbursement bill are logged and gathers them into one JSON object. The
 * head and expense-entry names extend the base sets through the hooks, and the accounting-entry
 * set stays as the base nine. The write-off names come from a separate method that is not part of
 * the interface. getbillJsonObj fills head, expenseentryentity, accountentry and writeoffmoney in
 * that order, each from a LogUtils call on the same data entity.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.log.LogUtils;

public class ReimburseBillDataLogHandle extends DataLogBaseHandle {

    /**
     * 额外需要记录的头字段
     */
    @Override
    protected void specialHeadFields(HashSet<String> headFields) {
        // Only two names are added, so the head set has five fields.
        headFields.add("reimburseamount");
        headFields.add("payedamount");
    }

    /**
     * 额外需要记录的费用明细字段
     */
    @Override
    protected void specialExpenseEntryFields(HashSet<String> expenseFields) {
        // Adds nine tax, price and withholding names to the seven base ones, for sixteen in all.
        expenseFields.add("orientryamount");
        expenseFields.add("taxrate");
        expenseFields.add("taxamount");
        expenseFields.add("approvetax");
        expenseFields.add("price");
        expenseFields.add("curprice");
        expenseFields.add("iteminoutamount");
        expenseFields.add("exporiwithholdingamount");
        expenseFields.add("expwithholdingamount");
    }


    /**
     * This method is not part of ErDataLogHandle, so it can only be reached through this concrete
     * type. Each call returns a new set of five names.
     */
    public HashSet<String> getWriteoffFields(){
        HashSet<String> writeoffFields = new HashSet<>();
        writeoffFields.add("accloanamount");
        writeoffFields.add("curraccloanamount");
        writeoffFields.add("loancurrency");
        writeoffFields.add("loanexchangerate");
        writeoffFields.add("writeoffquotetype");
        return writeoffFields;
    }


    @Override
    public JSONObject getbillJsonObj(DynamicObject dataEntity) {
        JSONObject billJsonObject = new JSONObject();
        // Because getHandle has a covariant return type, getWriteoffFields can be called on the
        // handle without a cast.
        ReimburseBillDataLogHandle handle = this.getHandle();
        HashSet<String> headFields = handle.getHeadFields();
        JSONObject headJsonObj = LogUtils.getHeadJsonObj(dataEntity, headFields);
        billJsonObject.put("head",headJsonObj);

        HashSet<String> expenseEntryFields = handle.getExpenseEntryFields();
        JSONArray expenseentryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "expenseentryentity",expenseEntryFields);
        billJsonObject.put("expenseentryentity",expenseentryJsonArry);

        HashSet<String> accountEntryFields = handle.getAccountEntryFields();
        JSONArray accoutEntryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "accountentry",accountEntryFields);
        billJsonObject.put("accountentry",accoutEntryJsonArry);

        HashSet<String> writeoffFields = handle.getWriteoffFields();
        JSONArray writeoffJsonArry = LogUtils.getEntryJsonObj(dataEntity, "writeoffmoney",writeoffFields);
        billJsonObject.put("writeoffmoney",writeoffJsonArry);
        return billJsonObject;
    }

    /**
     * 获取记录日志字段的类，不同类型返回不同的子类对象
     */
    @Override
    public ReimburseBillDataLogHandle getHandle() {
        return new ReimburseBillDataLogHandle();
    }
}
