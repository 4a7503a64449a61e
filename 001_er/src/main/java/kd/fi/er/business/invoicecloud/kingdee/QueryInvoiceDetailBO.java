/*
 * Carries the parameters of an invoice detail query: serial number text, the company's taxpayer
 * number and name, a bill key, the cost company id and a form view. buildQueryInvoiceDetailBO is
 * the factory. It stores the serial numbers and, when a cost company is given, fills the taxpayer
 * number and name from that company's invoice cloud config. Callers set the remaining fields
 * through the plain setters.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.utils.ErCommonUtils;

public class QueryInvoiceDetailBO {

	private static final Log log = LogFactory.getLog(QueryInvoiceDetailBO.class);

	@Override
	public String toString() {
		// Lists only the identifying fields; view is left out.
		return "QueryInvoiceDetailBO [serialNo=" + serialNo + ", taxNo=" + taxNo + ", companyName=" + companyName
				+ ", bxdKey=" + bxdKey + ", costCompany=" + costCompany;
	}

	private String serialNo;
	private String taxNo;
	private String companyName;
	private String bxdKey;

	private String costCompany;
	/**
	 * Form view the query belongs to; the factory does not set it.
	 */
	private IFormView view;

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getTaxNo() {
		return taxNo;
	}

	public void setTaxNo(String taxNo) {
		this.taxNo = taxNo;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getBxdKey() {
		return bxdKey;
	}

	public void setBxdKey(String bxdKey) {
		this.bxdKey = bxdKey;
	}

	public String getCostCompany() {
		return costCompany;
	}

	public void setCostCompany(String costCompany) {
		this.costCompany = costCompany;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	/**
	 * 组建查询发票对象
	 * 
	 * @param costCompany
	 *            发票归属公司
	 * @param serialNosStr
	 *            发票流水号
	 */
	public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(DynamicObject costCompany, String serialNosStr) {
		QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();
		
		// The serial number string is stored unchanged, whether or not a company is given.
		queryInvoiceDetailBO.setSerialNo(serialNosStr);
		

		if (costCompany != null) {
			// 纳税人识别号
			// 纳税人名称
			
			InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany));
			// Taxpayer number and name come from the config that the active config pattern
			// resolves for the company's primary key.
			queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
			queryInvoiceDetailBO.setCompanyName(config.getFirmname());

			// Stores the company's primary key as text, which is the form costCompany is held in.
			queryInvoiceDetailBO.setCostCompany(costCompany.getPkValue().toString());
		} else {
			// Without a company only the serial number is filled: taxNo, companyName and
			// costCompany stay null, and a log line records the case.
			log.info("【发票云】costCompany is Null...");
		}

		return queryInvoiceDetailBO;
	}

}
