/*
 * Runs a quick reimbursement as a fixed chain of process steps that share one context object.
 * Subclasses supply each step, and create builds the chain and runs it at once. Callers must call
 * setConfig and setPlugin before create. The steps receive the configuration when they are built,
 * and the show step opens the form through the plugin's view.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.business.invoicecloud.invoicepackage.process.AbstractProcessService;
import kd.fi.er.business.invoicecloud.invoicepackage.process.customparamservice.AbstractBuildCustomParamService;
import kd.fi.er.business.invoicecloud.invoicepackage.process.invoiceprehandleservice.AbstractInvoicePreHandleService;
import kd.fi.er.business.invoicecloud.invoicepackage.process.paramservice.AbstractBuildGeneralParamService;
import kd.fi.er.business.invoicecloud.invoicepackage.process.showservice.AbstractShowBillService;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * @Descrption: 该类用途 - 一键报销业务处理抽象类
 */
public abstract class AbstractQuickReimburseService {

	protected QuickConfigBo config;

	protected QuickReimContext context = new QuickReimContext();

	protected List<AbstractProcessService> processes;

	/**
	 * 初始化处理流程
	 */
	public void create() {
		// Order matters: both parameter steps run before the show step reads the build parameters,
		// and invoice pre-handling runs only after the form has been shown.
		processes = new ArrayList<>();
		processes.add(getCustomParamService());
		processes.add(getGeneralParamService());
		processes.add(getShowBillService());
		processes.add(getInvoicePreHandleService());
		process();
	}

	public void setConfig(QuickConfigBo config) {
		this.config = config;
	}

	/**
	 * Runs the steps in list order and needs create to have filled the list.
	 */
	public void process() {
		processes.forEach(process -> process.execute());
	}

	/**
	 * 通用参数设置
	 */
	protected abstract AbstractBuildGeneralParamService getGeneralParamService();

	/**
	 * 自定义参数设置
	 */
	protected abstract AbstractBuildCustomParamService getCustomParamService();

	/**
	 * 帮助创建单据
	 */
	protected abstract AbstractShowBillService getShowBillService();

	/**
	 * 设置发票预处理插件
	 */
	protected abstract AbstractInvoicePreHandleService getInvoicePreHandleService();

	public void setPlugin(AbstractBillPlugIn formPlugin) {
		context.setPlugin(formPlugin);
	}
}
