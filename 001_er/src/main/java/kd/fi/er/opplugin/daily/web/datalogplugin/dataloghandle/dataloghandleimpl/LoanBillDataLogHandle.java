/*
 * Adds the loan bill's extra head, expense-entry and accounting-entry field names through the base
 * class hooks, then builds the bill's log JSON from them. getbillJsonObj gets a handle from
 * getHandle and reads its three field sets. It passes each set, with the data entity, to LogUtils
 * and stores the head object and the two entry arrays under the keys head, expenseentryentity and
 * accountentry.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.log.LogUtils;

public class LoanBillDataLogHandle extends DataLogBaseHandle {

    /**
     * 额外需要记录的头字段
     */
    @Override
    protected void specialHeadFields(HashSet<String> headFields) {
        // These four names are added after the three base head fields, which gives seven head
        // fields in all.
        headFields.add("loanamount");
        headFields.add("balanceamount");
        // 已用金额
        headFields.add("usedamount");
        headFields.add("appliedreimburseamount");
    }

    /**
     * 额外需要记录的费用明细字段
     */
    @Override
    protected void specialExpenseEntryFields(HashSet<String> expenseFields) {
        // These eight names join the seven base expense fields, for fifteen in total.
        expenseFields.add("orgiexpebalanceamount");
        expenseFields.add("expebalanceamount");
        expenseFields.add("exporiusedamount");
        expenseFields.add("expusedamount");
        expenseFields.add("expeorirepayamount");
        expenseFields.add("experepayamount");
        // 已申请金额
        expenseFields.add("expeorihasreimamount");
        expenseFields.add("expehasreimamount");
    }

    /**
     * 额外需要记录的核算维度字段
     */
    @Override
    protected void specialAccountEntryFields(HashSet<String> accountFields) {
        accountFields.add("oriaccbalamount");
        accountFields.add("accbalamount");
    }

    @Override
    public JSONObject getbillJsonObj(DynamicObject dataEntity) {
        JSONObject billJsonObject = new JSONObject();
        // The field sets come from the new instance that getHandle returns, not from this one, so
        // a subclass that overrides getHandle changes which fields are logged.
        LoanBillDataLogHandle handle = this.getHandle();
        HashSet<String> headFields = handle.getHeadFields();
        JSONObject headJsonObj = LogUtils.getHeadJsonObj(dataEntity, headFields);
        billJsonObject.put("head",headJsonObj);

        HashSet<String> expenseEntryFields = handle.getExpenseEntryFields();
        // The entry name passed to LogUtils is the same string used as the result key on the next
        // line.
        JSONArray expenseentryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "expenseentryentity",expenseEntryFields);
        billJsonObject.put("expenseentryentity",expenseentryJsonArry);

        HashSet<String> accountEntryFields = handle.getAccountEntryFields();
        JSONArray accoutEntryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "accountentry",accountEntryFields);
        billJsonObject.put("accountentry",accoutEntryJsonArry);
        return billJsonObject;
    }

    /**
     * 获取记录日志字段的类，不同类型返回不同的子类对象
     */
    @Override
    public LoanBillDataLogHandle getHandle() {
        return new LoanBillDataLogHandle();
    }
}
