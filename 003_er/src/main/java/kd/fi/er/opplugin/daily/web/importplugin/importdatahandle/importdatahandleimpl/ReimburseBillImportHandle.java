/*
 * Validates and completes the expense entry rows of one imported reimbursement bill, writing
 * results into the JSON map from data.getData(). A first pass over all rows decides the
 * multi-currency flag by comparing each entry currency with the header currency. A second pass
 * relies on that flag while it checks happen date, expense item, reimburser, cost company and
 * department, parses amount, rate and deductible tax, and fills derived amount fields. The first
 * failing check calls fail with the row's rowNum or the bill's start index and returns false.
 * Otherwise the converted row amounts are totalled into the header amount fields.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *报销单导入
 ***/
public class ReimburseBillImportHandle extends ErBillBaseImportHandle {

    //处理分录数据
    @Override
    public boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger){
        String entityName = data.getEntityMapping().getEntityType().getName();
        Map<String, Object> resultDataMap = data.getData();
        JSONArray expenseEntry = (JSONArray)resultDataMap.get("expenseentryentity");

        // An empty entry list returns false without logging a message.
        if(expenseEntry.isEmpty())//必录校验
            return false;

        // The iscurrency column must be present, but its imported value is replaced by the flag
        // computed from the rows below.
        if(null==resultDataMap.get("iscurrency")){
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("请输入是否多币别","ReimburseBillImportHandle_22", "fi-er-opplugin", new Object[0]));
            return false;
        }

        if(null==resultDataMap.get("ismultireimburser")){
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("请输入是否多报销人","ReimburseBillImportHandle_23", "fi-er-opplugin", new Object[0]));
            return false;
        }
        // The cast expects ismultireimburser to already hold a Boolean.
        boolean isMultiReimburser = (Boolean)resultDataMap.get("ismultireimburser");

        Long companyID = (Long)resultDataMap.get("companyid");
        //费用承担公司、费用承担部门的显示方式
        int costOrgShowTypes = ErCommonUtils.getExpenseAssumeShowTypes(companyID);
        BigDecimal amount= new BigDecimal(0);
        boolean isCurrency = false;//非多币别

        //根据明细行的币别动态设置多币别情况
        for (int i=0; i<expenseEntry.size(); i++) {
            Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);
            if (row.get("entrycurrency") != null && resultDataMap.get("currency") != null) {
                //明细行货币列不为空，且明细行币别和主表币别不等，才是多币别
                if (!((JSONObject) row.get("entrycurrency")).get("number").equals(((JSONObject) resultDataMap.get("currency")).get("number"))) {
                    isCurrency = true;
                }
            }
        }
        resultDataMap.put("iscurrency", isCurrency);

        for (int i=0; i<expenseEntry.size(); i++){
            Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);

            //处理部门，公司
            JSONObject entryCostDept = (JSONObject) row.get("entrycostdept");
            JSONObject entryCostCompany = (JSONObject) row.get("entrycostcompany");

            // rowNum points row-level failures at the offending row; some cost company errors
            // below report data.getStartIndex() instead.
            int expIndex = (int)row.get("rowNum");

            //费用发生日期校验
            if (row.get("happendate") != null){
                // Dates must match yyyy-MM-dd, and a future date fails unless the config flag
                // expense.hanppendDate.noControl is true.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date happendate = format.parse(String.valueOf(row.get("happendate")));
                    if (happendate.after(new Date()) &&!ErStdConfig.getBoolean("expense.hanppendDate.noControl")) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("费用发生日期不应该大于当前时间。","ReimburseBillImportHandle_40", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }catch (ParseException e) {
                    fail(expIndex, iterator, logger, ResManager.loadKDString("费用发生日期格式错误。","ReimburseBillImportHandle_41", "fi-er-opplugin", new Object[0]));
                    return false;
                }
            }

            //验证费用项目是否有效
            JSONObject expenseitem = (JSONObject) row.get("expenseitem");
            // A missing item or item number gets its own message, separate from an item that
            // exists but that isenableExpenseItem rejects.
            if (expenseitem==null||StringUtils.isEmpty(expenseitem.getString("number"))){
                fail(expIndex, iterator, logger, ResManager.loadKDString("请输入费用项目","ReimburseBillImportHandle_24", "fi-er-opplugin", new Object[0]));
                return false;
            }

            if(!ImportUtils.isenableExpenseItem(expenseitem.getString("number"), entityName)){
                fail(expIndex, iterator, logger, ResManager.loadKDString("费用项目被禁用或非叶子节点或当前单据不可用", "ReimburseBillImportHandle_19", "fi-er-opplugin", new Object[0]));
                return false;
            }

            //校验报销人
            if(isMultiReimburser) {
                JSONObject jsonReimburser = (JSONObject) row.get("reimburser");
                if(jsonReimburser==null) {
                    // 若没有录入报销人,赋默认值
                    row.put("reimburser",  resultDataMap.get("applier"));
                } else {
                    String reimburserNumber = jsonReimburser.getString("number");
                    DynamicObject reimburser = ImportUtils.getUserByNumber(reimburserNumber);
                    if(reimburser==null) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("报销人不存在","ReimburseBillImportHandle_04", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    // The company parameter scopeofmultireimburser limits which users may be
                    // named. With 0, one of the user's department entries must match the header
                    // org number. With 1, one of the user's departments, matched by masterid, must
                    // be among the orgs OrgUnitServiceHelper.getAllSubordinateOrgs returns for the
                    // header company. Any other value skips both checks.
                    String scopeValue = (String) ErCommonUtils.getEMParameter((Long)resultDataMap.get("companyid"), "scopeofmultireimburser");

                    DynamicObjectCollection entryentity = reimburser.getDynamicObjectCollection("entryentity");
                    if ("0".equals(scopeValue)) {//本部门
                        boolean flag = false;
                        for (DynamicObject entry : entryentity) {
                            DynamicObject dept = entry.getDynamicObject("dpt");
                            if (dept.getString("number").equals(((JSONObject) resultDataMap.get("org")).getString("number")))
                                flag = true;
                        }
                        if (!flag) {
                            fail(expIndex, iterator, logger, ResManager.loadKDString("不能引入非本部门人员","ReimburseBillImportHandle_21", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }
                    if ("1".equals(scopeValue)) {//本公司
                        boolean flag = false;
                        List<Long> companyid = new ArrayList<>();
                        companyid.add((Long) resultDataMap.get("companyid"));
                        List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, companyid, true);
                        for (DynamicObject entry : entryentity) {
                            DynamicObject dept = entry.getDynamicObject("dpt");
                            if(allOrgList.contains(dept.getLong("masterid")))
                                flag = true;
                        }
                        if(!flag){
                            fail(expIndex, iterator, logger, ResManager.loadKDString("不能引入非本公司人员","ReimburseBillImportHandle_25", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }

                    if(reimburser==null){
                        fail(expIndex, iterator, logger, ResManager.loadKDString("报销人不存在","ReimburseBillImportHandle_04", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    // Disabled users are rejected only after the scope checks, so a disabled user
                    // who is also out of scope gets the scope message.
                    if(!reimburser.getBoolean("enable")){
                        fail(expIndex, iterator, logger, ResManager.loadKDString("报销人被禁用","ReimburseBillImportHandle_13", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }
            } else {
                // 报销人,赋默认值申请人
                row.put("reimburser", resultDataMap.get("applier"));
            }

            // An entry cost company given in the row must exist. When a department can be found in
            // the row or, failing that, the header, the company must also be among those
            // ErOrgUtils.getCostCompanySelectable returns. An empty selectable list means no
            // restriction.
            if(null!=entryCostCompany) {
                String costCompanyNumber= entryCostCompany.getString("number");
                DynamicObject costCompanyObject = ImportUtils.getCompany(costCompanyNumber);

                //验证公司
                if(costCompanyObject == null){
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("分录费用承担公司不存在或已封存或非叶子节点", "ErBillBaseImportHandle_18", "fi-er-opplugin", new Object[0]));
                    return false;
                }
                // 验证分录费用承担公司是否在费用承担部门权限范围内
                JSONObject checkCostDept = null != entryCostDept ? entryCostDept : (JSONObject) resultDataMap.get("costdept");
                if (null != checkCostDept) {
                    String orgNumber = checkCostDept.getString("number");
                    DynamicObject entrycostdeptdyn = ImportUtils.getOrgByNumber(orgNumber);
                    List<Object> costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(ErCommonUtils.getPk(entrycostdeptdyn), (Long)resultDataMap.get("companyid"));
                    if (costcompanyNumbers.size() > 0 && !costcompanyNumbers.contains(costCompanyNumber)) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("分录费用承担公司不在选择权限范围内", "ErBillBaseImportHandle_20", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }
            }

            // On the row-department path, the department must exist, and its accounting org
            // becomes the entry cost company only if the row gave none.
            if (null != entryCostDept && entryCostDept.get("number")!=null && costOrgShowTypes!=1){
                if(null!=entryCostDept) {
                    String orgNumber = entryCostDept.getString("number");
                    DynamicObject deptOrg = ImportUtils.getOrgByNumber(orgNumber);
                    if(deptOrg==null){
                        fail(expIndex, iterator, logger, ResManager.loadKDString("费用承担部门不存在","ReimburseBillImportHandle_37", "fi-er-opplugin", new Object[0]));
                        return false;
                    }

                    //费用承担公司
                    Long companyID2 = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(deptOrg));
                    //费用承担公司对象
                    DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number",
                            new QFilter[]{new QFilter("id", "=", companyID2)});

                    if(null==entryCostCompany||entryCostCompany.get("number")==null) {
                        JSONObject companyJson = ImportUtils.packageJsonObject(company);
                        row.put("entrycostcompany", companyJson);
                    }

                    //首行的承担部门和公司回写到单头
                    if(i==0){
                        resultDataMap.put("costdept",row.get("entrycostdept"));
                        resultDataMap.put("costcompany",row.get("entrycostcompany"));
                    }
                }
            } else {
                // 赋默认值
                row.put("entrycostdept", resultDataMap.get("costdept"));
                // In the default branch the department always comes from the header, but a company
                // given in the row is kept.
                if(null==entryCostCompany||entryCostCompany.get("number")==null) {
                    row.put("entrycostcompany", resultDataMap.get("costcompany"));
                }
            }
            // With display type 1, a row company that was given must equal the header company
            // number. The check uses the row's original value, not a default just filled in.
            if(costOrgShowTypes ==1){
                JSONObject costcompany = (JSONObject) resultDataMap.get("costcompany");
                if (costcompany!=null && entryCostCompany!=null) {
                    if (!StringUtils.equals(costcompany.getString("number"), entryCostCompany.getString("number"))) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("费用承担公司与部门在单头显示，要求分录承担公司不填或与单头承担公司一致","ReimburseBillImportHandle_36", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }
            }

            BigDecimal expenseAmount;
            try {
                // A null or non-numeric amount string fails the row through the catch.
                expenseAmount = new BigDecimal((String) row.get("expenseamount"));
            } catch (Exception e) {
                fail(expIndex, iterator, logger, ResManager.loadKDString("报销金额格式不正确","ReimburseBillImportHandle_26", "fi-er-opplugin", new Object[0]));
                return false;
            }

            BigDecimal exchangeRate = new BigDecimal(1);
            // In multi-currency mode a row rate is parsed only when the row also has an entry
            // currency; negative rates fail like bad text, and zero passes. Otherwise the header
            // currency fills a missing entry currency, and the rate comes from
            // ImportUtils.getExchangeRate. That lookup uses bizdate when it is null or a Date, and
            // the current time for any other value.
            if (isCurrency) {//是多币别
                //处理汇率
                String exchangeRateStr = (String) row.get("exchangerate");
                if (!StringUtils.isBlank(exchangeRateStr)&& row.get("entrycurrency") != null) {
                    try {
                        exchangeRate = new BigDecimal(exchangeRateStr);
                        if (exchangeRate.compareTo(new BigDecimal(0)) < 0) {
                            throw new IllegalArgumentException();
                        }
                    } catch (Exception e) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("汇率数据格式不正确","ReimburseBillImportHandle_27", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                } else {
                    //如果分录没有币别币种= 主表币别
                    JSONObject entryCurrency = (JSONObject) row.get("entrycurrency");
                    // 赋默认值
                    if(entryCurrency==null||entryCurrency.getString("number")==null) {
                        row.put("entrycurrency", resultDataMap.get("currency"));
                    }
                    JSONObject jsonCFSCompany = (JSONObject) resultDataMap.get("company");
                    String currencyNumber = ((JSONObject) resultDataMap.get("currency")).getString("number");
                    String entryCurrcyNumber = ((JSONObject) row.get("entrycurrency")).getString("number");
                    Date bizDate;
                    if(resultDataMap.get("bizdate")==null||(resultDataMap.get("bizdate") instanceof Date)){
                        bizDate = (Date) resultDataMap.get("bizdate");
                    }else{
                        bizDate = new Date();
                    }
                    exchangeRate = ImportUtils.getExchangeRate(entryCurrcyNumber,currencyNumber,jsonCFSCompany.getString("number"), bizDate);
                    row.put("exchangerate", exchangeRate.toString());
                }
            } else {
                //单币别
                row.put("entrycurrency", resultDataMap.get("currency"));
                row.put("exchangerate", "1");
            }

            //设置分录费用原币金额
            BigDecimal expenseOriAmount = expenseAmount.multiply(exchangeRate);
             row.put("currexpenseamount", expenseOriAmount.toString());
            //设置分录报销申请金额
            row.put("expeapproveamount", expenseAmount.toString());
            row.put("expeapprovecurramount", expenseOriAmount.toString());

            // The header total adds converted amounts before any tax deduction.
            amount = amount.add(expenseOriAmount);

            //处理可抵扣税额
            boolean offset = Boolean.TRUE.equals(row.get("offset"));
            BigDecimal deductibletax = new BigDecimal(0);
            if(offset) {
                String deductibletaxeStr = (String) row.get("deductibletax");
                if (!StringUtils.isBlank(deductibletaxeStr)) {
                    try {
                        deductibletax = new BigDecimal(deductibletaxeStr);
                        if(deductibletax.compareTo(new BigDecimal(0))<0){
                            fail(expIndex, iterator, logger, ResManager.loadKDString("可抵扣金额格式不能为负","ReimburseBillImportHandle_38", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    } catch (Exception e) {
                        fail(expIndex, iterator, logger, ResManager.loadKDString("可抵扣金额格式不正确","ReimburseBillImportHandle_39", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                } else{
                    //赋默认值
                    row.put("deductibletax", "0");
                }
            } else {
                row.put("deductibletax", "0");
            }

            // The net amount is the entered amount minus deductible tax; for example, 106 with tax
            // 6 gives 100. price copies it, and taxamount takes the deductible tax only if the row
            // had none.
            row.put("orientryamount", expenseAmount.subtract(deductibletax).toString());
            row.put("price", row.get("orientryamount"));
            if(row.get("taxamount")==null){
                row.put("taxamount",deductibletax.toString());
            }
        }
        // All four header amount fields receive the same total string, which excludes the deducted
        // tax.
        String amountStr = amount.toString();
        resultDataMap.put("reimburseamount",amountStr);
        resultDataMap.put("approveamount",amountStr);
        resultDataMap.put("notpayamount",amountStr);
        resultDataMap.put("payamount",amountStr);
        return true;
    }
}
