// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.login.utils;

import java.util.Date;

public class DateUtils {
    public static Date parseDate(String changeTime) {
        return standin.Values.toDate(changeTime);
    }
}
