// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.filter;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class FilterUtil {
    public static List<QFilter> buildDataPermissionFilter(String text, Object value, Object value2) {
        return null;
    }
}
