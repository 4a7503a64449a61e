/*
 * Batch import plugin that checks and enriches each imported row before the platform saves it. A
 * read-only set of allowed bill names is built once from the ALL_BILL_SET config. save walks the
 * rows with an iterator. It logs and removes rows whose dates fail to parse or run backwards, and
 * rows whose rentrustedscope names a bill outside that set or missing from er_billtype. Surviving
 * rows gain rentrustdate, consignor and trustee department objects, and an entrustedscope lookup
 * built from bill type numbers. getOverrideFieldsConfig narrows the override choices to consignor
 * and trustee.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

public class ERentrustReimburseImportPlugin extends BatchImportPlugin {

    private static final Log classlogger = LogFactory.getLog(ERentrustReimburseImportPlugin.class);
    private static Set<String> ALL_BILL_SET;

    static {
        // Read once at class load. The config value must be present, since split is called on it
        // directly; duplicate names collapse in the set.
        String allBillStr = ErStdConfig.get("ALL_BILL_SET");
        Set<String> billSet = new HashSet<>(8);
        //排除重复的单据类型
        billSet = Arrays.stream(allBillStr.split(";")).collect(Collectors.toSet());
        ALL_BILL_SET = Collections.unmodifiableSet(billSet);
    }

    /**
     * 获取可选版面
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> overrideFieldsConfig = super.getOverrideFieldsConfig();
        List<ComboItem> tripAreaOverrideFieldsConfig = new ArrayList<>(3);

        // Keeps only the consignor and trustee options from the parent's list, in the parent's
        // order.
        for(ComboItem item : overrideFieldsConfig){
            if("consignor".equals(item.getValue()) || "trustee".equals(item.getValue())){
                tripAreaOverrideFieldsConfig.add(item);
            }
        }
        return tripAreaOverrideFieldsConfig;
    }

    /**
     * 对导入数据作一些处理
     */
    @Override
    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<Object, DynamicObject> billType = BusinessDataServiceHelper.loadFromCache("er_billtype", "name", null);
        Set<String> allBillType = billType.values().stream().map(v -> ((OrmLocaleValue) v.get("name")).getLocaleValue_zh_CN()).collect(Collectors.toSet());
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            JSONObject jsonData = data.getData();
            String startdate = jsonData.getString("startdate");
            String enddate = jsonData.getString("enddate");
            // A new formatter is made per row with pattern yyyy-MM-dd; text it cannot parse lands
            // in the ParseException branch.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                //将开始时间和结束时间拼接在一起
                Date start= format.parse(startdate);
                long startTime = start.getTime();
                Date end = format.parse(enddate);
                long endTime = end.getTime();
                // Equal dates pass, so only a start strictly after the end fails, for example a
                // start one day after the end.
                if (startTime > endTime) {
                    //开始日期大于结束日期
                    logger.log(data.getStartIndex(), ResManager.loadKDString("导入失败,开始时间应小于结束时间!", "ERentrustReimburseImportPlugin_2", "fi-er-formplugin", new Object[0]));
                    logger.fail();
                    // Removing through the iterator drops the failed row, so super.save never sees
                    // it; each failure branch below does the same.
                    iterator.remove();
                    continue;
                }
                // Stores the raw input strings joined by a tilde, not reformatted dates.
                jsonData.put("rentrustdate",startdate + "~" + enddate);
                String bills = jsonData.getString("rentrustedscope");
                // A blank or missing scope skips scope validation, the department lookup and
                // entrustedscope altogether.
                if (bills != null && bills.length() > 0) {
                    // Duplicate names in the cell collapse, e.g. "A;B;A" becomes {A, B}.
                    Set<String> billSet = Arrays.stream(bills.split(";")).collect(Collectors.toSet());
                    //委托范围中的单据类型必须在单据类型中
                    boolean flag = ALL_BILL_SET.containsAll(billSet);
                    if (!flag) {
                        logger.log(data.getStartIndex(), ResManager.loadKDString("导入失败,委托范围字段填写错误!", "ERentrustReimburseImportPlugin_1", "fi-er-formplugin", new Object[0]));
                        logger.fail();
                        iterator.remove();
                        continue;
                    }
                    //根据登录账号找到用户信息
                    String consignororgId = jsonData.getJSONObject("consignor").getString("number");
                    String trusteeId = jsonData.getJSONObject("trustee").getString("number");
                    //找到这个用户对应的部门并封装到json中
                    if (consignororgId != null && trusteeId != null){
                        jsonData.put("consignororg",queryDeptrByUserId(consignororgId));
                        jsonData.put("trusteeorg",queryDeptrByUserId(trusteeId));
                    }
                    //根据单据名称查询单据类型编码
                    StringBuilder sbd = new StringBuilder();
                    boolean missing = false;
                    // Each name is looked up in er_billtype by name, and one miss stops the loop
                    // and fails the row. Found numbers are joined in set iteration order with a
                    // trailing comma, e.g. two bills give "n1,n2,".
                    for (String billName : billSet) {
                        DynamicObject billtype = QueryServiceHelper.queryOne("er_billtype","number",new QFilter[] {new QFilter("name","=",billName)});
                        if (billtype == null) {
                            missing = true;
                            break;
                        }
                        sbd.append(billtype.get("number")).append(",");
                    }
                    if (missing) {
                        logger.log(data.getStartIndex(), ResManager.loadKDString("导入失败,委托范围字段填写错误!", "ERentrustReimburseImportPlugin_1", "fi-er-formplugin", new Object[0]));
                        logger.fail();
                        iterator.remove();
                        continue;
                    }
                    //将委托范围字段以查询的方式封装到实体
                    JSONObject jsonObject = new JSONObject();
                    // Tells the importer to resolve entrustedscope through its number property.
                    jsonObject.put("importprop","number");
                    jsonObject.put("number",sbd.toString());
                    jsonData.put("entrustedscope",jsonObject);
                }

            } catch (ParseException e) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("导入失败,时间格式错误!", "ERentrustReimburseImportPlugin_3", "fi-er-formplugin", new Object[0]));
                logger.fail();
                iterator.remove();
            }
        }
        // Only rows that passed every check reach the platform save.
        return super.save(rowdatas,logger);
    }


    /**
     * 根据用户信息查询用户部门信息
     */
    private JSONObject queryDeptrByUserId(String id) {
        // The argument is matched against the user number. The first non-part-time department row
        // wins; if every row is part-time, the last row's department is used. With no rows the
        // result is an empty JSON object, and an unknown user yields null.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity.ispartjob, entryentity.dpt", new QFilter[] {new QFilter("number", "=", id)});
        if (user != null) {
            DynamicObjectCollection depts = user.getDynamicObjectCollection("entryentity");
            DynamicObject mainDept = null;
            for (DynamicObject row : depts) {
                mainDept = row.getDynamicObject("dpt");
                if (!row.getBoolean("ispartjob")) {
                    break;
                }
            }
            JSONObject dpt = new JSONObject();
            if (mainDept != null){
                dpt.put("importprop","number");
                dpt.put("number",mainDept.getString("number"));
                // The localized name is turned into a plain string for the JSON value.
                dpt.put("name",mainDept.getLocaleString("name").toString());
            }
            return dpt;
        }
        return null;
    }
}
