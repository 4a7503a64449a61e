// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.exception;

/** A code and a message (which may hold {0}-style places for arguments). */
public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code;
    }
}
