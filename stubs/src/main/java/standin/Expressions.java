// Stand-in for the host platform: the select expressions of queries and row sets, evaluated on a row.
package standin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

/**
 * Select expressions as the host's query dialect takes them: a field, a quoted text, a number, true,
 * false, null, CURDATE(), NOW(), sums and differences (+, -), DATEDIF(start, end, "D"), DATEADD('Day'|
 * 'Month'|'Year', n, date), CONCAT(a, …), TO_CHAR(date, 'pattern'), CAST(x AS type) and CASE WHEN
 * condition THEN value … [ELSE value] END (conditions as QFilter.of takes them; "x = null" means x is null).
 */
public final class Expressions {
    private Expressions() {
    }

    /** A row: whether a name is one of its fields, and the values of a field or path. */
    public interface Row {
        boolean has(String name);

        List<Object> values(String name);
    }

    /** A select item split into its expression and alias ("expr as alias", "expr alias" or a field). */
    public static String[] item(String part) {
        String p = part.trim();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^(.*?)\\s+as\\s+([A-Za-z_][\\w]*)$").matcher(p);
        if (m.matches()) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        m = java.util.regex.Pattern.compile("(?s)^(.*\\S)\\s+([A-Za-z_][\\w]*)$").matcher(p);
        if (m.matches() && !m.group(2).equalsIgnoreCase("end") && !m.group(1).toLowerCase().endsWith(" as")
            && m.group(1).matches("(?s).*[\\w')\"]$") && !m.group(1).matches("(?is).*\\b(when|then|else|and|or|not|is|case)$")) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        return new String[] {p, null};
    }

    /** The parts of a text split at `sep` outside brackets and quotes. */
    public static List<String> split(String text, char sep) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && c == sep) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** The value of an expression on a row; `strict`: an unknown name is an error (else a path of the row). */
    public static Object eval(String expr, Row row, boolean strict) {
        String e = expr.trim();
        if (row.has(e)) {
            List<Object> v = row.values(e);
            return v.isEmpty() ? null : v.get(0);
        }
        if (e.length() > 1 && (e.startsWith("'") && e.endsWith("'") || e.startsWith("\"") && e.endsWith("\""))
            && split(e.substring(1, e.length() - 1), e.charAt(0)).size() == 1) {
            return e.substring(1, e.length() - 1);
        }
        if (e.startsWith("(") && e.endsWith(")") && closes(e)) {
            return eval(e.substring(1, e.length() - 1), row, strict);
        }
        if (e.equalsIgnoreCase("true") || e.equalsIgnoreCase("false")) {
            return Boolean.valueOf(e);
        }
        if (e.equalsIgnoreCase("null")) {
            return null;
        }
        if (e.matches("-?\\d+")) {
            return Long.valueOf(e);
        }
        if (e.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(e);
        }
        if (e.equalsIgnoreCase("CURDATE()")) {
            return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (e.equalsIgnoreCase("NOW()")) {
            return new Date();
        }
        if (e.toUpperCase().startsWith("CASE ") && e.toUpperCase().endsWith("END")) {
            return caseWhen(e.substring(5, e.length() - 3), row, strict);
        }
        for (char op : new char[] {'+', '-'}) {
            List<String> terms = split(e, op);
            if (terms.size() > 1 && !terms.get(0).trim().isEmpty()) {
                List<Object> vs = new ArrayList<>();
                for (String t : terms) {
                    vs.add(eval(t, row, strict));
                }
                if (vs.stream().allMatch(v -> v instanceof Long || v instanceof Integer)) {
                    long sum = ((Number) vs.get(0)).longValue();
                    for (Object v : vs.subList(1, vs.size())) {
                        sum = op == '+' ? sum + ((Number) v).longValue() : sum - ((Number) v).longValue();
                    }
                    return sum;
                }
                BigDecimal sum = Values.toDecimal(vs.get(0));
                for (Object x : vs.subList(1, vs.size())) {
                    sum = op == '+' ? sum.add(Values.toDecimal(x)) : sum.subtract(Values.toDecimal(x));
                }
                return sum;
            }
        }
        String upper = e.toUpperCase();
        if (upper.startsWith("CONCAT(") && e.endsWith(")")) {
            StringBuilder sb = new StringBuilder();
            for (String a : split(e.substring(7, e.length() - 1), ',')) {
                Object v = eval(a, row, strict);
                sb.append(v == null ? "" : Values.toStr(v));
            }
            return sb.toString();
        }
        if (upper.startsWith("TO_CHAR(") && e.endsWith(")")) {
            List<String> args = split(e.substring(8, e.length() - 1), ',');
            Object v = eval(args.get(0), row, strict);
            if (v instanceof Date && args.size() > 1) {
                return new java.text.SimpleDateFormat(String.valueOf(eval(args.get(1), row, strict))).format((Date) v);
            }
            return v == null ? null : Values.toStr(v);
        }
        java.util.regex.Matcher cast = java.util.regex.Pattern.compile("(?is)^cast\\((.*)\\s+as\\s+([a-z]+)(\\(.*\\))?\\)$").matcher(e);
        if (cast.matches()) {
            Object v = eval(cast.group(1), row, strict);
            String t = cast.group(2).toLowerCase();
            if (v == null) {
                return null;
            }
            switch (t) {
                case "int":
                case "integer":
                case "smallint":
                    return (int) Values.toLong(v);
                case "bigint":
                case "long":
                    return Values.toLong(v);
                case "decimal":
                case "numeric":
                case "float":
                case "double":
                    return Values.toDecimal(v);
                case "date":
                case "datetime":
                case "timestamp":
                    return Values.toDate(v);
                default:
                    return Values.toStr(v);
            }
        }
        if (upper.startsWith("DATEDIF(") && e.endsWith(")")) {
            List<String> args = split(e.substring(8, e.length() - 1), ',');
            Date from = Values.toDate(eval(args.get(0), row, strict));
            Date to = Values.toDate(eval(args.get(1), row, strict));
            return from == null || to == null ? null : java.time.temporal.ChronoUnit.DAYS.between(
                from.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), to.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        }
        if (upper.startsWith("DATEADD(") && e.endsWith(")")) {
            List<String> args = split(e.substring(8, e.length() - 1), ',');
            String unit = String.valueOf(eval(args.get(0), row, strict)).toLowerCase();
            Object n = eval(args.get(1), row, strict);
            Date d = Values.toDate(eval(args.get(2), row, strict));
            if (d == null || n == null) {
                return null;
            }
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.add(unit.startsWith("month") ? Calendar.MONTH : unit.startsWith("year") ? Calendar.YEAR
                : unit.startsWith("hour") ? Calendar.HOUR_OF_DAY : Calendar.DAY_OF_MONTH, (int) Values.toLong(n));
            return c.getTime();
        }
        if (!strict && e.matches("[A-Za-z_][\\w.]*")) {
            List<Object> v = row.values(e);
            return v.isEmpty() ? null : v.get(0);
        }
        throw new IllegalArgumentException("expression not supported: " + expr);
    }

    /** WHEN condition THEN value … [ELSE value]: the value of the first condition that holds. */
    private static Object caseWhen(String body, Row row, boolean strict) {
        List<String[]> whens = new ArrayList<>();
        String otherwise = null;
        String rest = body.trim();
        java.util.regex.Pattern kw = java.util.regex.Pattern.compile("(?i)\\b(when|then|else)\\b");
        List<int[]> at = new ArrayList<>();
        java.util.regex.Matcher m = kw.matcher(rest);
        while (m.find()) {
            if (outside(rest, m.start())) {
                at.add(new int[] {m.start(), m.end()});
            }
        }
        for (int i = 0; i < at.size(); i++) {
            String word = rest.substring(at.get(i)[0], at.get(i)[1]).toLowerCase();
            String text = rest.substring(at.get(i)[1], i + 1 < at.size() ? at.get(i + 1)[0] : rest.length()).trim();
            if (word.equals("when")) {
                whens.add(new String[] {text, null});
            } else if (word.equals("then") && !whens.isEmpty()) {
                whens.get(whens.size() - 1)[1] = text;
            } else if (word.equals("else")) {
                otherwise = text;
            }
        }
        Object result = null;
        boolean found = false;
        for (String[] w : whens) {
            String cond = w[0].replaceAll("(?i)(!=|<>)\\s*null\\b", " is not null").replaceAll("(?i)=\\s*null\\b", " is null");
            if (QFilter.of(cond).test(p -> row.values(p))) {
                result = eval(w[1], row, strict);
                found = true;
                break;
            }
        }
        if (!found) {
            result = otherwise == null ? null : eval(otherwise, row, strict);
        }
        // as in SQL, a CASE has the widest type of its branches: a decimal branch makes a whole number a decimal
        if (result instanceof Long || result instanceof Integer) {
            List<String> branches = new ArrayList<>();
            whens.forEach(w -> branches.add(w[1]));
            if (otherwise != null) {
                branches.add(otherwise);
            }
            for (String b : branches) {
                if (b != null && eval(b, row, strict) instanceof BigDecimal) {
                    return BigDecimal.valueOf(((Number) result).longValue());
                }
            }
        }
        return result;
    }

    /** Does the first bracket of `e` close at its end (the whole expression is in brackets)? */
    private static boolean closes(String e) {
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < e.length(); i++) {
            char c = e.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i == e.length() - 1;
            }
        }
        return false;
    }

    /** Is position `at` outside quotes and brackets? */
    private static boolean outside(String text, int at) {
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < at; i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
        }
        return depth == 0 && quote == 0;
    }

    /** A row of a query: every path is one of its fields. */
    public static Row of(Function<String, List<Object>> values) {
        return new Row() {
            public boolean has(String name) {
                return false;
            }

            public List<Object> values(String name) {
                return values.apply(name);
            }
        };
    }
}
