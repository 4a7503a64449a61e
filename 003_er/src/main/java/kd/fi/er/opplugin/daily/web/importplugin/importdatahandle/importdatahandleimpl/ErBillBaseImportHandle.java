/*
 * Shared import handling for trip and expense reimbursement bills, working in place on each row's
 * data map. handleHeadData resolves the applier, department, company, cost department, cost
 * company and bill currency, and fills in ids and defaults. handleAccountEntry then fills payee
 * entry amounts and checks their total against the bill amount. It reads the currency and company
 * that handleHeadData stores, so the head must be handled first. Subclasses supply expense entry
 * handling. Every failed check passes the row's start index and a message to fail and returns
 * false, which ends handling of that row.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Description <p>
 * 出差/费用报销单共有的导入处理
 */
public abstract class ErBillBaseImportHandle implements ErBillImportDataHandle {

    @Override
    public boolean handleHeadData(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        Map<String, Object> dataMap = data.getData();

        JSONObject applierJson = (JSONObject) dataMap.get("applier");
        if (applierJson == null) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("导入模板未找到申请人。", "ErBillBaseImportHandle_26", "fi-er-opplugin", new Object[0]));
            return false;
        }


        String applierNumber = applierJson.getString("number");
        DynamicObject user = ImportUtils.getUserByNumber(applierNumber);
        if (user == null) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("申请人未找到", "ErBillBaseImportHandle_0", "fi-er-opplugin", new Object[0]));
            return false;
        }
        if (!user.getBoolean("enable")) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("申请人被禁用", "ErBillBaseImportHandle_1", "fi-er-opplugin", new Object[0]));
            return false;
        }
        Map<String, Object> userMap = ImportUtils.getUserMap(user);
        // The resolved user's primary key replaces whatever id came from the template, so later
        // steps and the save use the looked-up applier.
        applierJson.put("id", ErCommonUtils.getPk(user));
        // A null or empty phone number is stored as "-".
        dataMap.put("tel", userMap.get("tel") != null && !"".equals(userMap.get("tel")) ? userMap.get("tel") : "-");
        dataMap.put("applierpositionstr", userMap.get("applierpositionstr"));

        JSONObject jsonOrg = (JSONObject) dataMap.get("org");

        // An explicit department number must match the dpt of one of the applier's entryentity
        // rows. For example, an applier whose rows hold departments A and B cannot import a bill
        // for department C.
        if (jsonOrg != null && jsonOrg.getString("number") != null) {

            Set<String> orgNumbers = user.getDynamicObjectCollection("entryentity").stream()
                    .map(v -> v.getDynamicObject("dpt").getString("number"))
                    .collect(Collectors.toSet());
            String orgNumber = jsonOrg.getString("number");
            if (!orgNumbers.contains(orgNumber)) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("该申请人部门不存在", "ErBillBaseImportHandle_27", "fi-er-opplugin", new Object[0]));
                return false;
            }

            DynamicObject org = ImportUtils.getOrgByNumber(orgNumber);
            if (ImportUtils.orgFreeze(ErCommonUtils.getPk(org))) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("申请人部门已封存", "ErBillBaseImportHandle_3", "fi-er-opplugin", new Object[0]));
                return false;
            }

            // In this branch the company is derived from the chosen department number rather than
            // from the applier's default company.
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgNumber);
            JSONObject companyJson = ImportUtils.packageJsonObject(company.get("number"), company.get("name"));
            companyJson.put("id", company.get("id"));
            dataMap.put("company", companyJson);
            dataMap.put("companyid", company.get("id"));
        } else {
            // With no department given, the applier's default org and company from the user map
            // are used instead.
            DynamicObject dyOrg = (DynamicObject) userMap.get("org");
            JSONObject orgJson = ImportUtils.packageJsonObject(dyOrg);
            dataMap.put("org", orgJson);

            Long companyID = (Long) userMap.get("company");
            // A missing company id is rejected here, before loadSingleFromCache would be called
            // with it.
            if (companyID == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("找不到申请人公司", "ErBillBaseImportHandle_4", "fi-er-opplugin", new Object[0]));
                return false;
            }
            DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number", new QFilter[]{new QFilter("id", "=", companyID)});
            JSONObject companyJson = ImportUtils.packageJsonObject(company);
            companyJson.put("id", company.getPkValue());
            dataMap.put("company", companyJson);
            dataMap.put("companyid", companyID);
        }


        JSONObject costDept = (JSONObject) dataMap.get("costdept");
        DynamicObject costOrg;
        // A given cost department must exist and must not be frozen. Otherwise the applier's
        // default cost department is used, and it is not checked again here.
        if (costDept != null) {
            String orgNumber = costDept.getString("number");
            costOrg = ImportUtils.getOrgByNumber(orgNumber);
            if (costOrg == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用承担部门不存在", "ErBillBaseImportHandle_5", "fi-er-opplugin", new Object[0]));
                return false;
            }
            if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costOrg))) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用承担部门已封存", "ErBillBaseImportHandle_6", "fi-er-opplugin", new Object[0]));
                return false;
            }
        } else {
            costOrg = (DynamicObject) userMap.get("costdept");
            JSONObject orgJson = ImportUtils.packageJsonObject(costOrg);
            dataMap.put("costdept", orgJson);
        }

        JSONObject costCompany = (JSONObject) dataMap.get("costcompany");
        // With no cost company in the template, it is derived from the cost department's
        // accounting org. The row fails if no org matches that id.
        if (costCompany == null) {
            Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(costOrg));
            DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number", new QFilter[]{new QFilter("id", "=", companyID)});

            if (company == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("单头费用承担部门找不到对应的费用承担公司", "ErBillBaseImportHandle_24", "fi-er-opplugin", new Object[0]));
                return false;
            }


            JSONObject jsonObject = ImportUtils.packageJsonObject(company);
            jsonObject.put("id", company.getPkValue());
            dataMap.put("costcompany", jsonObject);
        } else {
            //判断 费用承担公司 是否存在
            String costCompanyNumber = costCompany.getString("number");


            DynamicObject costCompanyObject = ImportUtils.getCompany(costCompanyNumber);
            if (costCompanyObject == null) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("单头费用承担公司不存在或已封存或非叶子节点", "ErBillBaseImportHandle_15", "fi-er-opplugin", new Object[0]));
                return false;
            }

            //判断 费用承担公司 是否在选择权限内
            List<Object> costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(ErCommonUtils.getPk(costOrg), (Long) dataMap.get("companyid"));
            if (costcompanyNumbers.size() > 0 && !costcompanyNumbers.contains(costCompanyNumber)) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("单头费用承担公司不在选择权限范围内", "ErBillBaseImportHandle_17", "fi-er-opplugin", new Object[0]));
                return false;
            }
            costCompany.put("id", costCompanyObject.getPkValue());
        }

        //判断费用承担部门 是否在公司下的选择权限内
        String msg = ImportUtils.checkCostDeptSelectInRange(ErCommonUtils.getPk(user), (Long) dataMap.get("companyid"), ErCommonUtils.getPk(costOrg));
        if (!StringUtils.isEmpty(msg)) {
            fail(data.getStartIndex(), iterator, logger, msg);
            return false;
        }


        //根据 申请人所在公司 和 费用承担公司 获取原币币别值
        JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
        // The cost company id is reloaded by number because in the derived case the JSON comes
        // from packageJsonObject, and the id written afterwards may not have been read back here.
        DynamicObject costcompanyDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{new QFilter("number", "=", costcompany.getString("number"))});
        Long costCompanyId = (Long) costcompanyDyn.get("id");
        // The bill currency is the base currency chosen from the applier's company and the cost
        // company. amtprecision is copied so later amount handling can use the currency's
        // precision.
        DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(dataMap.get("companyid"), costCompanyId);
        JSONObject jsonObject = ImportUtils.packageJsonObject(currency);
        jsonObject.put("id", currency.getPkValue());
        jsonObject.put("amtprecision", currency.getInt("amtprecision"));
        dataMap.put("currency", jsonObject);

        //单据状态
        dataMap.put("billstatus", "E");
        return true;
    }

    @Override
    public abstract boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger);

    @Override
    public boolean handleAccountEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        Map<String, Object> dataMap = data.getData();
        // iscurrency off means every payee row is paid in the bill currency at a rate of 1.
        boolean isCurrency = false;
        if (dataMap.get("iscurrency") != null) {
            isCurrency = (boolean) dataMap.get("iscurrency");
        }
        JSONArray accountEntry = (JSONArray) dataMap.get("accountentry");
        //汇率
        BigDecimal exchangeRate = null;

        //获取报销金额
        BigDecimal reimburseAmountSum = null;
        // The amount comes from "amount" and falls back to "reimburseamount". If both are null,
        // the BigDecimal constructor throws, and the catch below rejects the row.
        String amountStr = (String) dataMap.get("amount");
        if (amountStr == null) {
            amountStr = (String) dataMap.get("reimburseamount");
        }

        try {
            reimburseAmountSum = new BigDecimal(amountStr);
        } catch (Exception e) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("报销金额格式不正确", "ErBillBaseImportHandle_7", "fi-er-opplugin", new Object[0]));
            return false;
        }
        //收款分录 收款金额 汇总
        BigDecimal receiveAmountSum = new BigDecimal(0);
        for (int i = 0; i < accountEntry.size(); i++) {
            Map<String, Object> row = (Map<String, Object>) accountEntry.get(i);
            // A row with no settlement type gets the enabled default one when such a record
            // exists, or is left without one. A given type is rejected only when it is found and
            // disabled.
            if (row.get("paymode") == null) {
                // 查询是否有默认结算方式
                QFilter qFilter = new QFilter("isdefault", "=", true);
                qFilter.and(new QFilter("enable", "=", true));
                DynamicObject payMode = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "number,name,enable", new QFilter[]{qFilter});
                if (payMode != null) {
                    row.put("paymode", ImportUtils.packageJsonObject(payMode));
                }
            } else {
                JSONObject jsonPaymode = (JSONObject) row.get("paymode");
                QFilter qFilter = new QFilter("number", "=", jsonPaymode.getString("number"));
                DynamicObject payMode = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "number,name,enable", new QFilter[]{qFilter});
                if (payMode != null && payMode.getBoolean("enable") == false) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("结算方式被禁用", "ErBillBaseImportHandle_8", "fi-er-opplugin", new Object[0]));
                    return false;
                }
            }
            row.putIfAbsent("payertype", "other");

            // Because exchangeRate is set on every path before it is used, each row's amount uses
            // that row's own rate.
            if (!isCurrency) {//账户币别取单据币别，汇率默认为1
                row.put("accountcurrency", dataMap.get("currency"));
                row.put("accexchangerate", "1");
                exchangeRate = new BigDecimal(1);
            } else {
                //未填写汇率但已填写账户币别，按业务日期获取汇率
                if (row.get("accexchangerate") == null && row.get("accountcurrency") != null) {
                    JSONObject currency = (JSONObject) dataMap.get("currency");
                    JSONObject company = (JSONObject) dataMap.get("company");
                    JSONObject accountcurrency = (JSONObject) row.get("accountcurrency");

                    //汇率需要通过时间获取
                    Date bizdate = new Date();
                    if (dataMap.get("bizdate") instanceof Date) {
                        bizdate = (Date) dataMap.get("bizdate");
                    }
                    if (dataMap.get("bizdate") != null && (dataMap.get("bizdate") instanceof String)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            bizdate = sdf.parse(String.valueOf(dataMap.get("bizdate")));
                        } catch (ParseException e) {
                            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("申请日期格式不对。", "TripReimburseBillImportHandle_13", "fi-er-opplugin", new Object[0]));
                            return false;
                        }
                    }
                    exchangeRate = ImportUtils.getExchangeRate(accountcurrency.getString("number"),
                            currency.getString("number"), company.getString("number"), bizdate);

                    row.put("accexchangerate", exchangeRate.toString());
                } else {
                    // This branch is reached when a rate is given or when both rate and account
                    // currency are empty. Either way, a missing account currency rejects the row.
                    if (row.get("accountcurrency") == null) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("导入汇率但未指定币别", "ErBillBaseImportHandle_9", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    try {
                        exchangeRate = new BigDecimal((String) row.get("accexchangerate"));
                    } catch (NumberFormatException e) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("请输入正确格式的汇率。", "ErBillBaseImportHandle_25", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                }
            }


            //receiveAmount 收款金额
            String orireceiveAmountStr = (String) row.get("orireceiveamount");
            BigDecimal orireceiveAmount;
            try {
                orireceiveAmount = new BigDecimal(orireceiveAmountStr);
            } catch (Exception e) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("请输入正确格式的收款金额", "ErBillBaseImportHandle_11", "fi-er-opplugin", new Object[0]));
                return false;
            }
            //本位币金额 = 原币金额 * 汇率
            BigDecimal receiveAmount = orireceiveAmount.multiply(exchangeRate);
            receiveAmountSum = receiveAmountSum.add(receiveAmount);
            row.put("receiveamount", receiveAmount);
            row.put("oriaccnotpayamount", orireceiveAmount);
            row.put("accnotpayamount", orireceiveAmount.multiply(exchangeRate));
        }

        // Both sides are rounded to 10 decimals before comparing. For example, rows of 100 and 50
        // at a rate of 1 sum to 150 and match an amount of "150.00". An empty account entry sums
        // to 0 and passes only when the amount is 0.
        if (receiveAmountSum.setScale(10, BigDecimal.ROUND_HALF_UP).compareTo(reimburseAmountSum.setScale(10, BigDecimal.ROUND_HALF_UP)) != 0) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("收款金额不等于报销金额", "ErBillBaseImportHandle_12", "fi-er-opplugin", new Object[0]));
            return false;
        }

        dataMap.put("encashamount", receiveAmountSum);
        // Marks the bill as created by import for later processing that reads isimport.
        dataMap.put("isimport", Boolean.TRUE);
        return true;
    }
}
