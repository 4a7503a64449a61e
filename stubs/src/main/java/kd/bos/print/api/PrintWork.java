// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.print.api;

import java.util.List;

public class PrintWork {
    public void setTaskList(List<PrintTask> list) {
    }
    public void setPageId(String pageId) {
    }
    public void setExpType(String text) {
    }
    public void setPrintLang(Object value) {
    }
}
