// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

public class VarValueParser {
    public static Object getVarValue(String field, BOSExpressionContext expContext) {
        return null;
    }
}
