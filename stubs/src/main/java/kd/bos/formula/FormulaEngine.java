// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.formula;

import java.util.Map;

public class FormulaEngine {
    public static void parseFormula(String expression) {
    }
    public static Object execExcelFormula(String mapdesign, Map<String, Object> ctx) {
        return null;
    }
}
