/*
 * Runs the invoice checks for each travel reimbursement bill being submitted and adds an error
 * message to that bill for every problem found, so one bill can collect several errors. Bills
 * without an applicant company are skipped entirely. Otherwise the image template check runs
 * first, then the check for trip lines missing an invoice, then the unbound invoice check when the
 * global setting is on. When the invoice item entry has rows, the amount check and the buyer name
 * and tax number check follow. Both private helpers read the company from the bill again on their
 * own.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅费报销提交,发票校验
 */
public class TripReimSubmitCheckInvoiceValidator extends AbstractValidator{

	private static final Log log = LogFactory.getLog(TripReimSubmitCheckInvoiceValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for(ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObject company = bill.getDynamicObject("company");
			if(company == null){
				continue;
			}
			// The company key picks the company-level parameter that decides whether the amount
			// check runs.
			Long companyId = (Long)company.getPkValue();
			//参数为true，如果当前单据找不到发票根据影像模板打印，则需要报错。
			chechInvoiceImageTemp(bill,dataEntity);

			//检验未发票票
			checkNoInvoice(bill ,dataEntity);

			// Each string returned by the unbound invoice check becomes its own error on this
			// bill.
			if(ErStdConfig.getInvoiceMustWithExpense()){
				List<String> results = InvoiceUtils.checkUnbindInvoice(bill, dataEntity);
				for(String result: results){
					addErrorMessage(dataEntity, result);
				}
			}

			DynamicObjectCollection invoiceItemEntryDOs=bill.getDynamicObjectCollection("invoiceitementry");
			if(!invoiceItemEntryDOs.isEmpty()) {
				// A true result skips the amount check completely. A false result runs it and
				// reports each returned message.
				Boolean mustCheck =SystemParamterUtil.isAmountOverInvoice(companyId);
				if(!mustCheck){
					List<String> results = InvoiceUtils.checkAmount(bill, InvoiceUtils.BillEntityType.TripReimburse);
					for(String result: results){
						addErrorMessage(dataEntity, result);
					}
				}
				// The buyer name and tax number are checked against the cost company's key, not
				// the applicant company used above.
				DynamicObject invoicOrgDO=bill.getDynamicObject("costcompany");

				List<String> results =InvoiceUtils.checkBuyerNameAndTaxNo(bill, ErCommonUtils.getPk(invoicOrgDO), false);
				for(String result:results){
					addErrorMessage(dataEntity, result);
				}
			}
		}
	}

	/**
	 * Returns without errors when any gate fails: no company, invoices not mandatory for the
	 * company, the bill marked as needing supplementary invoices, or the bill marked as having no
	 * invoice. Past these gates, it walks every expense line of every trip and reports each line
	 * that survives all the filters below but has a blank invoice number.
	 */
	private void checkNoInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {

		DynamicObject company=bill.getDynamicObject("company");
		if (company==null){ return; }
		Long companyId=(Long) company.getPkValue();
		Boolean invoiceIsMust=ReimburseControlUtils.invoiceIsMust(companyId);    //是否开启单据必须录入发票
		//如果必须发票，判断是否需要补发票
		if (!invoiceIsMust) return;

		boolean supplementinvoice=bill.getBoolean("needsuppleinvoice");          //是否需要补发票
		//如果必须补发票不需要检验后续逻辑
		if(supplementinvoice)return;

		//如果必须发票，判断是否未发票
		Boolean billHeadNoInvocie=bill.getBoolean("noinvoice");
		if (billHeadNoInvocie) return ;

		//日程系统参数里勾选了那些币别必须录入发票
		Long invoiceCurrency=SystemParamterUtil.getInvoiceEntryCurrency(companyId);

		DynamicObjectCollection tripEntries=bill.getDynamicObjectCollection("tripentry");
		int tripLength=tripEntries.size();
		for(int i=0;i<tripLength;i++){
			DynamicObject tripEntry=tripEntries.get(i);
			DynamicObjectCollection entries=tripEntry.getDynamicObjectCollection("entryentity");
			int entryLength=entries.size();
			for(int j=0;j<entryLength;j++){
				DynamicObject entry=entries.get(j);
				//业务单据成功生成的差旅明细不用校验
				String orderId=entry.getString("orderformid");
				if(StringUtils.isNotBlank(orderId))continue;

				// Lines with a zero original amount need no invoice.
				BigDecimal oriEntryAmount=entry.getBigDecimal("orientryamount");
				if(oriEntryAmount.compareTo(BigDecimal.ZERO)==0)continue;

				DynamicObject expenseItem=entry.getDynamicObject("expenseitem");
				if(expenseItem==null)continue;
				//勾选哪些费用币别必须录入发票
				Long entryCurrency=ErCommonUtils.getPk(entry.getDynamicObject("entrycurrency"));
				// Only lines whose currency equals the single currency set in the company
				// parameter are checked. Lines in any other currency are never reported.
				if(!Objects.equals(invoiceCurrency,entryCurrency)) continue;

				//费用项目哪些不需要录入发票
				Boolean itemInvoice=expenseItem.getBoolean("noinvoice");
				// An expense item flagged as needing no invoice exempts its line.
				if(itemInvoice) continue;

				String invoiceNo=entry.getString("invoiceno_entry");
				if(!StringUtils.isNotBlank(invoiceNo)){
					// The row number j+1 counts from 1 within its own trip, not across the whole
					// bill.
					String fmt=String.format(ResManager.loadKDString("第%s行差旅明细需要导入发票或关联发票。", "TripReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin", new Object[0]), j+1);
					if(tripLength>1){
						String tripInfo=String.format(ResManager.loadKDString("第%s条行程，", "TripReimSubmitCheckInvoiceValidator_2", "fi-er-opplugin", new Object[0]), i+1);
						fmt=tripInfo.concat(fmt);
					}
					addErrorMessage(dataEntity, fmt);
				}
			}
		}
	}

	/**
	 * Skips the check when the invoice entry is empty or the company is missing. Otherwise, when
	 * the company parameter for invoice-cloud images is on, it asks ImageServiceHelper for the
	 * print template form number configured for this bill's entity type and company. A blank
	 * answer adds the "image template not set" error.
	 */
	private void chechInvoiceImageTemp(DynamicObject bill,ExtendedDataEntity dataEntity){
		DynamicObjectCollection invoiceEntrys= bill.getDynamicObjectCollection("invoiceentry");
		if(invoiceEntrys.size()<=0){
			log.info("发票分录没有发票，不进行校验");
			return;//无发票不需要进行日程系统参数校验
		}
		DynamicObject company=bill.getDynamicObject("company");
		// The entity type name is the key the template lookup uses.
		String mainEntityId = bill.getDataEntityType().getName();
		Long companyId=0L;
		if(company == null){
			log.info("申请人公司为空，不进行校验");
			return ;
		}
		companyId=(Long) company.getPkValue();
		//参数为true，如果当前单据找不到发票根据影像模板打印，则需要报错。
		boolean isImageTemp=SystemParamterUtil.isMapInvoiceCloudImage(companyId);
		if(isImageTemp){
			//判断当前单中发票是否能生成影像模板，如果不能生成，则给与提示
			String configedPrintTemplateFormId=ImageServiceHelper.getConfigedPrintTplFormNumber(bill,mainEntityId,companyId);
			if(StringUtils.isBlank(configedPrintTemplateFormId)){
				addErrorMessage(dataEntity, ResManager.loadKDString("未设置单据影像模板，请联系管理员设置！",
						"TripReimSubmitCheckInvoiceValidator_3", "fi-er-opplugin", new Object[0]));
			}
		}else{
			log.info("没有集成发票云影像，不进行校验");
		}
	}
}
