// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.utils;

import java.util.UUID;

/** Short unique ids. */
public class Uuid8 {
    /** Eight characters from a random UUID. */
    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
