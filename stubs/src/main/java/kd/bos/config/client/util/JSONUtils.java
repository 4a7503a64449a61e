// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.config.client.util;

import kd.bos.orm.query.QFilter;

public class JSONUtils {
    public static Object toString(QFilter qFilter) {
        return null;
    }
}
