// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

import standin.Formulas;

/** Evaluates a formula on the model's active row. */
public class CalcExprParser {
    public static Object getExpressionValue(ExpressionParameter p) {
        return Formulas.eval(p.getExpression(), v -> VarValueParser.value(p.getRowModel(), v));
    }
}
