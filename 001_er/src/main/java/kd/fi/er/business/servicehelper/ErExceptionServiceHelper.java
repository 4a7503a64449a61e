package kd.fi.er.business.servicehelper;

import kd.fi.er.common.utils.ThrowableHelper;

/**
 * Exception details for error logs and messages sent back to callers.
 */
public class ErExceptionServiceHelper {

    /**
     * The exception with its full stack trace as text.
     */
    public static String getStackTrace(Throwable e) {
        return ThrowableHelper.toString(e);
    }
}
