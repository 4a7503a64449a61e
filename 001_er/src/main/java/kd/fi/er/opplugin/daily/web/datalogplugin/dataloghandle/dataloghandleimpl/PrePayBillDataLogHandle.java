/*
 * Extends the base field-name sets for the prepay bill and turns a bill data entity into a log
 * JSON object. Compared with the loan handle, it also records returnedamount on the head,
 * expnonpayamount on the expense entries and buildedamount on the accounting entries.
 * getbillJsonObj reads the three sets from a fresh handle and stores the LogUtils results under
 * head, expenseentryentity and accountentry.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.log.LogUtils;

public class PrePayBillDataLogHandle extends DataLogBaseHandle {

    /**
     * 额外需要记录的头字段
     */
    @Override
    protected void specialHeadFields(HashSet<String> headFields) {
        // These five names on top of the three base ones give eight head fields.
        headFields.add("balanceamount");
        headFields.add("returnedamount");
        headFields.add("loanamount");
        // 已用金额
        headFields.add("usedamount");
        headFields.add("appliedreimburseamount");
    }

    /**
     * 额外需要记录的费用明细字段
     */
    @Override
    protected void specialExpenseEntryFields(HashSet<String> expenseFields) {
        // These nine additions bring the expense-entry set to sixteen names.
        expenseFields.add("orgiexpebalanceamount");
        expenseFields.add("expebalanceamount");
        expenseFields.add("exporiusedamount");
        expenseFields.add("expusedamount");
        expenseFields.add("expeorirepayamount");
        expenseFields.add("experepayamount");
        // 已申请金额
        expenseFields.add("expeorihasreimamount");
        expenseFields.add("expehasreimamount");
        expenseFields.add("expnonpayamount");
    }

    /**
     * 额外需要记录的核算维度字段
     */
    @Override
    protected void specialAccountEntryFields(HashSet<String> accountFields) {
        // Together with the nine base names, this gives twelve accounting-entry fields.
        accountFields.add("oriaccbalamount");
        accountFields.add("accbalamount");
        accountFields.add("buildedamount");
    }

    @Override
    public JSONObject getbillJsonObj(DynamicObject dataEntity) {
        JSONObject billJsonObject = new JSONObject();
        // getHandle is declared with this class as its return type, so the field getters resolve
        // here without a cast. Each call builds new sets, so nothing is shared between calls.
        PrePayBillDataLogHandle handle = this.getHandle();
        HashSet<String> headFields = handle.getHeadFields();
        JSONObject headJsonObj = LogUtils.getHeadJsonObj(dataEntity, headFields);
        billJsonObject.put("head",headJsonObj);

        HashSet<String> expenseEntryFields = handle.getExpenseEntryFields();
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
    public PrePayBillDataLogHandle getHandle() {
        return new PrePayBillDataLogHandle();
    }
}
