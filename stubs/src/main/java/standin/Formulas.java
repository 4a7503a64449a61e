// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.function.Function;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import kd.bos.entity.formula.BOSExpression;

/**
 * Formulas (Excel-like: = and <> compare, & joins text, and/or, IF(c, a, b)) evaluated with Rhino;
 * each variable takes the value the resolver gives.
 */
public final class Formulas {
    private Formulas() {
    }

    public static String toScriptText(String formula) {
        return toScript(formula);
    }

    static String toScript(String formula) {
        String f = formula.trim();
        if (f.startsWith("=")) {
            f = f.substring(1);
        }
        StringBuilder out = new StringBuilder();
        boolean inText = false;
        char quote = 0;
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            if (inText) {
                out.append(c);
                if (c == quote) {
                    inText = false;
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                inText = true;
                quote = c;
                out.append(c);
            } else if (c == '<' && i + 1 < f.length() && f.charAt(i + 1) == '>') {
                out.append("!=");
                i++;
            } else if (c == '=' && (i == 0 || "<>!=".indexOf(f.charAt(i - 1)) < 0) && (i + 1 >= f.length() || f.charAt(i + 1) != '=')) {
                out.append("==");
            } else if (c == '&' && (i + 1 >= f.length() || f.charAt(i + 1) != '&') && (i == 0 || f.charAt(i - 1) != '&')) {
                out.append('+');
            } else {
                out.append(c);
            }
        }
        return out.toString().replaceAll("(?i)\\band\\b", "&&").replaceAll("(?i)\\bor\\b", "||").replaceAll("\\bIF\\s*\\(", "iif(");
    }

    public static Object eval(String formula, Function<String, Object> vars) {
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, "function iif(c, a, b) { return c ? a : b; }", "iif", 1, null);
            for (String v : new BOSExpression(formula).getVars()) {
                if (v.contains(".")) {
                    continue;
                }
                Object value = vars.apply(v);
                if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).doubleValue();
                } else if (value instanceof Date) {
                    value = ((Date) value).getTime();
                } else if (value != null && !(value instanceof Number) && !(value instanceof Boolean)) {
                    value = Values.toStr(value);
                }
                ScriptableObject.putProperty(scope, v, value);
            }
            Object r = cx.evaluateString(scope, toScript(formula), "formula", 1, null);
            r = Context.jsToJava(r, Object.class);
            return r instanceof Double || r instanceof Integer ? new BigDecimal(r.toString()).stripTrailingZeros() : r;
        } finally {
            Context.exit();
        }
    }
}
