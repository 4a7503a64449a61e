// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.id;

import standin.Store;

/** New long ids, unique in the process. */
public class ID {
    public static long genLongId() {
        return Store.nextId();
    }
}
