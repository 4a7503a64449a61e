// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.filter;

public class SchemeFilterColumn {
    public Object getCaption() {
        return null;
    }
}
