// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.filter;

public class FilterBuilder {
    public void buildFilter() {
    }
    public FilterBuilder(Object value, FilterCondition condition) {
    }
}
