/*
 * Default quick reimbursement flow that wires the mobile implementation of each step into the
 * inherited chain. Each factory method builds a new step from the inherited context and config
 * fields at the moment create calls it. setConfig must therefore come before create, or the steps
 * get a null configuration.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice;

import kd.fi.er.business.invoicecloud.invoicepackage.process.customparamservice.AbstractBuildCustomParamService;
import kd.fi.er.business.invoicecloud.invoicepackage.process.customparamservice.DefaultBuildCustomParamMobService;
import kd.fi.er.business.invoicecloud.invoicepackage.process.invoiceprehandleservice.AbstractInvoicePreHandleService;
import kd.fi.er.business.invoicecloud.invoicepackage.process.invoiceprehandleservice.DefaultInvoicePreHandleService;
import kd.fi.er.business.invoicecloud.invoicepackage.process.paramservice.AbstractBuildGeneralParamService;
import kd.fi.er.business.invoicecloud.invoicepackage.process.paramservice.DefaultBuildParamMobService;
import kd.fi.er.business.invoicecloud.invoicepackage.process.showservice.AbstractShowBillService;
import kd.fi.er.business.invoicecloud.invoicepackage.process.showservice.DefaultShowBillMobService;

/**
 * @Descrption: 该类用途 - 一键报销默认实现
 */
public class DefaultQuickReimService extends AbstractQuickReimburseService{

    @Override
    protected AbstractBuildCustomParamService getCustomParamService() {
        // Built first and run first in the chain, ahead of the general parameters.
        return new DefaultBuildCustomParamMobService(context, config);
    }

    @Override
    public AbstractBuildGeneralParamService getGeneralParamService() {
        return new DefaultBuildParamMobService(context, config);
    }

    @Override
    protected AbstractShowBillService getShowBillService() {
        return new DefaultShowBillMobService(context, config);
    }

    @Override
    protected AbstractInvoicePreHandleService getInvoicePreHandleService() {
        // Runs last, after the show step has opened the form.
        return new DefaultInvoicePreHandleService(context, config);
    }
}
