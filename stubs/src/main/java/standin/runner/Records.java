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
 * [{"from": entity, "fromId": id, "to": entity, "toId": id}] (row links: also "fromEntry", "fromEntryId", "toEntry", "toEntryId"). "_appparams" holds application parameters:
 * [{"app": appId, "org": orgId, "params": {name: value}}]. "_attachments" holds bills' attachments:
 * [{"form": entity, "pk": id, "panel": "attachmentpanel", "name": …, other attachment fields}]. "_fields" declares fields, as the designer would:
 * {"entity": {"field" or "entry.field": KIND}} (kinds: standin.Metadata.declareField). An object whose
 * keys are all language ids ({"zh_CN": "..."}) is a multi-language text. Whole numbers are longs, other numbers decimals, "yyyy-MM-dd[ HH:mm[:ss]]" texts dates.
 */
final class Records {
    private final Map<Object, String> entityOf = new LinkedHashMap<>();
    private final Map<Object, Map<String, Object>> raw = new LinkedHashMap<>();

    /** Loads the files' records into the store; "${server}" in them is the outside server's base address. */
    @SuppressWarnings("unchecked")
    static void load(List<String> files, String server) throws Exception {
        Records r = new Records();
        List<Object[]> all = new ArrayList<>();
        for (String f : files) {
            Map<String, Object> doc = (Map<String, Object>) plain(JSON.parse(Files.readString(Path.of(f), StandardCharsets.UTF_8).replace("${server}", server), Feature.OrderedField));
            for (Map.Entry<String, Object> e : doc.entrySet()) {
                if (e.getKey().equals("_fields")) {
                    ((Map<String, Object>) e.getValue()).forEach((entity, fields) ->
                        ((Map<String, Object>) fields).forEach((path, kind) -> standin.Metadata.declareField(entity, path, kind)));
                    continue;
                }
                if (e.getKey().equals("_attachments")) {
                    for (Object a : (List<Object>) e.getValue()) {
                        Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) a);
                        String form = (String) m.remove("form");
                        Object pk = m.remove("pk");
                        String panel = (String) m.remove("panel");
                        kd.bos.servicehelper.AttachmentServiceHelper.upload(form, pk, panel == null ? "attachmentpanel" : panel,
                            new ArrayList<>(List.of(m)));
                    }
                    continue;
                }
                if (e.getKey().equals("_appparams")) {
                    for (Object a : (List<Object>) e.getValue()) {
                        Map<String, Object> m = (Map<String, Object>) a;
                        kd.bos.servicehelper.parameter.SystemParamServiceHelper.saveAppParameter((String) m.get("app"), null,
                            Values.toLong(m.get("org")), 0L, (Map<String, Object>) m.get("params"));
                    }
                    continue;
                }
                if (e.getKey().equals("_links")) {
                    for (Object l : (List<Object>) e.getValue()) {
                        Map<String, Object> m = (Map<String, Object>) l;
                        Links.add(new Links.Link((String) m.get("from"), (String) m.get("fromEntry"), Values.toLong(m.get("fromId")),
                            Values.toLong(m.get("fromEntryId")), (String) m.get("to"), (String) m.get("toEntry"), Values.toLong(m.get("toId")),
                            Values.toLong(m.get("toEntryId"))));
                    }
                    continue;
                }
                if (isTable(e.getKey())) {
                    for (Object rec : (List<Object>) e.getValue()) {
                        insert(e.getKey(), (Map<String, Object>) rec);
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

    /** Is `name` a table of the stand-in's database (the parts' schema.sql)? Such records are its rows. */
    private static boolean isTable(String name) {
        return kd.bos.db.DB.query(null, "select count(*) from information_schema.tables where upper(table_name) = ?",
            new Object[] {name.toUpperCase()}, rs -> rs.next() && rs.getLong(1) > 0);
    }

    /** A row of a table: its columns are the record's keys (a reference: its id; a date text: a date). */
    @SuppressWarnings("unchecked")
    private static void insert(String table, Map<String, Object> row) {
        List<Object> values = new ArrayList<>();
        for (Object v : row.values()) {
            values.add(v instanceof Map ? ((Map<String, Object>) v).get("id") : v instanceof String ? date((String) v) : v);
        }
        kd.bos.db.DB.execute(null, "insert into " + table + " (" + String.join(", ", row.keySet()) + ") values ("
            + String.join(", ", java.util.Collections.nCopies(row.size(), "?")) + ")", values.toArray());
    }

    /** What the database's tables hold: table -> key (its primary key, else fid, else the first column) -> row. */
    static Map<String, Map<Object, Map<String, Object>>> tables() {
        Map<String, Map<Object, Map<String, Object>>> out = new LinkedHashMap<>();
        List<String> names = kd.bos.db.DB.query(null, "select table_name from information_schema.tables where table_schema = 'PUBLIC'", null, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1).toLowerCase());
            }
            return l;
        });
        for (String t : names) {
            Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
            List<String> pk = kd.bos.db.DB.query(null, "select k.column_name from information_schema.key_column_usage k join "
                + "information_schema.table_constraints c on c.constraint_name = k.constraint_name and c.table_name = k.table_name "
                + "where c.constraint_type = 'PRIMARY KEY' and upper(k.table_name) = ? order by k.ordinal_position", new Object[] {t.toUpperCase()}, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1));
                    }
                    return l;
                });
            kd.bos.db.DB.query(null, "select * from " + t, null, rs -> {
                java.sql.ResultSetMetaData md = rs.getMetaData();
                List<Integer> key = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    for (String k : pk) {
                        if (md.getColumnLabel(i).equalsIgnoreCase(k)) {
                            key.add(i);
                        }
                    }
                }
                for (int i = 1; key.isEmpty() && i <= md.getColumnCount(); i++) {
                    if (md.getColumnLabel(i).equalsIgnoreCase("fid")) {
                        key.add(i);
                    }
                }
                if (key.isEmpty()) {
                    key.add(1);
                }
                while (rs.next()) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        r.put(md.getColumnLabel(i).toLowerCase(), renderValue(v instanceof java.sql.Timestamp ? new Date(((java.sql.Timestamp) v).getTime()) : v));
                    }
                    List<String> k = new ArrayList<>();
                    for (int i : key) {
                        k.add(String.valueOf(rs.getObject(i)));
                    }
                    rows.put(k.size() == 1 ? rs.getObject(key.get(0)) : String.join("/", k), r);
                }
                return null;
            });
            out.put(t, rows);
        }
        return out;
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
            } else if (v instanceof Map && !((Map<String, Object>) v).isEmpty()
                && ((Map<String, Object>) v).keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}|en"))) {
                kd.bos.dataentity.entity.OrmLocaleValue text = new kd.bos.dataentity.entity.OrmLocaleValue();
                ((Map<String, Object>) v).forEach((k, s) -> text.put(k, (String) s));
                obj.set(e.getKey(), text);
            } else if (v instanceof Map) {
                obj.set(e.getKey(), reference(e.getKey(), (Map<String, Object>) v, depth));
            } else if (v instanceof Long && obj.getDynamicObjectType().learn(e.getKey(), v) instanceof kd.bos.entity.property.IntegerProp) {
                obj.set(e.getKey(), ((Long) v).intValue());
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

    /**
     * A command-line value: JSON when it reads as JSON (numbers, true, objects...), else the text (or
     * date). In JSON, an object with "@type" is an object of that class (an enum: {"@type": C, "name": N}),
     * {"_rows": [ids]} a ListSelectedRowCollection, {"_entity": E, "id": ID} the record, {"_array": [...]} a
     * Java array (DynamicObject[] when all items are records, else Object[]), and object keys
     * that are whole numbers are Long keys (as the host hands ids).
     */
    static Object value(String text) {
        Object v;
        try {
            v = typed(plain(JSON.parse(text, Feature.OrderedField, Feature.DisableSpecialKeyDetect)));
        } catch (RuntimeException ex) {
            v = text;
        }
        return v instanceof String ? date((String) v) : v;
    }

    /**
     * Data a form returns, as fastjson parses it (Integer for whole numbers that fit, Long beyond),
     * with the same markers as {@link #value} ("@type", "_rows", "_entity", "_array", Long keys); not
     * JSON: the text.
     */
    static Object returned(String text) {
        try {
            return typed(JSON.parse(text, Feature.OrderedField, Feature.DisableSpecialKeyDetect));
        } catch (RuntimeException ex) {
            return text;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object typed(Object v) {
        if (v instanceof List) {
            ((List<Object>) v).replaceAll(Records::typed);
            return v;
        }
        if (!(v instanceof Map)) {
            return v;
        }
        Map<Object, Object> m = new LinkedHashMap<>();
        ((Map<String, Object>) v).forEach((k, x) -> m.put(k.matches("-?\\d{1,18}") ? (Object) Long.valueOf(k) : k, typed(x)));
        if (m.get("_rows") instanceof List) {
            return Runner.rows((List<Object>) m.get("_rows"));
        }
        if (m.get("_array") instanceof List) {
            List<Object> items = (List<Object>) m.get("_array");
            boolean records = !items.isEmpty() && items.stream().allMatch(x -> x instanceof DynamicObject);
            return records ? items.toArray(new DynamicObject[0]) : items.toArray();
        }
        if (m.get("_entity") != null) {
            return standin.References.record((String) m.get("_entity"), m.get("id"));
        }
        Object type = m.remove("@type");
        if (type == null) {
            return m;
        }
        try {
            Class<?> cls = Class.forName((String) type);
            if (cls.isEnum()) {
                return Enum.valueOf((Class<Enum>) cls, (String) m.get("name"));
            }
            return com.alibaba.fastjson.util.TypeUtils.castToJavaBean(m, cls);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("no class " + type, ex);
        }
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
        printChanges(before, snapshot(), out);
    }

    /** The rows added, changed and deleted between two snapshots (of the store, or of the database's tables). */
    static void printChanges(Map<String, Map<Object, Map<String, Object>>> before, Map<String, Map<Object, Map<String, Object>>> after,
        StringBuilder out) {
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
