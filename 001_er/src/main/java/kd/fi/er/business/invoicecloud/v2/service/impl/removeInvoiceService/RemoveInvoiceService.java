/*
 * Base for services that remove invoices from the context. It holds the serial numbers already on
 * the page, read from the context by default. It also offers a final helper that drops invoices
 * with an empty serial number and shows the user a tip.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public abstract class RemoveInvoiceService extends AbstractInvoiceService {

	protected Set<String> serialNos;

	public RemoveInvoiceService(InvoiceContext invoiceContext) {
		super(invoiceContext);
		this.serialNos = invoiceContext.getCurrentPageInvoiceSerialNos();
	}

	@Deprecated
	public RemoveInvoiceService(InvoiceContext invoiceContext, Set<String> serialNos) {
		super(invoiceContext);
		this.serialNos = serialNos;
	}

	/**
	 * 去除发票序列号为空的发票
	 */
	public final void removeEmptySerialNosVo() {
		// Edits the context's shared list in place. The tip is shown once for each invoice with an
		// empty serial, not once per call.
		invoiceContext.getInvoiceVOs().removeIf(vo -> {
			if (StringUtils.isEmpty(vo.getSerialNo())) {
				invoiceContext.getView().showTipNotification(
						ResManager.loadKDString("存在发票序列号为空的数据，请检查。", "RemoveInvoiceService_1", "fi-er-formplugin"));
				return true;
			}
			return false;
		});
	}
}
