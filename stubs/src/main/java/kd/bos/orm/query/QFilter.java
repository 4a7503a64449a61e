// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.ILocaleString;
import standin.Values;

/**
 * A condition on a property path (`a`, `a.b.c`, `entry.field`): property, comparison and value, with
 * further conditions joined by and/or. It is evaluated over the values a path has in an entity (a
 * path through an entry has one value per row: the condition holds when one of them matches).
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    /** A condition joined to another one by and/or. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    /** Parses a condition text: comparisons joined by and/or, with parentheses; `?` takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        if (!includeChildren) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public void clearNests() {
        nests.clear();
    }

    /** Every property this condition and its joined conditions name. */
    public String[] getProperties() {
        Set<String> all = new LinkedHashSet<>();
        if (property != null) {
            all.add(property);
        }
        for (QFilterNest n : nests) {
            all.addAll(Arrays.asList(n.getFilter().getProperties()));
        }
        return all.toArray(new String[0]);
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", value instanceof DataEntityBase ? ((DataEntityBase) value).getPkValue() : value);
        JSONArray ns = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject j = new JSONObject();
            j.put("op", n.op);
            j.put("f", n.filter.toJson());
            ns.add(j);
        }
        o.put("nests", ns);
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), o.get("v"));
        JSONArray ns = o.getJSONArray("nests");
        if (ns != null) {
            for (int i = 0; i < ns.size(); i++) {
                JSONObject j = ns.getJSONObject(i);
                f.nests.add(new QFilterNest(j.getString("op"), fromJson(j.getJSONObject("f"))));
            }
        }
        return f;
    }

    // ---------------------------------------------------------------- evaluation

    /** Whether the condition holds, given the values of each property path. */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean r = testOwn(valuesOf);
        for (QFilterNest n : nests) {
            r = n.isAnd() ? r && n.filter.test(valuesOf) : r || n.filter.test(valuesOf);
        }
        return r;
    }

    private boolean testOwn(Function<String, List<Object>> valuesOf) {
        if (property == null || cp == null) {
            return true;
        }
        List<Object> left;
        if (property.matches("-?\\d+(\\.\\d+)?") || property.startsWith("'")) {
            left = List.of(literal(property));
        } else {
            left = valuesOf.apply(property);
        }
        if (left.isEmpty()) {
            left = java.util.Collections.singletonList(null);
        }
        for (Object l : left) {
            if (compare(l, cp, value)) {
                return true;
            }
        }
        return false;
    }

    private static Object literal(String s) {
        if (s.startsWith("'")) {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        return new BigDecimal(s);
    }

    static boolean isEmpty(Object v) {
        v = Values.key(v);
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        return v == null || v instanceof String && ((String) v).trim().isEmpty()
            || v instanceof Number && new BigDecimal(v.toString()).signum() == 0;
    }

    private static boolean compare(Object l, String cp, Object r) {
        switch (cp) {
            case "is null":
                return isEmpty(l);
            case "is not null":
                return !isEmpty(l);
            case "in":
                return in(l, r);
            case "not in":
                return !in(l, r);
            case "like":
            case "ftlike":
                return like(l, r);
            case "not like":
                return !like(l, r);
            default:
                break;
        }
        if (r instanceof QEmptyValue) {
            boolean empty = isEmpty(l);
            return cp.equals("=") ? empty : (cp.equals("!=") || cp.equals("<>")) && !empty;
        }
        if (r instanceof Collection || r != null && r.getClass().isArray()) {
            return cp.equals("=") ? in(l, r) : (cp.equals("!=") || cp.equals("<>")) && !in(l, r);
        }
        Integer c = order(l, r);
        switch (cp) {
            case "=":
            case "==":
                return c != null && c == 0;
            case "!=":
            case "<>":
                return c == null ? (l == null) != (r == null) : c != 0;
            case ">":
                return c != null && c > 0;
            case ">=":
                return c != null && c >= 0;
            case "<":
                return c != null && c < 0;
            case "<=":
                return c != null && c <= 0;
            default:
                throw new IllegalArgumentException("comparison not supported: " + cp);
        }
    }

    private static boolean in(Object l, Object r) {
        Collection<?> items;
        if (r instanceof Collection) {
            items = (Collection<?>) r;
        } else if (r != null && r.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(r); i++) {
                list.add(java.lang.reflect.Array.get(r, i));
            }
            items = list;
        } else {
            items = java.util.Collections.singletonList(r);
        }
        for (Object item : items) {
            Integer c = order(l, item);
            if (c != null && c == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object l, Object r) {
        if (l == null || r == null) {
            return false;
        }
        String pattern = Values.toStr(r);
        if (!pattern.contains("%") && !pattern.contains("_")) {
            pattern = "%" + pattern + "%";
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(Values.toStr(l)).matches();
    }

    static Integer order(Object l, Object r) {
        return Values.order(l, r);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is")) {
            sb.append(' ').append(value != null && value.getClass().isArray() ? Arrays.deepToString(new Object[] {value}) : value);
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- condition text

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            java.util.regex.Matcher m = Pattern.compile(
                "\\s*('(?:[^']|'')*'|\\?|\\(|\\)|,|>=|<=|!=|<>|=|>|<|[A-Za-z_][A-Za-z0-9_.]*|-?\\d+(?:\\.\\d+)?)").matcher(text);
            int at = 0;
            while (at < text.length() && m.find(at) && m.start() == at) {
                tokens.add(m.group(1));
                at = m.end();
                while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                    at++;
                }
            }
            if (at < text.length() && !text.substring(at).trim().isEmpty()) {
                throw new IllegalArgumentException("cannot read filter: " + text);
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean word(String w) {
            String t = peek();
            if (t != null && t.equalsIgnoreCase(w)) {
                pos++;
                return true;
            }
            return false;
        }

        QFilter parse() {
            QFilter f = or();
            return f;
        }

        private QFilter or() {
            QFilter left = and();
            while (word("or")) {
                left = group(left).or(and());
            }
            return left;
        }

        private QFilter and() {
            QFilter left = atom();
            while (word("and")) {
                left = group(left).and(atom());
            }
            return left;
        }

        /** A filter that already has joined conditions is wrapped, so what follows applies to the whole. */
        private static QFilter group(QFilter f) {
            if (f.nests.isEmpty()) {
                return f;
            }
            QFilter g = new QFilter("1", "=", 1);
            g.nests.add(new QFilterNest("and", f));
            return g;
        }

        private QFilter atom() {
            if (word("(")) {
                QFilter inner = or();
                word(")");
                return group(inner);
            }
            String prop = tokens.get(pos++);
            String op;
            if (word("is")) {
                op = word("not") ? "is not null" : "is null";
                word("null");
                return new QFilter(prop, op, null);
            }
            if (word("not")) {
                op = word("in") ? "not in" : word("like") ? "not like" : "not";
            } else if (word("in")) {
                op = "in";
            } else if (word("like")) {
                op = "like";
            } else {
                op = tokens.get(pos++);
            }
            Object v;
            if (op.endsWith("in")) {
                List<Object> items = new ArrayList<>();
                word("(");
                while (peek() != null && !word(")")) {
                    if (!word(",")) {
                        items.add(value());
                    }
                }
                v = items.size() == 1 && (items.get(0) instanceof Collection || items.get(0) != null && items.get(0).getClass().isArray())
                    ? items.get(0) : items;
            } else {
                v = value();
            }
            if (v == null && (op.equals("!=") || op.equals("<>"))) {
                return new QFilter(prop, "is not null", null);
            }
            if (v == null && op.equals("=")) {
                return new QFilter(prop, "is null", null);
            }
            return new QFilter(prop, op, v);
        }

        private Object value() {
            String t = tokens.get(pos++);
            if (t.equals("?")) {
                return param < params.length ? params[param++] : null;
            }
            if (t.equalsIgnoreCase("null")) {
                return null;
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1).replace("''", "'");
            }
            if (t.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(t);
            }
            return t;
        }
    }
}
