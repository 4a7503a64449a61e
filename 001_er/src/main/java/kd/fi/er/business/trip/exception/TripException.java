/*
 * Unchecked exception carrying only a message, thrown from trip model processing.
 */
package kd.fi.er.business.trip.exception;

/**
 * 商旅集成异常
 */
public class TripException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TripException(String message) {
        super(message);
    }
}
