// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A formula: its text and the variables (field names) it uses. */
public class BOSExpression {
    private static final Pattern NAME = Pattern.compile("'(?:[^']|'')*'|\"(?:[^\"])*\"|([A-Za-z_][A-Za-z0-9_.]*)(\\s*\\()?");
    private static final Set<String> WORDS = Set.of("and", "or", "not", "true", "false", "null", "if", "else", "in", "is");
    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    /** The names in the formula that are neither functions, keywords nor text. */
    public Set<String> getVars() {
        Set<String> vars = new LinkedHashSet<>();
        Matcher m = NAME.matcher(expression == null ? "" : expression);
        while (m.find()) {
            if (m.group(1) != null && m.group(2) == null && !WORDS.contains(m.group(1).toLowerCase())) {
                vars.add(m.group(1));
            }
        }
        return vars;
    }
}
