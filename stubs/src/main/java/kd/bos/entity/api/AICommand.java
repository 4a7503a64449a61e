// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.api;

import java.util.Map;

public class AICommand {
    public Map getParameter() {
        return null;
    }
}
