/*
 * Reads per-company expense-management system parameters through ErCommonUtils.getEMParameter and
 * turns each raw Object into a typed result with a fallback default. Most boolean flags go through
 * getBoolParamResult, where only the String "1" counts as true. Integer parameters go through
 * getloancheckparam, which defaults to 0, or getcheckparamDefaute, which defaults to 1.
 * Enum-valued parameters are matched by their string form against the enum constants, with a fixed
 * fallback constant. The user-based lookups first resolve user to main organization to company,
 * and only then read the company's parameter; no state is kept between calls.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.sysparam.ApplierSelectRangeEnum;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

import org.apache.commons.lang3.StringUtils;

public class SystemParamterUtil {

	/**
	 * Used only for info messages logged when a lookup falls back to a default.
	 */
	private final static Log logger = LogFactory.getLog(SystemParamterUtil.class);

	private SystemParamterUtil() {
		// Throwing here, instead of leaving the constructor empty, makes even reflective
		// instantiation fail; the message text is loaded through ResManager so it is localized.
		throw new AssertionError(ResManager.loadKDString("工具类不允许实例化", "SystemParamterUtil_0", "fi-er-business", new Object[0]));
	}

	/**
	 * 是否根据发票控制报销费用项目
	 * @param companyId 组织ID
	 * @return 相应的参数值
	 */
	public static boolean isEnableExpItemFilterByInvoice(Long companyId) {
		// An unset parameter comes back as null, which is not a String, so the flag reads as
		// false.
		return getBoolParamResult(companyId, "itemfilterbyinvoice");
	}

	/**
	 * 是否映射发票云影像
	 * @param companyId 组织ID
	 * @return 相应的参数值
	 */
	public static boolean isMapInvoiceCloudImage(Long companyId) {
		return getBoolParamResult(companyId, "ismapinvoicecloudimage");
	}
	
	/**
	 * 是否无纸化报销
	 * @param companyId
	 * @return
	 */
	public static boolean isPaperlessReport(Long companyId) {
		return getBoolParamResult(companyId, "ispaperlessreport");
	}
	
	/**
	 * 申请单是否必须关联影像
	 * @param companyId
	 * @return
	 */
	public static boolean isApplyBillNeedImage(Long companyId) {
		return getBoolParamResult(companyId, "isapplybillneedimage");
	}
	
	/**
	 * 汇率取值来源，未设置时默认为1
	 * @param companyId
	 * @return
	 */
	public static int getExchangeRateFrom(Long companyId) {
		// Parsed with Integer.parseInt, so a stored non-numeric string throws
		// NumberFormatException instead of falling back to 1.
		return getcheckparamDefaute(companyId, "exchangeratefrom");
	}
	
	/**
	 * 发票少录金额
	 * 控制费用明细使用的发票金额大于发票总金额
	 * @param companyId
	 * @return
	 */
	public static boolean isAmountOverInvoice(Long companyId) {
		return getBoolParamResult(companyId, "isamountoverinvoice");
	}
	
	/**
	 * 企业级是否控制报销金额
	 * @param companyId
	 * @return
	 */
	public static boolean isEnableReimburseControlByCompany(Long companyId) {
		return getBoolParamResult(companyId, "isreimburselimitcontrol");
	}
	
	/**
	 * 费用项目是否控制报销金额
	 * @param expenseItemId
	 * @return
	 */
	private static boolean isEnableReimburseControlByExpenseItem(Long expenseItemId) {
		// Only the isreimburseamountctl field of er_expenseitemedit is loaded, read through the
		// cache rather than the database.
		DynamicObject expenseItemDO = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId, "er_expenseitemedit", "isreimburseamountctl");
		String remburseAmountType = expenseItemDO.getString("isreimburseamountctl");
		// Any value other than "0" enables control, including null, because
		// StringUtils.equals(null, "0") is false.
		return !StringUtils.equals(remburseAmountType, "0");
	}

	
	/**
	 *判断公司和费用项目是否影响控制报销金额
	 * @param companyId
	 * @param expenseItemId
	 * @return
	 */
	public static boolean isEnableReimbureControlByCompanyAndExpenseItem(Long companyId, Long expenseItemId) {
		// The && short-circuits, so the expense item is loaded only when company-level control is
		// on.
		return isEnableReimburseControlByCompany(companyId) && isEnableReimburseControlByExpenseItem(expenseItemId);
	}
	
	/**
	 * 获取报销金额超额控制方式
	 * @param companyId
	 * @return
	 */
	public static String getReimburseLimitControlType(Long companyId) {
		if (isEnableReimburseControlByCompany(companyId)) {
			// The stored value is cast to String and returned as is, so it can be null when the
			// parameter is unset while company control is on.
			return (String) ErCommonUtils.getEMParameter(companyId, "reimburselimitcontroltype");
		}
		// "0" is returned whenever company-level control is off, regardless of the stored control
		// type.
		return "0";
	}
	
	/**
	 * 显示报销分录费用项目的科目余额
	 * @param companyId
	 * @return
	 */
	public static boolean isShowBalanceAmtInExpdetail(Long companyId) {
		return getBoolParamResult(companyId, "isshowbalanceamtinexpdeta");
	}
	
	/**
	 * 是否允许多张发票合并
	 * @param companyId
	 * @return
	 */
	public static boolean isAllowMergeSpanInvoice(Long companyId) {
		return getBoolParamResult(companyId, "allowmultinvoicemerge");
	}

	/**
	 * 差旅单分录是否允许录入成本承担公司
	 * @param company
	 * @return
	 */
	public static String enableCostCompanyEdit(Long company) {
		Object enableCostCompanyEdit = ErCommonUtils.getEMParameter(company ,"enablecostcompanyedit");
		// The raw value is converted with toString, so the parameter must be set for this call to
		// return.
		return enableCostCompanyEdit.toString();
	}

	public static boolean getTripEntryMulWayTo(long companyId) {
		return getBoolParamResult(companyId, "tripentrywayto");
	}

	public static int getMulTravelersRange(long companyId) {
		// An unset range reads as 0.
		return getloancheckparam(companyId, "multravelersrange");
	}

	public static boolean getIsMulTravelers(long companyId) {
		return getBoolParamResult(companyId, "ismultravelers");
	}

	public static boolean getIsShowInvoiceEntry(long companyId) {
		return getBoolParamResult(companyId, "isusedmonthlyinvoiceentry");
	}

	public static boolean isShowParentbillExpenseitem(long companyId) {
		return getBoolParamResult(companyId, "isshowparentbillexpitem");
	}
	
	/**
	 * 差旅申请单分录是否展示币别字段
	 * @param companyId
	 * @return
	 */
	public static boolean getIsCurrencyShowinTripentry(long companyId) {
		return getBoolParamResult(companyId, "iscurrencyshowintripentry");
	}

	/**
	 * 通过key取系统参数的值，默认为0
	 * @param companyId
	 * @param key
	 * @return
	 */
	public static int getloancheckparam(long companyId, String key) {
		// Used for parameters whose unset value must read as 0.
		Object value = ErCommonUtils.getEMParameter(companyId, key);
		if (value == null){
			return 0;
		}
		// The value goes through toString before parsing, so an Integer 15 and a String "15" both
		// give 15; a non-numeric value throws NumberFormatException.
		return Integer.parseInt(value.toString());
	}

	/**
	 * 通过key取系统参数的值，默认为1
	 * @param companyId
	 * @param key
	 * @return
	 */
	public static int getcheckparamDefaute(long companyId, String key) {
		// Same as getloancheckparam except that null gives 1, e.g. an unset exchangeratefrom reads
		// as 1.
		Object value = ErCommonUtils.getEMParameter(companyId, key);
		if (value == null) {
			return 1;
		}
		return Integer.parseInt(value.toString());
	}

	/**
	 * 获取是否审核申请单时审核现金借款撤销单
	 * @param companyId
	 * @return
	 */
	public static boolean getIsAuditRevocationBill(long companyId) {
		return getBoolParamResult(companyId, "isauditrevocationbill");
	}
	/**
	 * 获取是否使用小K App功能开关
	 * @param companyId
	 * @return
	 */
	public static boolean isUseLittleKApp(Long companyId) {
		return getBoolParamResult(companyId, "isuselittlekap");
	}

	/**
	 * 获取是否手工添加单据支出占用数据
	 * @param companyId
	 * @return
	 */
	public static boolean manuallyaddexpenseoffset(Long companyId) {
		return getBoolParamResult(companyId, "manuallyaddexpenseoffset");
	}
	/**
	 * 获取还款日
	 * @param companyId
	 * @return
	 */
	public static int getExpectedRepaymentDate(long companyId) {
		// Returned as an int; an unset parameter reads as 0.
		return getloancheckparam(companyId, "expectedrepaymentdate");
	}

	/**
	 * 获取还款起算日
	 * @param companyId
	 * @return
	 */
	public static int getRepaymentDateBase(long companyId) {
		return getloancheckparam(companyId, "repaymentdatebase");
	}

	public static ApplierSelectRangeEnum getApplierSlectRangeType(Long companyId) {
		Object value = ErCommonUtils.getEMParameter(companyId, "applierselectrange");
		// An unset parameter falls back to CONSIGNER_PLUS without consulting the enum lookup.
		if (null == value) {
			return ApplierSelectRangeEnum.CONSIGNER_PLUS;
		} else {
			// String.valueOf lets a numeric or a string stored value be matched by the same type
			// code.
			return ApplierSelectRangeEnum.getSelectRangeByType(String.valueOf(value));
		}
	}

	public static int getBilllCloseDelayDays(Long companyId) {
		Object value = ErCommonUtils.getEMParameter(companyId, "closedelayday");
		if (null == value) {
			logger.info("参数平台读取缓存为null,导致关单天数参数取默认值30天");
			// The Integer 30 is routed through the same String.valueOf and parseInt path as a
			// stored value.
			value = 30;
		}

		return Integer.parseInt(String.valueOf(value));
	}

	/**
	 * 获取多人出差住宿标准控制方式,合并最大值或最小值，默认最大
	 * @param companyId
	 * @return
	 */
	public static String getMultiTravelerStdControlType(long companyId){
		String result = "max";
		Object value = ErCommonUtils.getEMParameter(companyId, "trippartneraccstd");
		// Any non-String value, null included, keeps the default "max".
		if(value instanceof String){
			result = (String) value;
		}
		return result;
	}

	/**
	 * 差旅-出差提交时是否开启标准汇总校验
	 * @param companyId
	 * @return
	 */
	public static boolean getTripStdNeedSumCheck(long companyId){
		String result = "yes";
		String res  ="onlytrip";
		Object value = ErCommonUtils.getEMParameter(companyId, "tripstdsummarycheck");
		// True only for "yes" or "onlytrip"; equals(null) is false, so an unset parameter disables
		// the check.
		if(!(result.equals(value) || res.equals(value))){
			return false;
		}
		return true;
	}

	/**
	 * 差旅-标准汇总校验是否仅针对出差
	 * @param companyId
	 * @return
	 */
	public static boolean getTripStdNeedOnlySumCheck(long companyId){
		String res  ="onlytrip";
		Object value = ErCommonUtils.getEMParameter(companyId, "tripstdsummarycheck");
		// Only "onlytrip" gives true, so that value makes both this method and
		// getTripStdNeedSumCheck return true, while "yes" makes only the other one true.
		if(res.equals(value)){
			return true;
		}
		return false;
	}

	/**
	 * 获取差旅标准 控制程度
	 */
	public static ControlMethodEnum getTripStandardControlLevel(long companyId){
		Object value = ErCommonUtils.getEMParameter(companyId, "tripstandcontype");
		return getControlMethodEnumFromValue(value);
	}

	/**
	 * 获取用车标准 控制程度
	 */
	public static ControlMethodEnum getVehicleStdControlLevel(long companyId){
		Object value = ErCommonUtils.getEMParameter(companyId, "vehiclecontype");
		return getControlMethodEnumFromValue(value);
	}

	/**
	 * Compares String.valueOf(controlLevel) with each constant's getValue() in declaration order
	 * and takes the first match. A null level becomes the string "null", and any value with no
	 * match falls back to NO_CONTROL.
	 */
	private static ControlMethodEnum getControlMethodEnumFromValue(Object controlLevel) {
		Optional<ControlMethodEnum> optional = Arrays.stream(ControlMethodEnum.values())
				.filter(controlMethodEnum -> controlMethodEnum.getValue().equals(String.valueOf(controlLevel))).findFirst();
		return optional.orElseGet(()->ControlMethodEnum.NO_CONTROL);
	}

	/**
	 * 获取补贴天数计算方式，未匹配时取NORMAL_CONTROL
	 * @param companyId
	 * @return
	 */
	public static SubsidiesDayParamEnum getSubsidiesDaysCalculationType(long companyId){
		Object value = ErCommonUtils.getEMParameter(companyId, "subsidiesdays");
		Optional<SubsidiesDayParamEnum> optional = Arrays.stream(SubsidiesDayParamEnum.values())
				.filter(subsidiesDayParamEnum -> String.valueOf(subsidiesDayParamEnum.getValue()).equals(String.valueOf(value))).findFirst();
		return optional.orElseGet(()->SubsidiesDayParamEnum.NORMAL_CONTROL);
	}

	/**
	 * 对公报销单是否转应付
	 */
	public static boolean isPublicreimToPayable(Long companyId) {
		// Reads the same ispublicreim_to_payable parameter as isEnablePushFinapbill, so the two
		// always agree.
		return getBoolParamResult(companyId, "ispublicreim_to_payable");
	}
	
	/**
	 * 根据当前用户过滤下拉项目的值
	 * @param companyId
	 * @return
	 */
	public static boolean isQfilterProjectByUser(Long companyId) {
		return getBoolParamResult(companyId, "isqfilterprojectbyuser");
	}
	
	public static boolean isToPurchasebill(Long companyId) {
		return getBoolParamResult(companyId, "istopurchasebill");
	}
	
	/**
	 * 获取是否移除消控校验
	 */
	public static boolean isIscXk(long companyId) {
		return getBoolParamResult(companyId, "isiscxk");
	}
	
	/**
	 * 获取是否校验报销金额大于0
	 */
	public static boolean isReimburseAmountLargerZero(Long companyId) {
		return getBoolParamResult(companyId, "isamountlarger");
	}
	
	/**
	 * 获取是否控制多借款单还款
	 */
	public static boolean isControlMulitLoan(Long companyId) {
		return getBoolParamResult(companyId, "controlloan");
	}
	
	/**
	 * 差旅标准是否开启
	 */
	public static boolean isEnableTripStandard(Long companyId) {
		return getBoolParamResult(companyId, "tripstandard");
	}
	
	/**
	 * 差旅旺季标准是否开启
	 */
	public static boolean isEnableHighSeasonTripStandard(Long companyId) {
		return getBoolParamResult(companyId, "highseasontripstd");
	}
	
	/**
	 * 是否按权限选择其他账户
	 * @param companyId
	 * @return
	 */
	public static boolean isSelectOtherAcctByAuth(Long companyId) {
		return  getBoolParamResult(companyId, "selectotheracctbyauth");
	}
	/**
	 * 费控共享单据 报销人是否可以自己查看，未设置时默认为真
	 *
	 * @return
	 */
	public static boolean isAllShare(Long companyId) {
		Object isCtl = ErCommonUtils.getEMParameter(companyId, "isallshare");
		// Only null or an empty string falls back to true. Any other value follows getBoolResult,
		// so "0", or a non-String such as a Boolean, gives false.
		if (isCtl != null && !StringUtils.isEmpty(String.valueOf(isCtl))) {
			return getBoolResult(isCtl);
		}else{
			return true;
		}
	}
	/**
	 * 是否可修改成本承担公司
	 * @param companyId
	 * @return
	 */
	public static boolean isEnableAlterCostOrgInfo(Long companyId) {
		// The result is inverted: altercostbear set to "1" means the cost-bearing company cannot
		// be altered, so this returns false.
		return !getBoolParamResult(companyId, "altercostbear");
	}

	/**
	 * 是否启用报销分录内金额可编辑
	 * @param companyId
	 * @return
	 */
	public static boolean isEnableItemAmountEdit(Long companyId) {
		// The key is passed with a capital I, exactly as written here.
		return getBoolParamResult(companyId, "Itemamountedit");
	}

	/**
	 * 是否生成项目成本分摊
	 * @param companyId
	 * @return
	 */
	public static boolean isEnableProjectShare(long companyId) {
		return getBoolParamResult(companyId, "iscreateprojectcostshare");
	}

	/**
	 * 是否下推应付单
	 * @param companyId
	 * @return
	 */
	public static boolean isEnablePushFinapbill(long companyId) {
		// The same parameter as isPublicreimToPayable.
		return getBoolParamResult(companyId, "ispublicreim_to_payable");
	}
	/**
	 * 获取布尔类型系统参数结果
	 * @param companyId 企业ID
	 * @param paramName 系统参数名称
	 * @return 真 或 假
	 */
	public static boolean getBoolParamResult(Long companyId, String paramName) {
		// Shared by most flag getters above, so changing its rule changes every one of them.
		Object isCtl = ErCommonUtils.getEMParameter(companyId, paramName);
		return getBoolResult(isCtl);
	}

	/**
	 * 参数值为字符串"1"时为真
	 * @param value 目标
	 * @return 布尔
	 */
	private static boolean getBoolResult(Object value) {
		// Only a String exactly equal to "1" is true; "true", " 1", Integer 1 and null are all
		// false.
		if (value instanceof String) {
			String isCtlStr = (String) value;
			return StringUtils.equals(isCtlStr, "1");
		}
		return false;
	}

	/**
	 * 获取币别来源：company 或 costcompany
	 * @param company
	 * @return
	 */
	public static String getCurrencySource(Object company){
		// The company id is extracted from the given object by ErCommonUtils.getPk; a null id
		// skips the parameter read entirely.
		Long companyId = ErCommonUtils.getPk(company);
		if (companyId == null){
			return "company";
		}
		String currencySource = (String)ErCommonUtils.getEMParameter(companyId,"currencysource");
		// Only "0" maps to "company"; any other value, including an unset parameter, maps to
		// "costcompany".
		if(org.apache.commons.lang.StringUtils.equals("0",currencySource)){
			return "company";
		}else{
			return "costcompany";
		}
	}
	/**
	 * 是否展示增值税普票可抵扣金额，未设置时默认为真
	 * @param companyId
	 * @return
	 */
	public static boolean getDeductibleOfTaxpayer(Long companyId){
		Object deduct = ErCommonUtils.getEMParameter(companyId,"deductibleoftaxpayer");
		// Unlike getBoolResult, a non-String or null value defaults to true, while a String other
		// than "1" gives false.
		if (deduct instanceof String) {
			String isCtlStr = (String) deduct;
			return StringUtils.equals(isCtlStr, "1");
		}
		return true;
	}

	/**
	 * 差旅报销模式
	 * @param companyId
	 * @return
	 */
	public static String getTripReimburseType(Long companyId){
		String type = (String) ErCommonUtils.getEMParameter(companyId, "tripreimbursetype");
		// StringUtils.isBlank treats null, an empty string and whitespace alike, and all of them
		// give "card".
		if (StringUtils.isBlank(type)) {
			return  "card";
		}
		return type;
	}


	/**
	 * 差旅报销行程打开方式（h5 或 小程序）
	 * @param companyId
	 * @return
	 */
	public static String getTripReimburseOpenTypeHowGetValue(Long companyId){
		// Returns the raw value, which can be null; getTripReimburseOpenType applies the default.
		return  (String) ErCommonUtils.getEMParameter(companyId, "opentypehowgetvalue");
	}

	/**
	 * 差旅报销行程打开方式，未设置时默认为"2"
	 * @param CompanyId
	 * @return
	 */
	public static String getTripReimburseOpenType(Long CompanyId){
		String type = getTripReimburseOpenTypeHowGetValue(CompanyId);

		if (StringUtils.isBlank(type)) {
			// Blank or unset falls back to "2".
			type = "2";
		}

		return  type;
	}

	/**
	 * 差旅报销模式
	 * @return 报销模式,  personal：个人卡模式   card：公务卡模式
	 */
	public static String getTripReimburseTypeByCurrentUser(){
		// The user comes from the current request context, so this only works inside a request.
		Long userId = Long.valueOf(RequestContext.getOrCreate().getUserId());
		return getTripReimburseTypeByUser(userId);
	}

	/**
	 * 差旅报销模式
	 * @return 报销模式,  personal：个人卡模式   card：公务卡模式
	 */
	public static String getTripReimburseTypeByUser(Long userId){
		// Resolves user, then main organization from the user map's "org" entry, then the owning
		// company. A missing link at any step logs and returns "card".
		Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
		if(null == userMap){
			logger.info("未获取到"+userId+"的个人信息");
			return "card";
		}
		DynamicObject dept = (DynamicObject)userMap.get("org");
		if(null == dept){
			logger.info("未获取到"+userId+"的主职位信息");
			return "card";
		}
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept));
		if(null == company || company.isEmpty()){
			logger.info("未获取到"+dept+"的组织所属公司信息");
			return "card";
		}
		// The company map's "id" entry is cast to Long before the company parameter is read.
		return getTripReimburseType((Long)company.get("id"));
	}


	/**
	 *差旅-发票默认币种
	 * @return
	 */
	public static Long getInvoiceEntryCurrency(Long companyId) {
		Object invoiceEntryCurrency = ErCommonUtils.getEMParameter(companyId, "invoiceentrycurrency");

		if(null == invoiceEntryCurrency){
			// 1 is the fallback id whenever the parameter is unset, is not a LinkedHashMap, or
			// lacks an "id" entry.
			return (long) 1;
		}else{
			if(invoiceEntryCurrency instanceof LinkedHashMap){
				Object id = ((LinkedHashMap) invoiceEntryCurrency).get("id");
				if(null == id){
					return (long) 1;
				}else{
					// The id is parsed from its string form, so a numeric id and a string id both
					// work.
					return Long.parseLong(id.toString());
				}
			}else{
				return (long) 1;
			}
		}
	}

	/**
	 * 通过系统平台参数获取员工支持配额的单据,通过逗号间隔
	 * @param companyId
	 * @return
	 */
	public static List<String> getEmpCltBillList(Long companyId) {
		String value = (String) ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill");
		if (StringUtils.isNotEmpty(value)) {
			// The string is split on commas with no trimming, so "a, b" gives "a" and " b".
			// Arrays.asList returns a fixed-size list, while the empty case returns a modifiable
			// ArrayList.
			return Arrays.asList(value.split(","));
		}
		return new ArrayList<>();
	}

	/**
	 * 通过系统平台参数获取部门支持配额的单据,通过逗号间隔
	 * @param companyId
	 * @return
	 */
	public static List<String> getDeptCltBillList(Long companyId) {
		String value = (String) ErCommonUtils.getEMParameter(companyId, "deptquotaapplicablebill");
		if (StringUtils.isNotEmpty(value)) {
			return Arrays.asList(value.split(","));
		}
		return new ArrayList<>();
	}

	/**
	 * 通过系统平台参数获取个人配额现控制货币， person：组织本位币  trans：交易货币
	 * @param companyId
	 * @return
	 */
	public static String getPersonCtlCurrency(Long companyId) {
		// A null company falls back to the current request's organization before the read; the
		// result can still be null if the parameter is unset.
		companyId = companyId!=null?companyId:RequestContext.get().getOrgId();
		return (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
	}

	/**
	 * 通过系统平台参数获取部门配额现控制货币， person：组织本位币  trans：交易货币
	 * @param companyId
	 * @return
	 */
	public static String getDeptCtlCurrency(Long companyId) {
		companyId = companyId!=null?companyId:RequestContext.get().getOrgId();
		return (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
	}

	/**
	 * 通过系统平台参数获取指定申请人和报销人的范围，0都不限制，1候选申请人，2申请人部门，3当前组织
	 * @param userId
	 * @return
	 */
	public static boolean getScopeOfMultiReimburserByUser(Long userId){
		// Same user-to-company chain as getTripReimburseTypeByUser, but each missing link returns
		// false.
		Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
		if(null == userMap){
			logger.info("未获取到"+userId+"的个人信息");
			return false;
		}
		DynamicObject dept = (DynamicObject)userMap.get("org");
		if(null == dept){
			logger.info("未获取到"+userId+"的主职位信息");
			return false;
		}
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept));
		if(null == company || company.isEmpty()){
			logger.info("未获取到"+dept+"的组织所属公司信息");
			return false;
		}
		// Ends in the boolean variant, so only scope "1" gives true here.
		return getScopeOfMultiReimburser((Long)company.get("id"));
	}


	/**
	 * 通过系统平台参数获取指定申请人和报销人的范围，0都不限制，1候选申请人，2申请人部门，3当前组织，4出差申请单
	 * @param userId
	 * @return
	 */
	public static int getScopeOfMultiReimburserByUserNew(Long userId){
		// Same chain again, but each missing link returns 0, which means no restriction.
		Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
		if(null == userMap){
			logger.info("未获取到"+userId+"的个人信息");
			return 0;
		}
		DynamicObject dept = (DynamicObject)userMap.get("org");
		if(null == dept){
			logger.info("未获取到"+userId+"的主职位信息");
			return 0;
		}
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept));
		if(null == company || company.isEmpty()){
			logger.info("未获取到"+dept+"的组织所属公司信息");
			return 0;
		}
		return getScopeOfMultiReimburserNew((Long)company.get("id"));
	}

	/**
	 * 通过系统平台参数获取指定申请人和报销人的范围，0都不限制，1候选申请人，2申请人部门，3当前组织
	 * @param companyId
	 * @return
	 */
	public static boolean getScopeOfMultiReimburser(Long companyId) {
		// Only "1" gives true; "0", "2", "3", "4", blank and unknown values all give false.
		String value = (String) ErCommonUtils.getEMParameter(companyId, "scopeofmultireimburser");
		if (StringUtils.isBlank(value)) {
			return false;
		}
		if ("0".equalsIgnoreCase(value)) {
			return false;
		} else if ("1".equalsIgnoreCase(value)) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * 通过系统平台参数获取指定申请人和报销人的范围，0都不限制，1候选申请人，2申请人部门，3当前组织，4出差申请单
	 * @param companyId
	 * @return
	 */
	public static int getScopeOfMultiReimburserNew(Long companyId) {
		// Maps "0" to "4" onto the same ints. Blank or any other value gives 0, e.g. "5" reads as
		// 0.
		String value = (String) ErCommonUtils.getEMParameter(companyId, "scopeofmultireimburser");
		if (StringUtils.isBlank(value)) {
			return 0;
		}
		if ("0".equalsIgnoreCase(value)) {
			return 0;
		} else if ("1".equalsIgnoreCase(value)) {
			return 1;
		}else if ("2".equalsIgnoreCase(value)) {
			return 2;
		}else if ("3".equalsIgnoreCase(value)) {
			return 3;
		}else if ("4".equalsIgnoreCase(value)) {
			return 4;
		}else {
			return 0;
		}
	}

	/**
	 * 获取提交单据时默认收款账号的方式 0：选择离币别的默认账号， 1：获取上一次支付的币别账号,  2：查询关联付款方账户下的唯一币别账号， 3：选择默认收款账号
	 * @param companyId
	 * @return
	 */
	public static String isgetaccountcurrency(Long companyId) {
		companyId = companyId!=null?companyId:RequestContext.get().getOrgId();
		return (String) ErCommonUtils.getEMParameter(companyId, "isgetaccountcurrency");
	}

	/**
	 * <pre >
	 * 判断是否开启出差日期控制, <code>true</code>不允许出差日期在差旅日期范围外，反之<code>false</code>
	 * </pre>
	 *
	 * @param companyId company Identity
	 * @return true or false
	 */
	public static boolean isOpenTripDateControl(Long companyId) {
		companyId = companyId!=null?companyId:RequestContext.get().getOrgId();
		String tripDateControl = (String) ErCommonUtils.getEMParameter(companyId, "tripdatecontrol");
		// "1".equals handles a null value, so an unset parameter means date control is off.
		return  "1".equals(tripDateControl);
	}

	/**
	 * <pre >
	 * 获取对公上单范围
	 * </pre>
	 *
	 * @param companyId company Identity
	 * @return publicupbillrange
	 */
	public static String getPublicupbillrange(Long companyId) {
		return (String) ErCommonUtils.getEMParameter(companyId, "publicupbillrange");
	}


	/**
	 * <pre >
	 * 获取预算显示位置
	 * </pre>
	 *
	 * @param companyId company Identity
	 * @return showbudgetposition
	 */
	public static String getShowBudgetPosition(Long companyId) {
		return (String) ErCommonUtils.getEMParameter(companyId, "showbudgetposition");
	}


	/**
	 * 获取对公向公参数，对公向公，收款单位是否需要根据供应商过滤
	 * @param companyId company Identity
	 * @return publicupfilterbysupplier
	 */
	public static Boolean getIsPublicUpFilterBySupplier(Long companyId) {
		companyId = companyId!=null?companyId:RequestContext.get().getOrgId();
		String value = (String) ErCommonUtils.getEMParameter(companyId, "publicupfilterbysupplier");
		// Only "1" enables supplier filtering; blank or any other value gives false.
		if (StringUtils.isBlank(value)) {
			return false;
		}
		if ("0".equalsIgnoreCase(value)) {
			return false;
		} else if ("1".equalsIgnoreCase(value)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 *借款单生成范围参数
	 * @param companyId
	 * @return
	 */
	public static String getLoanDrawRange(Long companyId) {
		companyId = companyId!=null?companyId:RequestContext.get().getOrgId();
		return (String) ErCommonUtils.getEMParameter(companyId, "loandrawrange");
	}

	/**
	 * 参数单位是否显示费用所在公司
	 * @param companyId
	 * @return
	 */
	public static UnitShowTypeEnum getUnitShowTypes(Long companyId) {
		companyId = companyId!=null?companyId:RequestContext.get().getOrgId();
		String value = (String) ErCommonUtils.getEMParameter(companyId, "unitshowtypes");
		// The raw string, possibly null, is handed to UnitShowTypeEnum.get for mapping.
		return UnitShowTypeEnum.get(value);
	}

	/**
	 * 是否关联合同 显示关联合同信息
	 * @param companyId
	 * @return
	 */
	public static String getRelationContract(Long companyId) {
		companyId = companyId!=null?companyId:RequestContext.get().getOrgId();
		return (String) ErCommonUtils.getEMParameter(companyId, "relationcontract");
	}
	/**
	 * 对公提交是显示当前对公币别按钮
	 * @param companyId
	 * @return
	 */
	public static String getPublicCurrentUnit(Long companyId) {
		companyId = companyId!=null?companyId:RequestContext.get().getOrgId();
		return (String) ErCommonUtils.getEMParameter(companyId, "publiccurrentunit");
	}
	/**
	 * 金额转抵扣增值税金额参数,true：转抵扣增值税	false：不转抵扣增值税(转销项增值税)
	 * @param companyId
	 * @return
	 */
	public static boolean isAmountToDeductibletax(Long companyId) {
		// A null company is replaced by the request's organization before the flag is read.
		companyId = companyId!=null?companyId:RequestContext.get().getOrgId();
		return getBoolParamResult(companyId,"isamounttodeductibletax");
	}
	/**
	 * 还款是否关联收款按钮显示
	 * <p>
	 * true：显示关联收款按钮	false：不显示关联收款按钮
	 * @param companyId
	 * @return
	 */
	public static boolean getRepayRelateReceive(Long companyId) {
		companyId = companyId!=null?companyId:RequestContext.get().getOrgId();
		return getBoolParamResult(companyId,"repayrelatereceive");
	}

	/**
	 *  计算出差天数时，标准汇总约束表中转换规则变化
	 */
	public static boolean isCalDayCountChange(Long companyId) {
		return getBoolParamResult(companyId, "caldaycountchange");
	}

	/**
	 *  参数单据差旅预定，发起预定类型（跳转方式）
	 */
	public static String getTripReserveControlType(Long companyId) {
		// A null company returns "2" directly without reading any parameter; an unset parameter
		// also gives "2".
		if (companyId == null) {
			return "2";
		}
		String controlType = (String)ErCommonUtils.getEMParameter(companyId, "tripreservecontroltype");
		return controlType == null ? "2" : controlType;
	}

	/**
	 * <br/>
	 * reimdateselectrange
	 * 参数值：
	 * 0：同申请单
	 * 1：申请单和允许修改的报销单上保存的年月日期
	 * 2：申请单和允许修改的报销单上的当前日期
	 * @param companyId 系统参数
	 * @return
	 */
	public static String getTripReimDateSelectRange(Long companyId) {
		String range = (String)ErCommonUtils.getEMParameter(companyId, "reimdateselectrange");
		// Only null falls back to "0"; an empty string is returned unchanged.
		return range == null ? "0" : range;
	}

	/**
	 * 返回默认项目负责人参数
	 * @param companyId 组织
	 * @return 默认项目负责人参数 0-默认提交人
	 */
	public static String getDefaultProjectOwer(Long companyId) {
		String range = (String)ErCommonUtils.getEMParameter(companyId, "defaultprojectower");
		// Same rule: null becomes "0", any other stored string is returned as is.
		return range == null ? "0" : range;
	}
	/**
	 *  会议是否转差旅
	 */
	public static boolean getMeettingToTrip(Long companyId) {
		return getBoolParamResult(companyId, "meettingtotrip");
	}
}
