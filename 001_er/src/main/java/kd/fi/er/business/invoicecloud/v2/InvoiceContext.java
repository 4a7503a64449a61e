/*
 * Holds the state of one invoice-processing run: the raw row string, the parse service, the parsed
 * invoices, the expense, invoice and item entry objects, the serial numbers on the current page,
 * the results map and the configuration. The class has no behaviour of its own. Its getters return
 * the live collections, not copies, so callers change the context by adding to what they receive.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.service.IWebJsonParseService;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public class InvoiceContext {

    /**
     * Unparsed input string; null until setRowString is called.
     */
    private String rowString;
    /**
     * Null until set; nothing in this class calls it.
     */
    private IWebJsonParseService deserializeService;
    /**
     * Collections start empty and non-null, so callers can add to them without a null check unless
     * a setter has passed null.
     */
    private List<InvoiceVO> invoiceVOs = new ArrayList<>();
    private List<ExpenseEntryBO>  expenseEntryBOs = new ArrayList<>();
    private List<InvoiceEntryBO>  invoiceEntryBOs = new ArrayList<>();
    private List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();
    /**
     * A HashSet, so a serial number added twice is kept once.
     */
    private Set<String> currentPageInvoiceSerialNos = new HashSet<>();
    /**
     * No setter exists, so this map stays for the life of the context and results are added to it
     * through getInvoiceResult.
     */
    private Map<String, InvoiceProcessResult> invoiceResult = new HashMap<>();
    /**
     * Defaults to a fresh InvoiceConfig rather than null.
     */
    private InvoiceConfig invoiceConfig = new InvoiceConfig();
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getRowString() {
        return rowString;
    }

    public void setRowString(String rowString) {
        this.rowString = rowString;
    }

    public IWebJsonParseService getDeserializeService() {
        return deserializeService;
    }

    public void setDeserializeService(IWebJsonParseService deserializeService) {
        this.deserializeService = deserializeService;
    }

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    /**
     * Replaces the reference; a list obtained earlier from the getter is no longer the one this
     * context holds.
     */
    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    public List<ExpenseEntryBO> getExpenseEntryBOs() {
        return expenseEntryBOs;
    }

    public void setExpenseEntryBOs(List<ExpenseEntryBO> expenseEntryBOs) {
        this.expenseEntryBOs = expenseEntryBOs;
    }

    public List<InvoiceEntryBO> getInvoiceEntryBOs() {
        return invoiceEntryBOs;
    }

    public void setInvoiceEntryBOs(List<InvoiceEntryBO> invoiceEntryBOs) {
        this.invoiceEntryBOs = invoiceEntryBOs;
    }

    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    public void setInvoiceItemEntryBOs(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {
        this.invoiceItemEntryBOs = invoiceItemEntryBOs;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public void setInvoiceConfig(InvoiceConfig invoiceConfig) {
        this.invoiceConfig = invoiceConfig;
    }

    public Map<String, InvoiceProcessResult> getInvoiceResult() {
        return invoiceResult;
    }

    public Set<String> getCurrentPageInvoiceSerialNos() {
        return currentPageInvoiceSerialNos;
    }

    public void setCurrentPageInvoiceSerialNos(Set<String> currentPageInvoiceSerialNos) {
        this.currentPageInvoiceSerialNos = currentPageInvoiceSerialNos;
    }
}
