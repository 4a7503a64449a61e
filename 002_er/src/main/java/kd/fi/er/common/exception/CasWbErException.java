/*
 * Business exception that passes its error code and format arguments straight to KDBizException.
 */
package kd.fi.er.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class CasWbErException extends KDBizException {

    public CasWbErException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
