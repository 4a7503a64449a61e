// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper;

import standin.Store;

/** New ids for table rows. */
public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
