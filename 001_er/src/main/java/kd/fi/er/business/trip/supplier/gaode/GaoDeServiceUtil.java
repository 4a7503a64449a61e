/*
 * Builds the signature and form body for outgoing requests. genSign reduces a parameter map to a
 * sorted key=value string, salts it with a key and hashes it with MD5. getPostParams turns a
 * fastjson object into HTTP name/value pairs, and the two methods share only the logger.
 */
package kd.fi.er.business.trip.supplier.gaode;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GaoDeServiceUtil {
    private static final Log logger = LogFactory.getLog(GaoDeServiceUtil.class);
    /**
     * Keys kept out of the signed string; genSign also strips sign from the map itself before this
     * filter runs.
     */
    private static List<String> UN_SIGN_KEYS = ImmutableList.of("keyt","ent","sign");
    /**
     * JDK1.8 MD5加密算法生成签名
     */
    public static String genSign(Map<String,Object> paramsMap, String signKey) {
        // Mutates the caller's map, so sign is gone from it after this call returns.
        paramsMap.remove("sign");
        String originParamStr = paramsMap.entrySet().stream()
                .filter(entry -> !UN_SIGN_KEYS.contains(entry.getKey()))
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
        logger.info("JDK1.8参数拼接后的原始签名串：{}",originParamStr);
        // Example: {b=2, a=1, sign=x} with signKey k becomes a=1&b=2@k, whose MD5 is returned as
        // upper-case hex.
        originParamStr += "@" + signKey;
        String sign =  Hashing.md5().hashString(originParamStr, Charsets.UTF_8).toString().toUpperCase();
        logger.info("JDK1.8参数签名串：{}",sign);
        return sign;
    }

    /**
     * 高德行程request参数
     * @param data 入参
     */
    public static List<NameValuePair> getPostParams(Object data) {
        List<NameValuePair> body_params = new ArrayList<>();
        try {
            // Input that is not a JSONObject yields an empty list, and a null value becomes the
            // text null through String.valueOf.
            if (data instanceof JSONObject) {
                JSONObject dataJson = (JSONObject)data;
                for (Map.Entry<String, Object> entry : dataJson.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    body_params.add(new BasicNameValuePair(key, String.valueOf(value)));
                }
            }
        }catch (Exception e){
            logger.error("GaoDeServiceUtil.getPostParams",e);
        }
        return body_params;
    }
}
