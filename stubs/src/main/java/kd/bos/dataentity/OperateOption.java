// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Options of an operation: named string variables. */
public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue(variables.get(name));
        return true;
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
