package kd.fi.er.common.exception.invoice;

/**
 * Raised when a call to the invoice cloud fails or its reply cannot be used; the message is shown
 * to the user as it is.
 */
public class InvoiceCloudException extends Exception {

    /**
     * A checked exception: every caller of the cloud must catch it or declare it.
     */
    private static final long serialVersionUID = 1L;

    public InvoiceCloudException(String message) {
        super(message);
    }

    public InvoiceCloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
