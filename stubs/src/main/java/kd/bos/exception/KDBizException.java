// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.exception;

/** A business error to show to the user. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    public String getStackTraceMessage() {
        java.io.StringWriter w = new java.io.StringWriter();
        printStackTrace(new java.io.PrintWriter(w));
        return w.toString();
    }
}
