// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.exception;

import java.text.MessageFormat;

/** The platform's runtime exception: an error code and its formatted message. */
public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    static String format(ErrorCode errorCode, Object... args) {
        String m = errorCode == null ? null : errorCode.getMessage();
        if (m == null || args == null || args.length == 0) {
            return m;
        }
        return MessageFormat.format(m.replace("'", "''"), args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
