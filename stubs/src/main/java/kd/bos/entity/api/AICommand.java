// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** A command of the assistant: its parameters. */
public class AICommand {
    private final Map<String, Object> parameter = new LinkedHashMap<>();

    public AICommand(Map<String, Object> parameter) {
        this.parameter.putAll(parameter);
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
