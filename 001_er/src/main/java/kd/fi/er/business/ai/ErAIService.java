/*
 * Prepares the parameter map of a voice-assistant request before a bill is saved. It starts from
 * the current user's default bill data returned by CoreBaseBillServiceHelper.createNewData. Both
 * methods change the caller's map in place. They return null on success and a localized error
 * message otherwise, and the plugins stop on any non-null result. preHandleData fills in trip
 * type, cost company and department names, base currency, trip days and several amount fields.
 * preCommonHandleData merges the user defaults into the map.
 */
package kd.fi.er.business.ai;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ErAIService {
    private static Log logger = LogFactory.getLog(ErAIService.class);

    private ErAIService() {}

    /**
     * The user id must be numeric, or Long.parseLong throws, and the default company must be a
     * non-zero Long; otherwise the ErAIService_0 message is returned. Steps run in order and the
     * first failure returns at once, so keys written before it stay in biz even when an error
     * comes back.
     */
    public static String preHandleData(Map biz){
        String userId = RequestContext.get().getUserId();
        long applierId = Long.parseLong(userId);
        Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(applierId);
        Object company = userMap.get("company");
        if (company != null) {
            Long companyId;
            if ((companyId = (Long)company).compareTo(0L) != 0) {
                DynamicObject[] defaultTripTypes;
                // The null test comes first, so String.valueOf never turns a missing trip type
                // into the text "null". Only a missing or empty value is replaced, and any value
                // the caller supplied is kept.
                if (biz.get("triptype") == null
                    || StringUtils.isEmpty(String.valueOf(biz.get("triptype")))) {
                    QFilter qFilter =
                        BaseDataServiceHelper.getBaseDataFilter("er_triptype", companyId);
                    qFilter = qFilter.and(new QFilter("default", "=", Boolean.TRUE));
                    qFilter = qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
                    // If several enabled, default-flagged trip types are visible to the company,
                    // the first one loaded wins. The localized name is stored, not the id.
                    defaultTripTypes = BusinessDataServiceHelper.load("er_triptype",
                        "id,name,number,createorg,default", new QFilter[] {qFilter});
                    if (defaultTripTypes.length > 0) {
                        ILocaleString name = defaultTripTypes[0].getLocaleString("name");
                        if (name != null) {
                            biz.put("triptype", name.getLocaleValue());
                        }
                    }
                }

                if (userMap != null) {
                    Map<Object, DynamicObject> costOrg = null;

                    try {
                        // A missing costdept, or an org id that the cache does not return, throws
                        // NullPointerException, which is turned into the ErAIService_6 message.
                        // costOrg is still null in the log if the failure happens before the load.
                        Long costCompanyId = (Long)userMap.get("costcompany");
                        Long costDept =
                            (Long)((DynamicObject)userMap.get("costdept")).getPkValue();
                        costOrg =
                            BusinessDataServiceHelper.loadFromCache(new Object[] {costCompanyId, costDept}, "bos_org");
                        biz.put("entrycostcompany", costOrg.get(costCompanyId).getString("name"));
                        biz.put("entrycostdept", costOrg.get(costDept).getString("name"));
                    } catch (NullPointerException e) {
                        logger.info("费用承担组织为空:costOrg=" +  SerializationUtils.toJsonString(costOrg));
                        return ResManager.loadKDString("未找到对应的费用承担公司，请重新选择或联系管理员设置。",
                            "ErAIService_6", "fi-er-business", new Object[0]);
                    }

                    DynamicObject currency;
                    try {
                        // The base currency is resolved from both the applier company and the cost
                        // company; a NullPointerException here becomes the ErAIService_3 message.
                        currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(companyId, userMap.get("costcompany"));
                    } catch (NullPointerException e) {
                        logger.info("【根据组织信息获取本位币设置信息失败】:userId=" + userId + "companyId="
                            + companyId);
                        return ResManager.loadKDString("请联系管理员检查人员组织信息是否正确",
                            "ErAIService_3", "fi-er-business", new Object[0]);
                    }

                    if (currency == null) {
                        return ResManager.loadKDString("本位币未设置", "ErAIService_5",
                            "fi-er-business", new Object[0]);
                    }

                    String currenName = currency.getString("name");
                    currenName =
                        currenName == null ? ResManager.loadKDString("人民币", "ErAIService_4",
                            "fi-er-business", new Object[0]) : currenName;
                    // Both currency fields get the currency id, not its name, so the later
                    // tripexchangerate of 1 matches a single currency.
                    biz.put("currency",  currency.getLong("id"));
                    biz.put("tripcurrency",currency.getLong("id"));
                }
                Long tripDays = 0L;
                try {
                    // Dates must be in yyyy-MM-dd form. A missing startdate or enddate reaches
                    // parse as null and is reported as a date conversion error.
                    SimpleDateFormat siDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date startDate = siDateFormat.parse((String) biz.get("startdate"));
                    Date endDate = siDateFormat.parse((String) biz.get("enddate"));
                    // SimpleDateFormat is lenient by default, so out-of-range fields roll over
                    // instead of failing, and text after the date is ignored. The day count comes
                    // only from CommonServiceHelper.calcDays and is stored under both plandays and
                    // tripday.
                    tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                } catch (ParseException | NullPointerException e) {
                    return ResManager.loadKDString("日期转换出错", "ErAIService_7", "fi-er-business",
                        new Object[0]);
                }
                biz.put("plandays", tripDays);
                biz.put("tripday",tripDays);

                // The spoken amount is copied unchanged into five amount fields. If triporiamount
                // is absent, all five receive null.
                Object amount = biz.get("triporiamount");
                biz.put("amount",amount);
                biz.put("approveamount",amount);
                biz.put("tripamount",amount);
                biz.put("triporiaccappamount",amount);
                biz.put("tripaccappamount",amount);
                biz.put("origin",ResManager.loadKDString("语音助手", "ErAIService_8", "fi-er-business",
                    new Object[0]));
                biz.put("tripexchangerate",1);
                return null;
            }
        }
        return ResManager.loadKDString("申请人公司为空，请联系管理员设置", "ErAIService_0", "fi-er-business", new Object[0]);
    }

    /**
     * 用申请人的默认数据预处理通用单据的保存数据
     */
    public static String preCommonHandleData(Map biz){
        long applierId = RequestContext.get().getCurrUserId();
        Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(applierId);
        Object company = userMap.get("company");
        if (company != null) {
            Long companyId;
            if ((companyId = (Long)company).compareTo(0L) != 0) {

                // billstatus is dropped so the bill keeps the status the save sets, not the
                // default one. putAll lets every other user default overwrite a value of the same
                // key already in biz.
                userMap.remove("billstatus");
                biz.putAll(userMap);
                biz.put("origin",ResManager.loadKDString("语音助手", "ErAIService_8",
                    "fi-er-business", new Object[0]));
                return null;
            }
        }
        return ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErAIService_9", "fi-er-business", new Object[0]);
    }
}
