// Stand-in for the host platform: the runner's records, loaded into the store and printed back.
package standin.runner;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import standin.Links;
import standin.Store;
import standin.Values;

/**
 * Records in a plain JSON format: {"entity": [ {field: value, ..., "entry": [ {...} ], "ref": {"id": ...}} ]}.
 * A JSON object under a field is a reference: to the record of that id in the files (ids are unique
 * across entities, as the host's are), or to "_entity" when it names one. An array of objects is an
 * entry ([] declares an empty one). "_links" holds links between bills, as conversions make them:
 * [{"from": entity, "fromId": id, "to": entity, "toId": id}]. Whole numbers are longs, other numbers decimals, "yyyy-MM-dd[ HH:mm[:ss]]" texts dates.
 */
final class Records {
    private final Map<Object, String> entityOf = new LinkedHashMap<>();
    private final Map<Object, Map<String, Object>> raw = new LinkedHashMap<>();

    /** Loads the files' records into the store. */
    @SuppressWarnings("unchecked")
    static void load(List<String> files) throws Exception {
        Records r = new Records();
        List<Object[]> all = new ArrayList<>();
        for (String f : files) {
            Map<String, Object> doc = (Map<String, Object>) plain(JSON.parse(Files.readString(Path.of(f), StandardCharsets.UTF_8), Feature.OrderedField));
            for (Map.Entry<String, Object> e : doc.entrySet()) {
                if (e.getKey().equals("_links")) {
                    for (Object l : (List<Object>) e.getValue()) {
                        Map<String, Object> m = (Map<String, Object>) l;
                        Links.add(new Links.Link((String) m.get("from"), null, Values.toLong(m.get("fromId")), 0, (String) m.get("to"), null,
                            Values.toLong(m.get("toId")), 0));
                    }
                    continue;
                }
                for (Object rec : (List<Object>) e.getValue()) {
                    Map<String, Object> m = (Map<String, Object>) rec;
                    all.add(new Object[] {e.getKey(), m});
                    if (m.get("id") != null) {
                        r.entityOf.putIfAbsent(m.get("id"), e.getKey());
                        r.raw.putIfAbsent(m.get("id"), m);
                    }
                }
            }
        }
        for (Object[] rec : all) {
            Store.save(r.build((String) rec[0], (Map<String, Object>) rec[1], 0));
        }
    }

    private DynamicObject build(String entity, Map<String, Object> fields, int depth) {
        DynamicObject obj = Store.newObject(entity);
        fill(obj, fields, depth);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private void fill(DynamicObject obj, Map<String, Object> fields, int depth) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object v = e.getValue();
            if (e.getKey().equals("_entity")) {
                continue;
            }
            if (v instanceof List && (((List<Object>) v).isEmpty() || ((List<Object>) v).get(0) instanceof Map)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (List<Object>) v) {
                    fill(rows.addNew(), (Map<String, Object>) row, depth);
                }
            } else if (v instanceof Map) {
                obj.set(e.getKey(), reference(e.getKey(), (Map<String, Object>) v, depth));
            } else {
                obj.set(e.getKey(), v instanceof String ? date((String) v) : v);
            }
        }
    }

    /** A reference: the record of that id with its fields (three levels deep), else the object as given. */
    private DynamicObject reference(String field, Map<String, Object> ref, int depth) {
        Object id = ref.get("id");
        String entity = ref.get("_entity") != null ? (String) ref.get("_entity") : entityOf.getOrDefault(id, field);
        Map<String, Object> fields = raw.containsKey(id) && depth < 3 ? raw.get(id) : ref;
        return build(entity, fields, depth + 1);
    }

    private static Object date(String s) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        if (s.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
            for (String p : patterns) {
                if (p.length() == s.length()) {
                    try {
                        return new SimpleDateFormat(p).parse(s);
                    } catch (ParseException ex) {
                        return s;
                    }
                }
            }
        }
        return s;
    }

    /** A parsed JSON value as plain Java: maps, lists, longs for whole numbers, decimals. */
    @SuppressWarnings("unchecked")
    static Object plain(Object json) {
        if (json instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) json).forEach((k, v) -> m.put(k, plain(v)));
            return m;
        }
        if (json instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<Object>) json).forEach(v -> l.add(plain(v)));
            return l;
        }
        if (json instanceof Integer || json instanceof Short || json instanceof java.math.BigInteger) {
            return ((Number) json).longValue();
        }
        return json;
    }

    /** A command-line value: JSON when it reads as JSON (numbers, true, objects...), else the text (or date). */
    static Object value(String text) {
        Object v;
        try {
            v = plain(JSON.parse(text, Feature.OrderedField));
        } catch (RuntimeException ex) {
            v = text;
        }
        return v instanceof String ? date((String) v) : v;
    }

    // ---------------------------------------------------------------- printing

    /** What the store holds, rendered: entity -> pk -> record. */
    static Map<String, Map<Object, Map<String, Object>>> snapshot() {
        Map<String, Map<Object, Map<String, Object>>> s = new LinkedHashMap<>();
        for (String entity : new ArrayList<>(Store.entities())) {
            Map<Object, Map<String, Object>> t = new LinkedHashMap<>();
            for (DynamicObject o : new ArrayList<>(Store.all(entity))) {
                t.put(o.getPkValue(), render(o));
            }
            s.put(entity, t);
        }
        return s;
    }

    /** The records added, changed (their changed fields) and deleted since `before`. */
    static void printChanges(Map<String, Map<Object, Map<String, Object>>> before, StringBuilder out) {
        Map<String, Map<Object, Map<String, Object>>> after = snapshot();
        for (Map.Entry<String, Map<Object, Map<String, Object>>> e : after.entrySet()) {
            Map<Object, Map<String, Object>> old = before.getOrDefault(e.getKey(), Map.of());
            for (Map.Entry<Object, Map<String, Object>> r : e.getValue().entrySet()) {
                Map<String, Object> was = old.get(r.getKey());
                if (was == null) {
                    out.append("added ").append(e.getKey()).append(' ').append(JSON.toJSONString(r.getValue())).append('\n');
                } else if (!was.equals(r.getValue())) {
                    Map<String, Object> diff = new LinkedHashMap<>();
                    r.getValue().forEach((k, v) -> {
                        if (!Objects.equals(was.get(k), v)) {
                            diff.put(k, v);
                        }
                    });
                    out.append("changed ").append(e.getKey()).append(' ').append(r.getKey()).append(' ').append(JSON.toJSONString(diff, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue)).append('\n');
                }
            }
            for (Object pk : old.keySet()) {
                if (!e.getValue().containsKey(pk)) {
                    out.append("deleted ").append(e.getKey()).append(' ').append(pk).append('\n');
                }
            }
        }
    }

    /** A record as plain values: entries as lists, references as {"id": ...}, dates and decimals as text. */
    static Map<String, Object> render(DynamicObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        o.values().forEach((k, v) -> m.put(k, renderValue(v)));
        return m;
    }

    static Object renderValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(render(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put("id", ((DynamicObject) v).getPkValue());
            return ref;
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof ILocaleString) {
            return Values.toStr(v);
        }
        return v;
    }
}
