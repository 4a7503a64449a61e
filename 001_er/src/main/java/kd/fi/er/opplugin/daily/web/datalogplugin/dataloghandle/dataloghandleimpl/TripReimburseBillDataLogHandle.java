/*
 * Sets which fields of a travel reimbursement bill are logged and builds a log JSON with the keys
 * head, tripentry, clearloanentry and accountentry. The head names extend the base set through the
 * hook. The trip-entry, detail-entry and loan-clearing names come from public methods that are not
 * part of the interface. The base expense-entry set is never read here, so no expenseentryentity
 * key is produced. getbillJsonObj takes every set from a new handle returned by getHandle and
 * passes each set, with the data entity, to LogUtils.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.log.LogUtils;

public class TripReimburseBillDataLogHandle extends DataLogBaseHandle {

    /**
     * 额外需要记录的头字段
     */
    @Override
    protected void specialHeadFields(HashSet<String> headFields) {
        // These three names on top of the three base ones make six head fields.
        headFields.add("amount");
        headFields.add("encashamount");
        headFields.add("monthsettleamount");
    }

    /**
     * These twelve names are for tripentry rows; they are passed together with
     * getEntryentityFields in a single LogUtils call.
     */
    public HashSet<String> getTripEntryFields(){
        HashSet<String> tripentryFields = new HashSet<>();
        tripentryFields.add("triporiamount");
        tripentryFields.add("tripamount");
        tripentryFields.add("tripexchangerate");
        tripentryFields.add("tripcurrency");
        tripentryFields.add("tripday");
        tripentryFields.add("tripapporiamount");
        tripentryFields.add("taxamounttotalori");
        tripentryFields.add("notaxamounttotalori");
        tripentryFields.add("notaxamounttotal");
        tripentryFields.add("tripdeductibletax");
        tripentryFields.add("pricetotal");
        tripentryFields.add("tripappnottaxamount");
        return tripentryFields;
    }

    /**
     * These sixteen names are for entryentity and are kept in their own set rather than merged
     * into the tripentry set, because LogUtils receives the two sets as separate arguments.
     */
    public HashSet<String> getEntryentityFields(){
        // 差旅单明细
        HashSet<String> entryentityFields = new HashSet<>();
        entryentityFields.add("entrycurrency");
        entryentityFields.add("notaxamount");
        entryentityFields.add("taxrate");
        entryentityFields.add("taxamount");
        entryentityFields.add("orientryamount");
        entryentityFields.add("entryamount");
        entryentityFields.add("exchangerate");
        entryentityFields.add("daycount");
        entryentityFields.add("caldaycount");
        entryentityFields.add("detailquotetype");
        entryentityFields.add("orientryappamount");
        entryentityFields.add("entryappamount");
        entryentityFields.add("price");
        entryentityFields.add("curprice");
        entryentityFields.add("iteminoutamount");
        entryentityFields.add("approvetax");
        return entryentityFields;
    }

    /**
     * These five loan-clearing names are read against the clearloanentry entity.
     */
    public HashSet<String> getClearLoanEntryFields(){
        HashSet<String> clearloanFields = new HashSet<>();
        clearloanFields.add("loancurrency");
        clearloanFields.add("loanexchangerate");
        clearloanFields.add("loanclearoriamount");
        clearloanFields.add("loanclearamount");
        clearloanFields.add("loanentryquotetype");
        return clearloanFields;
    }






    @Override
    public JSONObject getbillJsonObj(DynamicObject dataEntity) {
        JSONObject billJsonObject = new JSONObject();
        TripReimburseBillDataLogHandle handle = this.getHandle();
        HashSet<String> headFields = handle.getHeadFields();
        JSONObject headJsonObj = LogUtils.getHeadJsonObj(dataEntity, headFields);
        billJsonObject.put("head",headJsonObj);

        HashSet<String> tripEntryFields = handle.getTripEntryFields();
        HashSet<String> entryentityFields = handle.getEntryentityFields();
        // This uses the five-argument LogUtils overload, which takes entryentity and its fields
        // alongside tripentry, and the single returned array is stored under tripentry.
        JSONArray tripentryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "tripentry",tripEntryFields,"entryentity",entryentityFields);
        billJsonObject.put("tripentry",tripentryJsonArry);

        HashSet<String> clearloanentryFields = handle.getClearLoanEntryFields();
        JSONArray clearloanentryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "clearloanentry",clearloanentryFields);
        billJsonObject.put("clearloanentry",clearloanentryJsonArry);

        // There is no hook override for accounting entries, so this uses the nine base names.
        HashSet<String> accountEntryFields = handle.getAccountEntryFields();
        JSONArray accoutEntryJsonArry = LogUtils.getEntryJsonObj(dataEntity, "accountentry",accountEntryFields);
        billJsonObject.put("accountentry",accoutEntryJsonArry);
        return billJsonObject;
    }

    /**
     * 获取记录日志字段的类，不同类型返回不同的子类对象
     */
    @Override
    public TripReimburseBillDataLogHandle getHandle() {
        return new TripReimburseBillDataLogHandle();
    }
}
