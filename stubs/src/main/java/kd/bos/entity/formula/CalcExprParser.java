// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

public class CalcExprParser {
    public static Object getExpressionValue(ExpressionParameter calcParameter) {
        return null;
    }
}
