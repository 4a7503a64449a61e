// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.filter;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class FilterParameter {
    public List<QFilter> getQFilters() {
        return null;
    }
}
