package kd.fi.er.common.model.invoice;

/**
 * One message left by an import step, with its level ("info" and the like).
 */
public class InvoiceProcessMessage {

    private String message;
    private String level;

    /**
     * Both values are fixed at construction; there are no setters.
     */
    public InvoiceProcessMessage(String message, String level) {
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public String getLevel() {
        return level;
    }
}
