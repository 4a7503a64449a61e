// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.operate.interaction;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** The user's answers to an operation's questions, by question key. */
public class InteractionConfirmResult {
    private final Map<String, Object> results = new LinkedHashMap<>();

    public static InteractionConfirmResult fromJsonString(String json) {
        InteractionConfirmResult r = new InteractionConfirmResult();
        if (json != null && !json.isEmpty()) {
            Map<String, Object> m = JSON.parseObject(json);
            Object inner = m.get("results");
            r.results.putAll(inner instanceof Map ? JSON.parseObject(JSON.toJSONString(inner)) : m);
        }
        return r;
    }

    public Map<String, Object> getResults() {
        return results;
    }
}
