// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.invoice;

import java.util.List;
import java.util.Map;
import kd.bos.ext.fi.invoice.param.InvoiceResult;

public interface IViewInvoicePlugin {
    List<InvoiceResult> view(Map<String, List<Long>> map);
}
