// Stand-in for the outside servers (the invoice cloud, the travel suppliers): a plain HTTP server on this machine.
package standin.runner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers each call from the run's answers file (--server FILE.json), matched by method and path:
 * {"POST /api/x": {"status": 200, "headers": {...}, "body": {...}}, "GET /y": [answer, answer, ...]}.
 * A list gives its answers in turn, the last one again after that; a body that is text is sent as
 * it is, any other body as JSON. A call with no answer gets 404. No logic of the real servers: the
 * answers are the run's data. It records what it was sent (method, path, query, body), which the
 * runner prints ("server got: ..."). "${server}" in the file is its own base address.
 */
final class OutsideServer implements AutoCloseable {
    private final HttpServer http;
    private final Map<String, Object> answers = new HashMap<>();
    private final Map<String, Integer> turns = new HashMap<>();
    private final List<String> got = new ArrayList<>();

    @SuppressWarnings("unchecked")
    OutsideServer(String file) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        if (file != null) {
            String text = Files.readString(Path.of(file), StandardCharsets.UTF_8).replace("${server}", base());
            answers.putAll((Map<String, Object>) JSON.parse(text, Feature.OrderedField));
        }
        http.createContext("/", this::answer);
        http.start();
    }

    /** The base address the code is pointed at: http://127.0.0.1:PORT. */
    String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** What it was sent, one line a call: METHOD PATH[?QUERY] BODY. */
    synchronized List<String> got() {
        return new ArrayList<>(got);
    }

    @SuppressWarnings("unchecked")
    private void answer(HttpExchange ex) throws IOException {
        String key = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> a;
        synchronized (this) {
            Object v = answers.get(key);
            if (v instanceof List) {
                List<Object> l = (List<Object>) v;
                int n = turns.merge(key, 1, Integer::sum) - 1;
                v = l.isEmpty() ? null : l.get(Math.min(n, l.size() - 1));
            }
            a = (Map<String, Object>) v;
            got.add(key + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body) + (a == null ? "   (no answer: 404)" : ""));
        }
        int status = a == null ? 404 : a.get("status") == null ? 200 : ((Number) a.get("status")).intValue();
        Object b = a == null ? null : a.get("body");
        byte[] out = b == null ? new byte[0] : (b instanceof String ? (String) b : JSON.toJSONString(b)).getBytes(StandardCharsets.UTF_8);
        Map<String, Object> headers = new LinkedHashMap<>();
        headers.put("Content-Type", b instanceof String ? "text/plain;charset=UTF-8" : "application/json;charset=UTF-8");
        if (a != null && a.get("headers") != null) {
            headers.putAll((Map<String, Object>) a.get("headers"));
        }
        headers.forEach((k, v) -> ex.getResponseHeaders().set(k, String.valueOf(v)));
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
