// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.formula;

import java.util.Map;

import standin.Formulas;

/** Excel-like formulas over named values. */
public class FormulaEngine {
    /** Checks a formula's syntax (throws when it cannot be read). */
    public static void parseFormula(String expression) {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            cx.compileString(Formulas.toScriptText(expression), "formula", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    public static Object execExcelFormula(String expression, Map<String, Object> values) {
        return Formulas.eval(expression, values::get);
    }
}
