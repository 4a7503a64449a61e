package kd.fi.er.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders an exception with its stack trace, for logs and error records.
 */
public class ThrowableHelper {

    public static String toString(Throwable e) {
        // Null gives an empty string rather than "null", so callers can append the result
        // directly.
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
