// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mservice.webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Store;

/**
 * The operation web API of the platform: bill data as JSON in, an operation run, and the result as
 * JSON out ({success, errorCode, message, data: {successPkIds}}).
 */
public class OperationWebApi {
    /** Saves a bill given as JSON: fields by key; a list of objects is an entry; an object with id is a reference by key. */
    public static String save(String formId, String json) {
        DynamicObject bill = Store.newObject(formId);
        fill(bill, JSON.parseObject(json));
        return result(OperationServiceHelper.executeOperate("save", formId, new Object[] {bill}, OperateOption.create()));
    }

    /** Runs operation `operationKey` on the stored bills whose keys are in the JSON's "ids". */
    public static String executeOperationForWeb(String formId, String operationKey, String json) {
        JSONArray ids = JSON.parseObject(json).getJSONArray("ids");
        return result(OperationServiceHelper.executeOperate(operationKey, formId, ids == null ? new Object[0] : ids.toArray(),
            OperateOption.create()));
    }

    private static void fill(DynamicObject target, JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) v) {
                    if (item instanceof JSONObject) {
                        fill(rows.addNew(), (JSONObject) item);
                    }
                }
            } else if (v instanceof JSONObject && !((JSONObject) v).containsKey("id")) {
                target.set(e.getKey(), ((JSONObject) v).getString("number"));
            } else {
                target.set(e.getKey(), standin.References.resolve(target.getDynamicObjectType(), e.getKey(), v, null));
            }
        }
    }

    private static String result(OperationResult r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", r.isSuccess());
        m.put("errorCode", r.isSuccess() ? "0" : "1");
        m.put("message", r.getMessage());
        Map<String, Object> data = new LinkedHashMap<>();
        List<Object> pks = new ArrayList<>(r.getSuccessPkIds());
        data.put("successPkIds", pks);
        m.put("data", data);
        return JSON.toJSONString(m);
    }
}
