// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper;

import java.util.Date;

/** The platform's clock. */
public class TimeServiceHelper {
    public static Date getCurrentSystemTime() {
        return new Date();
    }
}
