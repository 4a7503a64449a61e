/*
 * Pushes changed users to the supplier's employee save service page by page, since syncUserByPage
 * returns true. convert turns one page of UserModel into a numbered authentication list and skips
 * users with no employee id. batPushProcess posts that list together with the appkey, a newly
 * fetched ticket and the corporation id from the supplier settings, records one log entry, and
 * returns "200" on success or "300" on failure. An empty page is not sent and returns "200".
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.UserModel;
import kd.fi.er.business.trip.service.function.AbstractUserInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 携程人员同步：按页取变更人员，每页一次请求保存员工信息(工号、姓名、手机、邮箱、部门、在职状态、职级、小号)
 */
public class CTripUserInvoke extends AbstractUserInvoke<Set<UserModel>> {

    private static final Log logger = LogFactory.getLog(CTripUserInvoke.class);

    private static final String TICKET_URL = "https://ct.ctrip.com/corpservice/authorize/getticket";
    private static final String SAVE_EMPLOYEE_URL = "https://ct.ctrip.com/corpservice/CorpCustService/SaveCorpCustInfoList";
    private static final String SUCCESS = "Success";

    @Override
    protected String supplier() {
        // This returns name(), whereas the invoice classes return getValue(); the value is also
        // passed to getTripServiceInfo and to the log entry below, so it decides which settings
        // are read.
        return Supplier.XIECHENG.name();
    }

    @Override
    protected boolean syncUserByPage() {
        return true;
    }

    /**
     * 人员转换为携程员工信息
     */
    @Override
    protected Object convert(Object info) {
        Set<UserModel> users = (Set<UserModel>) info;
        JSONArray authenticationList = new JSONArray();
        if (users == null) {
            return authenticationList;
        }
        // Sequence counts only the users that are sent, starting at 1: with three users where the
        // second has a blank id, the others get 1 and 2.
        int sequence = 0;
        for (UserModel user : users) {
            if (StringUtils.isBlank(user.getEmployeeID())) {
                continue;
            }
            JSONObject authentication = new JSONObject();
            authentication.put("EmployeeID", user.getEmployeeID());
            authentication.put("Name", user.getName());
            authentication.put("MobilePhone", user.getMobilePhone());
            authentication.put("Email", user.getEmail());
            authentication.put("Dept1", user.getDept1());
            // 在职 A，离职(禁用) I
            authentication.put("Valid", "N".equals(user.getEnableFlag()) ? "I" : "A");
            authentication.put("RankName", user.getReimburseleveName());
            authentication.put("SubAccountName", user.getSubaccountName());
            JSONObject authenticationInfo = new JSONObject();
            authenticationInfo.put("Sequence", ++sequence);
            authenticationInfo.put("Authentication", authentication);
            authenticationList.add(authenticationInfo);
        }
        return authenticationList;
    }

    @Override
    protected String batPushProcess(Object data) {
        JSONArray authenticationList = (JSONArray) data;
        // Nothing is posted for an empty page, and the note is written to the shared
        // tripSyncLogParam rather than to a new entry.
        if (authenticationList == null || authenticationList.isEmpty()) {
            tripSyncLogParam.setMessage("商旅集成,人员更新,人员为空!");
            return "200";
        }
        Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(supplier());
        // The log entry is built from the request trace id instead of being cloned from
        // tripSyncLogParam, and it is registered through addTripSyncLogParam.
        TripSyncLogParam currentLog = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        currentLog.setRequesturl(SAVE_EMPLOYEE_URL);
        currentLog.setRequestdata(authenticationList);
        JSONObject requestJson = new JSONObject();
        requestJson.put("Appkey", corpMap.get("appkey"));
        // A ticket is fetched for every page from this class's own ticket address, not taken from
        // the cached Auth used for invoice receiving.
        requestJson.put("Ticket", CorpSync.getTicket(TICKET_URL, corpMap));
        requestJson.put("CorporationID", corpMap.get("orationid"));
        requestJson.put("AuthenticationInfoList", authenticationList);
        // DisableCircularReferenceDetect stops fastjson from writing $ref references for objects
        // it has already written, so every entry is serialized in full.
        String result = HttpServiceHelper.PostData(SAVE_EMPLOYEE_URL,
                JSON.toJSONString(requestJson, SerializerFeature.DisableCircularReferenceDetect));
        currentLog.setResponsedata(result);
        logger.info("商旅集成,携程人员同步,返回:" + result);
        JSONObject resultJson = JSONObject.parseObject(result);
        String code = "200";
        // Result is compared ignoring case; a body that doesn't parse fails, and its raw text
        // becomes the log message.
        if (resultJson != null && SUCCESS.equalsIgnoreCase(resultJson.getString("Result"))) {
            currentLog.setStatus("A");
        } else {
            code = "300";
            currentLog.setStatus("B");
            currentLog.setMessage(resultJson == null ? result : resultJson.getString("ErrorMessage"));
        }
        addTripSyncLogParam(currentLog);
        return code;
    }
}
