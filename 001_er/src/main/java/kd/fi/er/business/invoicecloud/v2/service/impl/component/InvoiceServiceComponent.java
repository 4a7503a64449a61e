/*
 * Composite service: subclasses fill the services list, add appends more, and process runs each
 * child's process once in insertion order, stopping at the first exception thrown.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.component;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

public abstract class InvoiceServiceComponent extends AbstractInvoiceService {
	List<IInvoiceService> services = new ArrayList<>();
	
	public InvoiceServiceComponent(InvoiceContext invoiceContext) {
		super(invoiceContext);
	}
	
	@Override
	public void add(IInvoiceService service) {
		services.add(service);
	}
	
	@Override
	public void process() {
		for (IInvoiceService service : services) {
			service.process();
		}
	}
}
