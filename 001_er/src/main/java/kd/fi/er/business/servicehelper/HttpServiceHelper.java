/*
 * Runs outbound HTTP calls on Apache HttpClient and turns the responses into text, maps,
 * JSONObjects or typed objects. The public methods reach execute either directly for GET or
 * through post. The exception is doGetInputStream, which runs its own request to keep the body as
 * bytes. Each call opens and closes its own client, applies one timeout to connecting, reading and
 * getting a pooled connection, and passes through redirect, which may replace the scheme, host and
 * port from a system property. parse chooses the result by the requested class: the raw text, a
 * map built by Jackson, or an object built by fastjson.
 */
package kd.fi.er.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 调用外部服务（发票云、商旅服务商）
 * <p>
 * Request bodies are sent as UTF-8. JSON responses read into a map or a JSONObject keep plain
 * LinkedHashMap and ArrayList values. A failed call throws KDBizException, except httpPost with a
 * form and doGetInputStream, which return null.
 */
public class HttpServiceHelper {

    private static final Log logger = LogFactory.getLog(HttpServiceHelper.class);

    /**
     * 60000 ms, used alike for connecting, socket reads and waiting for a pooled connection.
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    /**
     * A shared Jackson mapper for readMap; reading into LinkedHashMap yields nested LinkedHashMap
     * and ArrayList values.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** 设置此系统属性（如 http://127.0.0.1:8090）时，所有请求改发到该地址，路径和查询串不变；默认不设 */
    public static final String BASE_URL_PROPERTY = "er.http.baseUrl";

    /**
     * POST JSON，返回响应文本
     */
    public static String PostData(String url, String jsonBody) {
        return post(url, null, jsonEntity(jsonBody, ContentType.APPLICATION_JSON), DEFAULT_TIMEOUT, false);
    }

    /**
     * POST 参数对象转成的JSON，返回响应文本
     */
    public static String doPost(String url, Map<String, Object> params) {
        return PostData(url, JSON.toJSONString(params));
    }

    /**
     * POST JSON，响应转成给定类型
     */
    public static <T> T doPost(String url, String jsonBody, Class<T> clazz) {
        return parse(PostData(url, jsonBody), clazz);
    }

    /**
     * 以给定内容类型和请求头POST，响应转成给定类型
     */
    public static <T> T doPost(String url, Map<String, String> headers, String body, Class<T> clazz,
                               String contentType) {
        // The charset is fixed to UTF-8 whatever contentType names; only the MIME type comes from
        // the caller.
        ContentType type = ContentType.create(contentType, StandardCharsets.UTF_8);
        return parse(post(url, headers, jsonEntity(body, type), DEFAULT_TIMEOUT, false), clazz);
    }

    /**
     * POST JSON；desc 说明调用的业务，用于日志
     */
    public static String doPost_noVerify(String desc, String url, Map<String, String> headers, String jsonBody) {
        // Only this entry logs the target before the call and asks execute for the client built by
        // noVerifyClient.
        logger.info(String.format("%s 请求地址：%s", desc, url));
        return post(url, headers, jsonEntity(jsonBody, ContentType.APPLICATION_JSON), DEFAULT_TIMEOUT, true);
    }

    /**
     * POST JSON，响应文本原样返回
     */
    public static String doPost_returnOriginResponse(String url, String jsonBody) {
        return PostData(url, jsonBody);
    }

    /**
     * POST JSON对象，返回响应文本
     */
    public static String httpPost(String url, JSONObject body) {
        return PostData(url, body.toJSONString());
    }

    /**
     * POST 表单，JSON响应转成Map；调用失败时返回null
     */
    public static Map<String, Object> httpPost(String url, List<NameValuePair> form) {
        return httpPost(url, form, DEFAULT_TIMEOUT);
    }

    /**
     * POST 表单，JSON响应转成Map；调用失败时返回null
     */
    public static Map<String, Object> httpPost(String url, List<NameValuePair> form, int timeout) {
        try {
            // A failure in post or readMap arrives as KDBizException and becomes null here; an
            // empty response body also gives null through readMap.
            String response = post(url, null, new UrlEncodedFormEntity(form, StandardCharsets.UTF_8), timeout, false);
            return readMap(response);
        } catch (KDBizException e) {
            logger.error("http post failed: " + url, e);
            return null;
        }
    }

    /**
     * GET，参数拼在查询串上，返回响应文本
     */
    public static String doGet(String url, Map<String, Object> params) {
        return execute(new HttpGet(withQuery(url, params)), null, DEFAULT_TIMEOUT, false);
    }

    /**
     * GET，参数拼在查询串上，响应转成给定类型
     */
    public static <T> T doGet(String url, Map<String, Object> params, Class<T> clazz) {
        return parse(doGet(url, params), clazz);
    }

    /**
     * GET 下载文件：in 为内容流，size 为字节数
     */
    public static Map<String, Object> doGetInputStream(String url) {
        HttpGet get = new HttpGet(url);
        get.setConfig(config(DEFAULT_TIMEOUT));
        // redirect runs before the try, so a malformed base URL throws KDBizException instead of
        // returning null.
        redirect(get);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get)) {
            HttpEntity entity = response.getEntity();
            // The whole body is read into memory before the client closes, so the returned stream
            // stays readable afterwards; size is its byte count as a Long.
            byte[] bytes = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            Map<String, Object> data = new HashMap<>(2);
            data.put("in", new ByteArrayInputStream(bytes));
            data.put("size", (long) bytes.length);
            return data;
        } catch (IOException e) {
            logger.error("http download failed: " + url, e);
            return null;
        }
    }

    private static StringEntity jsonEntity(String body, ContentType contentType) {
        // A null body is sent as an empty entity.
        return new StringEntity(body == null ? "" : body, contentType);
    }

    private static String post(String url, Map<String, String> headers, HttpEntity entity, int timeout,
                               boolean noVerify) {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        return execute(post, headers, timeout, noVerify);
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers, int timeout,
                                  boolean noVerify) {
        request.setConfig(config(timeout));
        if (headers != null) {
            // setHeader replaces any header of the same name already on the request.
            headers.forEach(request::setHeader);
        }
        // redirect runs after the caller's headers are set, so its X-Forwarded-Host replaces a
        // caller header of that name.
        redirect(request);
        try (CloseableHttpClient client = noVerify ? noVerifyClient() : HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The body is read as UTF-8 before the response closes. The status code is only
            // logged, so the body of a 4xx or 5xx response is returned like any other.
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            logger.info(String.format("http %s %s -> %s", request.getMethod(), request.getURI(),
                    response.getStatusLine().getStatusCode()));
            return body;
        } catch (IOException | GeneralSecurityException e) {
            logger.error("http request failed: " + request.getURI(), e);
            // IO errors and SSL setup errors both become a KDBizException that carries only the
            // message text.
            throw new KDBizException(e.getMessage());
        }
    }

    private static void redirect(HttpRequestBase request) {
        // With no property, or an empty one, the request is left unchanged.
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            return;
        }
        URI to = URI.create(base);
        request.setHeader("X-Forwarded-Host", request.getURI().getHost());
        try {
            request.setURI(new URIBuilder(request.getURI()).setScheme(to.getScheme()).setHost(to.getHost())
                    .setPort(to.getPort()).build());
        } catch (URISyntaxException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static RequestConfig config(int timeout) {
        return RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout).build();
    }

    private static CloseableHttpClient noVerifyClient() throws GeneralSecurityException {
        SSLContext sslContext = new SSLContextBuilder().build();
        return HttpClients.custom().setSSLContext(sslContext).build();
    }

    private static String withQuery(String url, Map<String, Object> params) {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                // Null values are sent as empty parameters; addParameter appends to any query
                // already in the URL, so a repeated key appears twice.
                params.forEach((key, value) -> builder.addParameter(key, value == null ? "" : String.valueOf(value)));
            }
            return builder.build().toString();
        } catch (URISyntaxException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readMap(String json) {
        // Blank text gives null rather than a parse error.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, LinkedHashMap.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(String body, Class<T> clazz) {
        // For String the raw body is returned untouched.
        if (clazz == String.class) {
            return (T) body;
        }
        // The JSONObject wraps the Jackson map, so nested values stay LinkedHashMap and ArrayList
        // rather than fastjson types.
        if (clazz == JSONObject.class) {
            Map<String, Object> map = readMap(body);
            return map == null ? null : (T) new JSONObject(map);
        }
        return JSON.parseObject(body, clazz);
    }
}
