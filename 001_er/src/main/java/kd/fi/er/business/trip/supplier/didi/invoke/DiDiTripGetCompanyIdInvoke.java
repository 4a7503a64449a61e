/*
 * Fetches the company id after enterprise authorization and writes it into the settings form
 * model. process sends a signed GET request with no business parameters and records the URL,
 * request and response on tripSyncLogParam. convert checks errno and returns data.company_id, or
 * null on failure. saveInfos sets a non-null id as orationid on the IDataModel passed under
 * "model".
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.common.ExternalConstants;

/**
 * 获取滴滴企业ID：企业授权完成后查询授权信息，把企业ID写入服务商设置界面(参数 model)的企业标识(orationid)
 */
public class DiDiTripGetCompanyIdInvoke extends InPutFunctionTemp<JSONObject> {

    private static final Log logger = LogFactory.getLog(DiDiTripGetCompanyIdInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    @Override
    protected String function() {
        return "getCompanyIdInvoke";
    }

    @Override
    protected JSONObject process(Map<String, ?> params) throws TripException {
        String url = ExternalConstants.DIDIURLMAP.get("getAuthStatusKey");
        // buildRequestParams receives an empty map, so the request carries only what that helper
        // adds; it also receives the log param.
        Map<String, Object> requestParam = DiDiServiceUtil.buildRequestParams(new HashMap<>(), tripSyncLogParam);
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(requestParam);
        JSONObject result = HttpServiceHelper.doGet(url, requestParam, JSONObject.class);
        tripSyncLogParam.setResponsedata(result);
        return result;
    }

    /**
     * 返回企业ID，查询失败时为 null
     */
    @Override
    protected Object convert(JSONObject result) throws TripException {
        // A null result, an errno other than "0" or a missing data object marks the log B and
        // returns null, and saveInfos treats null as nothing to write.
        if (result == null || !"0".equals(result.getString("errno")) || result.getJSONObject("data") == null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(result == null ? "商旅集成,获取滴滴企业ID返回为空." : result.getString("errmsg"));
            return null;
        }
        tripSyncLogParam.setStatus("A");
        return result.getJSONObject("data").getString("company_id");
    }

    @Override
    protected void saveInfos(Object companyId) throws TripException {
        if (companyId == null) {
            return;
        }
        logger.info("商旅集成,获取滴滴企业ID:" + companyId);
        // params must hold an IDataModel under "model"; the value is only set on the model and is
        // not saved here.
        IDataModel model = (IDataModel) params.get("model");
        model.setValue("orationid", companyId);
    }
}
