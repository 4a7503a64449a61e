// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.print.api;

import java.util.List;

public class PrintTask {
    public void setPkIds(List<Object> list) {
    }
    public void setTplId(String tplId) {
    }
}
