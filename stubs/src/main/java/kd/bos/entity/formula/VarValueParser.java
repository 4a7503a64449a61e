// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

/** The value of a formula variable in a context. */
public class VarValueParser {
    public static Object getVarValue(String field, BOSExpressionContext context) {
        return value(context.getRowModel(), field);
    }

    static Object value(RowDataModel model, String field) {
        OutValue<Object> v = new OutValue<>();
        model.tryGetValue(field, v);
        return v.get();
    }
}
