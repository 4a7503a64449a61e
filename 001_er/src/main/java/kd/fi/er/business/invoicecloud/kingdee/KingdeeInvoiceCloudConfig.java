/*
 * Gives read-only access to invoice cloud settings from two sources: global switches and URLs in
 * ErStdConfig, and per-company records of the er_bd_kdinvoicecloudcfg form. Most URL getters read
 * the invoicecloud.not_prod flag and then pick the matching _test or _prod key. Per-company
 * settings go through getInvoiceConfigPattern, which picks the org or group InvoiceConfigPattern;
 * its getConfig returns an InvoiceCloudCfgBO. The boolean helpers turn that object's string flags
 * into fixed defaults when the company or config is missing, while the deprecated members look
 * records up by taxpayer number directly.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云公用配置
 */
public class KingdeeInvoiceCloudConfig {

	/**
	 * Entity number of the config form; every direct database lookup in this class queries it.
	 */
	public static final String METADATA_NUMBER = "er_bd_kdinvoicecloudcfg";
	
	/**
	 * Private constructor, because the class only holds static methods.
	 */
	private KingdeeInvoiceCloudConfig() {
	}
	
	/**
	 * 发票云网关域名
	 */
	public static String getDomain() {

		// True selects the test gateway and false the production one; both hosts come from
		// ErStdConfig keys.
		boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		
		return not_prod ? ErStdConfig.get("invoicecloud.domain_test") : ErStdConfig.get("invoicecloud.domain_prod");
	}

	
	/**
	 * 下面的属性全是根据纳税人识别号读取的
	 */

	 @Deprecated
	public static String getClientId(String taxRegNum) {
		 
		 // getConfig(String) throws KDBizException for a missing or disabled record, so that case
		 // reaches the caller as an exception rather than a null return.
		 InvoiceCloudCfgBO config = getConfig(taxRegNum);
		 if(config == null) {
			 return null;
		 }
		 return config.getClientId();
	}


	 @Deprecated
	public static String getClientSecret(String taxRegNum) {
		 
		 InvoiceCloudCfgBO config = getConfig(taxRegNum);
		 if(config == null) {
			 return null;
		 }
		 return config.getClientSecret();
	}
	
	 @Deprecated
	public static String getEncryptKey(String taxRegNum) {
		 
		 InvoiceCloudCfgBO config =getConfig(taxRegNum);
		 if(config == null) {
			 return null;
		 }
		 return config.getEncryptKey();
	}
	 
	 /**
	  * 建议改成getConfig
	  */
	 @Deprecated
	public static String getTicketParam(String taxRegNum) {
		 
		 InvoiceCloudCfgBO config =getConfig(taxRegNum);
		 if(config == null) {
			 return null;
		 }
		 return config.genTicketParam();
	}

	 @Deprecated
	public static boolean reimed_ci(String taxRegNum) {
		 
		 InvoiceCloudCfgBO config =getConfig(taxRegNum);
		 if(config == null) {
			 return false;
		 }
		 // Unboxes with booleanValue; the Long overload below returns the Boolean as stored, which
		 // may be null.
		 return config.getReimedCi().booleanValue();
	}
	
	
	 /**
	  * Company-based variant: a null company id or no config gives null, so callers must treat
	  * null as unknown rather than as false.
	  */
	 public static Boolean  reimed_ci(Long companyId) {

		 InvoiceCloudCfgBO config =  getConfig( companyId) ;
		 if(config == null) {
			 return null;
		 }
		 return config.getReimedCi();
	 }


	public static String getCompanyNameBy(Long companyId) {
		InvoiceCloudCfgBO config =  getConfig( companyId) ;
		if(config == null) {
			return null;
		}
		return config.getFirmname();
	}

	 
	 
	/**
	 * 根据企业纳税人识别号读取配置的发票云配置信息
	 * @param taxRegNum
	 * @return 配置对象，如果不存在或未启用，则抛出KDBizException
	 */
	 @Deprecated
	public static InvoiceCloudCfgBO getConfig(String taxRegNum) {
		 
		 // Both filters must hold, the taxpayer number matching and the record enabled, so a
		 // disabled record counts as absent.
		 QFilter[] filters = new QFilter[] { new QFilter("taxregnum", "=",taxRegNum), new QFilter("enable", "=", true) };
		 
		 // Loads through the business-data cache instead of querying the database each time.
		 DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(METADATA_NUMBER, filters);
		 
		 if(config == null) {
			 throw new KDBizException(String.format(ResManager.loadKDString("企业税号【%s】的发票云配置不存在或未启用，请检查！","KingdeeInvoiceCloudConfig_0", "fi-er-business", new Object[0]), taxRegNum));
		 }
		 // Converts the dynamic object into the InvoiceCloudCfgBO value type that the getters
		 // read.
		 return ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(config);
	}

	public static InvoiceCloudCfgBO getConfig(Long companyId) {
		 if(companyId == null) {
			 return null;
		 }
		 
		 // The pattern is chosen from ErStdConfig on each call, which decides whether the config
		 // is found by organization or by group.
		 return getInvoiceConfigPattern().getConfig(companyId);

	}
	
	
	
	/**
	 * Delegates to the active pattern, so the answer follows the current
	 * invoicecloud.configpattern setting.
	 */
	public static boolean existConfig() {
		 return getInvoiceConfigPattern().existConfig();
	}

	/**
	 * http 请求是否需要验证证书
	 * 默认是false
	 */
	public static boolean checkHttpsCertificate() {
		
		String value = ErStdConfig.get("invoicecloud.check_https_certificate");
		
		// A missing setting means no certificate check. Otherwise only a case-insensitive "true"
		// turns it on, and any other text, such as "yes", counts as false.
		if (value == null) {
			return false;
		}
		return Boolean.parseBoolean(value);
	}
	
	public static String getInvoiceURL_PC() {
		boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return not_prod ? ErStdConfig.get("invoicecloud.pc_vurl_test") : ErStdConfig.get("invoicecloud.pc_vurl_prod");
	}
	
	public static String getInvoiceURL_mobile() {
		 // The mobile invoice, list and select pages share one URL, so both this method and
		 // getInvoiceListURL_mobile return the select URL.
		 return getInvoiceSelectURL_mobile();
	}
	
	public static String getInvoiceListURL_PC() {
		boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return not_prod ? ErStdConfig.get("invoicecloud.pc_vlisturl_test") : ErStdConfig.get("invoicecloud.pc_vlisturl_prod");
	}
	
	public static String getInvoiceListURL_mobile() {
		 return getInvoiceSelectURL_mobile();
	}
	
	public static String getInvoiceSelectURL_PC() {
		boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return not_prod ? ErStdConfig.get("invoicecloud.pc_surl_test") : ErStdConfig.get("invoicecloud.pc_surl_prod");
	}
	
	/**
	 * Alternative PC select page, paired with the invoicecloud.enable_new_pc_surl switch that
	 * enableNewInvoiceSelectURL_PC reads.
	 */
	public static String getNewInvoiceSelectURL_PC() {
		boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return not_prod ? ErStdConfig.get("invoicecloud.new_pc_surl_test") : ErStdConfig.get("invoicecloud.new_pc_surl_prod");
	}
	
	public static boolean enableNewInvoiceSelectURL_PC() {
		
		return ErStdConfig.getBoolean("invoicecloud.enable_new_pc_surl");
	}
	
	public static String getInvoiceSelectURL_mobile() {
		boolean not_prod = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return not_prod ? ErStdConfig.get("invoicecloud.mobile_surl_test") : ErStdConfig.get("invoicecloud.mobile_surl_prod");
	}
	
	public static String getInvoiceAttachmentAPIURL() {
		
		boolean notProd = ErStdConfig.getBoolean("invoicecloud.not_prod");
		return notProd ? ErStdConfig.get("invoicecloud.attachmentapi_test") : ErStdConfig.get("invoicecloud.attachmentapi_prod");
			

	}

	public static boolean syncInvoiceAttachmentToBill() {

		return ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
	}
	
	

	 @Deprecated
	public static boolean isEnabled(String taxRegNum) {
		 
		 // Uses the same enabled-record filter as getConfig(String) but only checks existence, so
		 // it returns false instead of throwing.
		 QFilter[] filters = new QFilter[] { new QFilter("taxregnum", "=",taxRegNum), new QFilter("enable", "=", true) };
		 
		 return QueryServiceHelper.exists(METADATA_NUMBER, filters);
	}

	
	/**
	 * 组织是否开启发票云
	 * 
	 * @param orgid
	 */
	public static boolean isEnabled(long orgid) {
		 
		// Autoboxes orgid and goes through the active pattern; the result is true only when a
		// config object comes back.
		return getConfig( orgid) != null;
	}
	
	/**
	 * 获取纳税人号
	 * @param orgId 报销组织的pkvalue
	 */
	public static String getTaxRegNum(long orgId) {

		InvoiceCloudCfgBO config = null;
		// Any KDBizException from the lookup is caught and treated like a missing config, so this
		// method returns null instead of failing.
		try{
			config = getConfig(orgId);	
		}catch(KDBizException e) {
			config = null;
		}

		
		if (config != null) {
			return config.getTaxRegnum();
		}
		return null;
	}
	
	/**
	 * 是否发票云金额为空，默认就是报销金额。
	 * @param orgid
	 */
	 @Deprecated
	public static boolean sumExpNull(long orgid) {
		// Keyed by organization id rather than taxpayer number; if no enabled record is found, the
		// result is false.
		QFilter[] filters = new QFilter[] { new QFilter("org.id", "=", orgid), 
				new QFilter("enable", "=", true) };
		 DynamicObject obj = QueryServiceHelper.queryOne(METADATA_NUMBER, "sumexpnull",filters);
		 
		 if(obj == null) {
			 return false;
		 }
		 
		 return  obj.getBoolean("sumexpnull");

	}
	
	/**
	 * 报销单上发票详细信息编辑的地址
	 */
	public static String getEditInvoiceUrlPc() {
		
		return AllInvoiceUrl.getEditInvoiceUrlPc();
	}
	
	public static InvoiceConfigPattern getInvoiceConfigPattern() {
		
		String result = ErStdConfig.get("invoicecloud.configpattern");
		// Only the value "2", after trimming, selects the group pattern. For example, " 2 " gives
		// groupPattern, while null, empty or "1" all give orgPattern.
		if(StringUtils.isNotEmpty(result) && StringUtils.equals(result.trim(), "2")) {
			return InvoiceConfigPattern.groupPattern;
		}
		
		return InvoiceConfigPattern.orgPattern;
	}

	
	/**
	 * 是否启用新的系统。
	 */
	public static boolean isEnableXhInvoiceCloud() {
		String enable = ErStdConfig.get("invoicecloud.invoicecloudxh");
		// A missing or blank setting disables the new system; otherwise the trimmed text is
		// parsed, so " true " enables it.
		if(enable == null || StringUtils.isBlank(enable)) {
			return false;
		}
		
		return Boolean.parseBoolean(enable.trim());
	}

    /**
     * 移动端发票相关功能略过开关单独判断
     * */
	public static boolean isEnableXhInvoiceCloudInMob() {
		// Returns true without reading any setting.
		boolean isEnable = true;
		return isEnable;
	}

	// 用于抵扣的分录里分摊金额字段有个开关，用于判断分摊金额是否支持抵扣：0-不支持，1-支持
	public static boolean getDeductibleOfTaxPayer(Long companyId) {
		// Defaults to true: a null company, a missing config, or any flag value other than "0"
		// (including null) all mean the apportioned amount supports deduction.
		if(companyId == null) {
			return true;
		}

		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);

		if(cfgBO == null) {
			return true;
		}
		if(StringUtils.equals(cfgBO.getDeductibleoftaxpayer(), "0")) {
			return false;
		}
		return true;
	}

	// 不为空的分录是否是以手工录入不抵扣金额为准，且手工录入不抵扣金额可修改
	public static boolean isNonoffsetComputOutAount(Long companyId){
		// This flag and the next two share one rule: false for a null company or missing config,
		// and true only when the stored flag is exactly "1"; null or "0" give false.
		if(companyId == null)
		{
			return false;
		}

		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
		if(cfgBO == null)
		{
			return false;
		}
		if(StringUtils.equals(cfgBO.getNonOffsetComputOutAount(), "1"))
		{
			return true;
		}
		return false;
	}

	// 不为空的分录是否是以手工录入不抵扣金额为准，且手工录入不抵扣金额可修改
	public static boolean isNonOffsetImportTaxAmout(Long companyId){
		if(companyId == null)
		{
			return false;
		}

		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
		if(cfgBO == null)
		{
			return false;
		}
		if(StringUtils.equals(cfgBO.getNonOffsetImportTaxAmout(), "1"))
		{
			return true;
		}
		return false;
	}

	/**
	 * 过滤集成商数据源
	 * @param companyId
	 */
	public static boolean isOffsetOnlyFromInvoice(Long companyId){
		if(companyId == null)
		{
			return false;
		}

		InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
		if(cfgBO == null)
		{
			return false;
		}
		if(StringUtils.equals(cfgBO.getOffsetOnlyFromInvoice(), "1"))
		{
			return true;
		}
		return false;
	}

}
