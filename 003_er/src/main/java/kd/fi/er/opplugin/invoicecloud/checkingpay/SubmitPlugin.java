/*
 * Submit plugin for the checking-pay bill, built on SavePlugin. Its validator checks that the
 * header payable amount equals the sum of the settlement entries. It runs further checks only when
 * the invoice org has invoice cloud enabled, the applier company is set and invoice entries exist:
 * the amount check, the buyer name and tax number check, and the image template check. Inside the
 * transaction, each bill's tax amount is then checked when the operation key is submit.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 类描述：<br/>
 * 提交校验
 *
 */
public class SubmitPlugin extends SavePlugin{

	private static Log log = LogFactory.getLog(SubmitPlugin.class);
	
	/**
	 * Beyond the bill amounts and invoice entries that the validator reads, ie_validatest is also
	 * preloaded.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();
		list.add("entryentity");
		list.add("actentryamount");
		list.add("invoiceentry");
		list.add("totalamount");
		list.add("appliercompany");
		list.add(getInvocieOrgName());
		list.add("totalamount_head");
		list.add("company");
		list.add("invoiceentry");// 核销分录
		list.add("personalinvoice");//个人已发票金额
		list.add("passverifybuyername");//不校验报账人信息
		list.add("passverifybuyertaxno");//不校验报账人税号

		list.add("ie_validatest");

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
				for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
					DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					BigDecimal totalamount_head = dataEntity.getBigDecimal("totalamount_head");
					DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
					//校验：单头应付金额等于结算单关联信息上的应付金额之和
					BigDecimal total_actentryamount = BigDecimal.ZERO;
					if(null != entryentity) {
						for(DynamicObject dynamicObject : entryentity) {
							total_actentryamount = total_actentryamount.add(dynamicObject.getBigDecimal("actentryamount"));
						}
					}
					if(totalamount_head.compareTo(total_actentryamount) != 0) {
						this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单头应付金额不等于结算单关联信息上的应付金额之和。","SubmitPlugin_3", "fi-er-opplugin"));
					}

					// The invoice org is read through getInvocieOrgName, so the field it names
					// decides which company's invoice cloud switch applies. The cast requires that
					// org's primary key to be a Long.
					DynamicObject invoicOrgDO = dataEntity.getDynamicObject(getInvocieOrgName());
					// 获取所在公司是否启用发票云
					boolean invoiceCloudEnable = KingdeeInvoiceCloudConfig.isEnabled((Long)invoicOrgDO.getPkValue());

					if (!invoiceCloudEnable) {  // 未集成发票云, 不需要校验了
						log.info(invoicOrgDO.getPkValue() + "公司未启用发票云, 不需要校验应付金额是否小于等于发票金额");
					} else {  // 启用发票云才需要校验
						// 获取申请人所在公司
						DynamicObject company = getApplyCompany(dataEntity);

						String mainEntityId = dataEntity.getDataEntityType().getName();
						// The zero default is replaced before any later use, because every check
						// below runs only when the applier company is present.
						Long companyId = 0L;
						if (company == null) {
							log.info("申请人公司为空，不进行校验");
						} else {  // 获取申请人公司ID
							companyId = (Long) company.getPkValue();

							// 判断发票分录是否存在发票
							DynamicObjectCollection invoicEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
							if (invoicEntry == null || invoicEntry.isEmpty()) {
								log.info(invoicOrgDO.getPkValue() + "当前单据发票分录没有发票");
							} else {  // 发票分录存在发票
								// When this company parameter is on, the invoice amount check is
								// skipped. The buyer name and tax number check below runs either
								// way.
								Boolean mustCheck = SystemParamterUtil.isAmountOverInvoice(companyId);
								// 参数未开启时校验金额
								if (!mustCheck) {
									List<String> results = InvoiceUtils.checkAmount(dataEntity, InvoiceUtils.BillEntityType.CheckingPayBill);
									for(String result : results){
										this.addErrorMessage(extendedDataEntity,result);
									}
								}

								// 校验购方名称和税号
								List<String> results = InvoiceUtils.checkBuyerNameAndTaxNo(dataEntity, ErCommonUtils.getPk(invoicOrgDO), false);
								for (String result : results) {
									this.addErrorMessage(extendedDataEntity, result);
								}
								// Only companies with this parameter on must have a print template
								// configured for the bill; a blank template id adds an error.
								boolean isImageTemp =SystemParamterUtil.isMapInvoiceCloudImage(companyId);
								if(isImageTemp) {
									String configedPrintTemplateFormId = ImageServiceHelper.getConfigedPrintTplFormNumber(dataEntity, mainEntityId, companyId);
									// 为空时报错
									if(StringUtils.isBlank(configedPrintTemplateFormId)){
										this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("未设置单据影像模板，请联系管理员设置！","SubmitPlugin_1", "fi-er-opplugin"));
									}
								}else{
									log.info("没有集成发票云影像，不进行校验");
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Runs the parent's transaction step first, then checks tax amounts bill by bill. The key test
	 * sits inside the loop, so with any other operation key no bill is checked.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dynamicObject : dataEntities) {
			if(StringUtils.equalsIgnoreCase((String) operateMeta.get("key"), "submit")){
				InvoiceUtils.checkTaxAmount(dynamicObject, InvoiceUtils.BillEntityType.CheckingPayBill);
			}
		}
	}

	/**
	 * Overrides the parent hook so the applier company comes from the appliercompany field. A null
	 * result makes the validator skip the invoice checks.
	 */
	@Override
	protected DynamicObject getApplyCompany(DynamicObject dataEntity) {
		return dataEntity.getDynamicObject("appliercompany");
	}
}
