/*
 * Turns one imported daily expense-application bill into data that can be saved, writing
 * everything into the JSON map returned by data.getData(). The header step defers to the base
 * handler and then fixes the bill status. The expense-entry step walks each entry row: it
 * validates the expense item, resolves the cost-bearing department and company, parses the amount
 * and exchange rate, and writes converted amounts back into the row. The converted row amounts are
 * then summed into the header amount fields. A rejected bill is reported by calling fail and
 * returning false.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *日常申请单导入
 ***/
public class ErDailyApplyBillImportHandle extends ErBillBaseImportHandle {

    /**
     * billstatus is forced to A only when the base header checks pass; a false from the base class
     * is returned unchanged, so a rejected bill never gets the status.
     */
    @Override
    public boolean handleHeadData(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        if(!super.handleHeadData(data, iterator, logger))
            return false;

        Map<String, Object> resultDataMap = data.getData();
        resultDataMap.put("billstatus", "A");
        return true;
    }


    @Override
    public boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        JSONObject resultDataMap = data.getData();
        JSONArray expenseEntry = (JSONArray)resultDataMap.get("expenseentryentity");

        // An empty entry list returns false without calling fail, so nothing is logged here for
        // it.
        if(expenseEntry.isEmpty())//校验必录
            return false;

        String entityName = data.getEntityMapping().getEntityType().getName();
        Long companyID = (Long)resultDataMap.get("companyid");
        // Read once per bill for the header company; a value of 1 sends every row into the
        // header-default branch of the department check below.
        int costOrgShowTypes = ErCommonUtils.getExpenseAssumeShowTypes(companyID);
        BigDecimal amount= new BigDecimal(0);
        // Tracks whether any row so far uses a currency different from the header's; rows without
        // an entry currency leave it unchanged.
        boolean multiCurrency = false;
        for (int i=0; i<expenseEntry.size(); i++) {
            Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);

            //验证费用项目是否有效
            JSONObject expenseitem = (JSONObject) row.get("expenseitem");
            // A rejected item fails the whole bill, and rows before it have already been filled
            // in.
            if(!ImportUtils.isenableExpenseItem(expenseitem.getString("number"), entityName)){
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用项目被禁用或非叶子节点或当前单据不可用", "ReimburseBillImportHandle_19", "fi-er-opplugin", new Object[0]));
                return false;
            }

            //处理分录上的承担部门为空的情况
            JSONObject entryCostDept = (JSONObject) row.get("entrycostdept");
            // The row's own department is used only when it names one by number and the display
            // type is not 1. The entry cost company is then derived from that department's
            // accounting org and replaces any company given in the row. Otherwise both fields are
            // copied from the header costdept and costcompany.
            if (null != entryCostDept && entryCostDept.get("number")!=null && costOrgShowTypes!=1){
                if(null!=entryCostDept) {
                    String orgNumber = entryCostDept.getString("number");
                    DynamicObject deptOrg = ImportUtils.getOrgByNumber(orgNumber);
                    if(deptOrg==null){
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用承担部门不存在","ReimburseBillImportHandle_32", "fi-er-opplugin", new Object[0]));
                        return false;
                    }

                    //费用承担公司
                    Long companyID2 = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(deptOrg));
                    //费用承担公司对象
                    DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number",
                            new QFilter[]{new QFilter("id", "=", companyID2)});
                    JSONObject companyJson=ImportUtils.packageJsonObject(company);
                    row.put("entrycostcompany",companyJson);
                }
            } else {
                // 赋默认值
                row.put("entrycostdept", resultDataMap.get("costdept"));
                row.put("entrycostcompany", resultDataMap.get("costcompany"));
            }

            BigDecimal expenseAmount;
            try {
                // The amount must arrive as a parseable string; a null or non-numeric value lands
                // in the catch and fails the bill.
                expenseAmount = new BigDecimal((String) row.get("expenseamount"));
            } catch (Exception e) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("报销金额格式不正确","ReimburseBillImportHandle_20", "fi-er-opplugin", new Object[0]));
                return false;
            }
            JSONObject currency = (JSONObject)resultDataMap.get("currency");

            //如果分录没有币别币种= 主表币别
            JSONObject entryCurrency = (JSONObject)row.get("entrycurrency");
            // Stays 1 when the row has no entry currency, in which case the header currency is
            // copied into the row.
            BigDecimal exchangeRate = new BigDecimal(1);
            if (entryCurrency != null) {
                //不相等-多币别
                if(!entryCurrency.get("number").equals(currency.get("number"))) {
                    // iscurrency stays true once any row with a currency differs from the header.
                    multiCurrency = true;
                    resultDataMap.put("iscurrency", true);
                } else {
                    resultDataMap.put("iscurrency", multiCurrency);
                }

                //处理汇率
                String exchangeRateStr = (String) row.get("exchangerate");
                // A supplied rate is accepted if it is zero or positive, and a negative one fails
                // with the same format message as unparseable text. A blank rate is looked up by
                // entry currency, header currency, header company and bizdate, even when the two
                // currencies match.
                if (!StringUtils.isBlank(exchangeRateStr)) {
                    try {
                        exchangeRate = new BigDecimal(exchangeRateStr);
                        if (exchangeRate.compareTo(new BigDecimal(0))< 0) {
                            throw new IllegalArgumentException();
                        }
                    } catch (Exception e) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("汇率数据格式不正确","ReimburseBillImportHandle_33", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                } else {//根据汇率服务获取汇率
                    exchangeRate = ImportUtils.getExchangeRate(entryCurrency.getString("number"),currency.getString("number"), ((JSONObject)resultDataMap.get("company")).getString("number"), resultDataMap.getDate("bizdate"));
                }
            } else {
                //币别币种
                row.put("entrycurrency", currency);
            }

            row.put("exchangerate", exchangeRate);
            //设置分录申请金额
            BigDecimal expenseOriAmount = expenseAmount.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(currency.getString("number")), RoundingMode.HALF_EVEN);
            row.put("currexpenseamount", expenseOriAmount.toString());
            // expeapproveamount and expebalanceamount keep the entered amount, while the curr and
            // orgi fields take the converted amount.
            row.put("expeapproveamount", expenseAmount.toString());
            row.put("expeapprovecurramount", expenseOriAmount.toString());
            row.put("orgiexpebalanceamount", expenseOriAmount.toString());
            row.put("expebalanceamount", expenseAmount.toString());

            // Header totals are built only from converted amounts; for example, rows of 100 at
            // rate 1 and 50 at rate 2 give 200.
            amount = amount.add(expenseOriAmount);

            row.put("orientryamount",expenseAmount);
        }
        // All four header amount fields receive the same total string.
        String amountStr = amount.toString();
        resultDataMap.put("applyamount",amountStr);
        resultDataMap.put("approveamount",amountStr);
        resultDataMap.put("notpayamount",amountStr);
        resultDataMap.put("payamount",amountStr);
        return true;
    }
}
