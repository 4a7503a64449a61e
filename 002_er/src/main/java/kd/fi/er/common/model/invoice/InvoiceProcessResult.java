package kd.fi.er.common.model.invoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages that one import step (named by its class) left for the invoices it handled.
 */
public class InvoiceProcessResult {

    private String serviceName;
    /**
     * Starts empty and is never replaced, so it is never null. Callers add messages to the
     * returned list itself.
     */
    private List<InvoiceProcessMessage> processResult = new ArrayList<>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<InvoiceProcessMessage> getProcessResult() {
        return processResult;
    }
}
