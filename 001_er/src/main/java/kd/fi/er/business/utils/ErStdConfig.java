/*
 * Reads string settings by key from the er_stdconfig table and turns them into typed values for
 * expense and invoice code. Every lookup goes through get, which caches per thread, and then _get,
 * which checks a shared cache region before querying the table. A missing key or a blank value is
 * recorded in both caches, so later reads skip the query, and get only ever returns null or a
 * non-blank string. Each typed accessor picks one key and applies its own default when get returns
 * null; several choose between production and test keys through isProduct. set writes back only
 * when isUnitTest holds.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @title: 标准配置
 */
public class ErStdConfig {


    /**
     * Used both as the entity name queried for settings and as the region name in the shared
     * cache.
     */
    private static final String REGION = "er_stdconfig";


    /**
     * Sentinel put in the thread cache to record that a key has no value, so a cached miss can be
     * told apart from a key never looked up; get compares it by identity.
     */
    private static final Object NULL_OBJECT = new Object();
    private static final Log log = LogFactory.getLog(ErStdConfig.class);


    /**
     * 查询付款单与收款单对应关系标识
     */
    public final static String REPAYMENTBILL_RELATE_CASRECBILL = "repaymentbill_relate_casrecbill";

    /**
     * @param key
     * @return null if cannot find the key from table
     * @title: [标准]获取标准配置
     */
    public static String get(String  key) {
        // Namespaces the thread-cache key by method and setting, e.g. key intranet becomes
        // kd.fi.er.business.utils.ErStdConfig.get(intranet).
        String threadCacheKey = String.format("kd.fi.er.business.utils.ErStdConfig.get(%s)", key);
        String value = null;
        // Existence is tested instead of checking get for null, because a known-missing key is
        // stored as NULL_OBJECT rather than null.
        if(ThreadCache.exists(threadCacheKey)) {
            Object rawValue = ThreadCache.get(threadCacheKey);
            if(rawValue == NULL_OBJECT)
                value = null;
            else
                value =(String)rawValue;
        } else {
            // On a thread-cache miss the value comes from _get, and both hits and misses are
            // stored, so the log line below runs only when the thread cache did not yet hold the
            // key.
            value = _get(key);
            if(value == null)
                ThreadCache.put(threadCacheKey, NULL_OBJECT);
            else
                ThreadCache.put(threadCacheKey, value);
            log.info("ErStdConfig--key:"+key+",value:"+(value==null?"":value));
        }
        return value;
    }

    /**
     * Resolves a key through the shared cache region, falling back to a query of the value column;
     * the cached text NULL, in any case, marks a key already known to be absent or blank.
     */
    private static String _get(String key) {
        String value = ErCacheUtils.get(REGION, key, String.class);
        if(StringUtils.equalsIgnoreCase(value, "NULL"))
            return null;
        // A blank cached value is not used and falls through to the table query.
        if(StringUtils.isNotBlank(value))
            return value;

        DynamicObject queryOne = QueryServiceHelper.queryOne(REGION, "value", new QFilter[]{
                new QFilter("key", "=", key)
        });
        if(queryOne == null) {
            //flag key not exist in table
            ErCacheUtils.put(REGION, key, "NULL");
            return null;
        }
        value = queryOne.getString("value");

        // A whitespace-only value is treated like an absent row and cached as NULL too.
        if(value == null || value.trim().equals("")) {
            //flag key does not contain value
            ErCacheUtils.put(REGION, key, "NULL");
            return null;
        }

        // Values are cached and returned untrimmed; accessors that need trimming do it themselves.
        ErCacheUtils.put(REGION, key, value);
        return value;
    }


    /**
     * Changes only a row that already has this key, and only when isUnitTest holds; otherwise
     * nothing is written.
     */
    public static void set(String key, String value) {
        if(!isUnitTest())
            return;
        DynamicObject[] configs = BusinessDataServiceHelper.load(REGION, "value", new QFilter("key", "=", key ).toArray());
        if(configs.length > 0) {
            configs[0].set("value", value);
            SaveServiceHelper.save(configs);
            // Refreshes the shared cache so later _get calls see the new value without a query.
            ErCacheUtils.put(REGION, key, value);
        }
    }


    /**
     * Boolean.parseBoolean ignores case, so True or TRUE give true; null and any other text give
     * false.
     */
    public static boolean getBoolean(String key) {
        String value = get(key);
        if(value == null)return false;
        return Boolean.parseBoolean(value);
    }

    /**
     * 是否开发环境
     *
     * @return
     */
    public static boolean isDev() {
        return getBoolean("intranet");
    }


    /**
     * 是否导出日志
     * @return
     */
    public static boolean isExportLog() {
        return getBoolean("isexportlog");
    }

    /**
     * @param
     * @return boolean
     * @title: [标准][单测]是否单测模式.
     */
    public static boolean isUnitTest() {
        // Test mode needs both a unit-test call stack and disableUnitTest not being true, so that
        // setting can switch test mode off.
        return _isUnitTest() && ! getBoolean("disableUnitTest");
    }

    private static boolean _isUnitTest() {
        // The last stack element is the outermost frame of the current thread, such as the entry
        // method that started it.
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        String rootTrace = stackTraces[stackTraces.length - 1].toString();
        // Test mode is recognised only when that outermost frame's text starts with
        // kd.bos.unittest.
        return rootTrace.indexOf("kd.bos.unittest") == 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * 开发测试为否
     * @return
     */
    public static boolean isProduct() {
        // Production is the default: a missing invoicecloud.not_prod gives true, and only a value
        // parsing as true selects the test keys.
        String notProduct = get("invoicecloud.not_prod");
        if (StringUtils.isBlank(notProduct)) {
            return true;
        }
        return !Boolean.parseBoolean(notProduct);
    }

    public static String gridParam() {
        String defaultGridParam = "1100";
        // A missing setting falls back to 1100; a present value is returned trimmed.
        String result = get("invoicecloud.gridParam");
        if (result != null) {
            return result.trim();
        }
        return defaultGridParam;
    }

    public static boolean isMergedWhenSpecialInvoice() {
        // Missing means merge; otherwise only text parsing as true, in any case, enables it. The
        // next two methods follow the same rule.
        String isMerged = get("invoicecloud.specialinvoicemerge");
        if (StringUtils.isBlank(isMerged)) {
            return true;
        }
        return Boolean.parseBoolean(isMerged);
    }

    public static boolean isMergeNegtiveInvoiceItem() {
        String isMergeNegtiveItem = get("invoicecloud.mergenegtiveinvoiceitem");
        if (StringUtils.isBlank(isMergeNegtiveItem)) {
            return true;
        }
        return Boolean.parseBoolean(isMergeNegtiveItem);
    }

    public static boolean isMergedWhenAirplaneInvoice() {
        String isMerged = get("invoicecloud.airplaneinvoicemerge");
        if (StringUtils.isBlank(isMerged)) {
            return true;
        }
        return Boolean.parseBoolean(isMerged);
    }

    public static boolean isCompanyMultiReimburser() {
        return isValueTrue("scope_of_multi_reimburser", false);
    }

    /**
     * Reads a 0/1 flag: 0 gives false and 1 gives true, while a missing value or other text, such
     * as true, gives defaultValue.
     */
    public static boolean isValueTrue(String key, boolean defaultValue ) {
        String value = get(key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        if ("0".equalsIgnoreCase(value)) {
            return false;
        }
        if ("1".equalsIgnoreCase(value)) {
            return true;
        }
        return defaultValue;
    }


    public static int getIntValue(String key, int defaultValue) {
        String intValue = get(key);
        // A missing value gives defaultValue; any other value must be a plain integer, since
        // Integer.parseInt throws NumberFormatException otherwise, including on surrounding
        // spaces.
        if (StringUtils.isBlank(intValue)) {
            return defaultValue;
        }
        return Integer.parseInt(intValue);
    }

    public static boolean isImageNotify() {
        String imageNotify = get("invoicecloud.imageNotify");
        // Case-sensitive: only the exact text true enables it, unlike the parseBoolean-based
        // flags.
        if (StringUtils.equals("true", imageNotify)) {
            return true;
        }
        return false;
    }

    public static String isHttpOfPC() {
        String httpOfPC = get("invoicecloud.httpOfPC");
        if (!StringUtils.isBlank(httpOfPC) &&
                StringUtils.equals(httpOfPC, "http://")) {
            return httpOfPC;
        }
        return "https://";
    }

    public static String queryInvoic(){
        return get("invoicecloud.queryInvoice");
    }

    public static boolean isShowInvoiceInH5() {
        String isShowInvoiceInH5Str = get("invoicecloud.isShowInvoiceInH5");
        if (StringUtils.isBlank(isShowInvoiceInH5Str)) {
            return false;
        }
        return Boolean.parseBoolean(isShowInvoiceInH5Str);
    }

    public static String getInvoiceCloudApiDomain() {
        // The production or test key is chosen by isProduct, so with no not_prod setting the
        // production domain is read.
        if (isProduct()) {
            return get("invoicecloud.domain_prod");
        } else {
            return get("invoicecloud.domain_test");
        }
    }

    public static String getEventCodeUrl() {
        return AllInvoiceUrl.eventCodeUrl();
    }

    public static String getInvoiceMobH5Domain() {
        if (isProduct()) {
            return get("invoicecloud.prod.mobh5.domain");
        } else {
            return get("invoicecloud.test.mobh5.domain");
        }
    }

    public static String getShowInvoiceListInMobH5Url() {
        String domain = getInvoiceMobH5Domain();
        String relativeUrl = get("invoicecloud.mobh5.invoicelisturl");
        // Parts are joined with no separator, so the protocol must end with :// and the relative
        // URL must start with its own slash; a missing domain or path is joined as the text null.
        return getInvoiceIframeUrlProtocal() + domain + relativeUrl;
    }

    public static String getShowAllInvoiceListInMobH4Url() {
        String domain = getInvoiceMobH5Domain();
        String relativeUrl = get("invoicecloud.mobh5.allinvoicelisturl");
        return getInvoiceIframeUrlProtocal() + domain + relativeUrl;
    }

    public static String getBudgetPropExt() {
        String budgetPropExt = get("budget_prop_ext");
        if (StringUtils.isBlank(budgetPropExt)) {
            return "";
        } else {
            return budgetPropExt;
        }
    }

    /**
     * Same production-or-test key choice as getInvoiceCloudApiDomain; getInvoiceUnbind below does
     * likewise.
     */
    public static String getInvoiceUnbindAuthCode() {
        if (isProduct()) {
            return get("invoicecloud_auth_code");
        } else {
            return get("invoicecloud_auth_code_test");
        }
    }

    public static String getInvoiceUnbind() {
        if (isProduct()) {
            return get("invoicecloud_unbind_src");
        } else {
            return get("invoicecloud_unbind_src_test");
        }
    }

    /**
     * 是否抵扣
     *
     * @return
     */
    public static boolean getInvoiceCloudDeductible() {
        String invoiceCloudDeductible = get("invoicecloud.Deductible");
        if (StringUtils.equals(invoiceCloudDeductible, "true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取默认的其他费用
     */
    public static Long getInvoiceCloudOtherCharges(ItemEnum itemEnum) {
        String invoiceCloudDeductible = get("invoicecloud.othercharges");
        // The setting holds an item number; unless missing or the exact text false, the enabled
        // record with that number in the entity named by itemEnum is looked up.
        if (StringUtils.isNotBlank(invoiceCloudDeductible) && !StringUtils.equals(invoiceCloudDeductible, "false")) {
            QFilter qf1 = new QFilter(itemEnum.getNumberName(), "=", invoiceCloudDeductible);
            QFilter qf2 = new QFilter("enable", "=", "1");
            DynamicObjectCollection dc = QueryServiceHelper.query(itemEnum.getEntityName(), "id", new QFilter[]{qf1,qf2});
            // If several enabled records share the number, the first row of the result is used; no
            // match returns null.
            if (dc.size() > 0) {
                DynamicObject dobj = dc.get(0);
                return dobj.getLong("id");
            }
        }
        return null;
    }

    /**
     * Immutable width and height pair for the invoice import page.
     */
    public static class PageSize {
        private final int width;
        private final int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public PageSize(final int width, final int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static String getApp() {
        // A missing setting falls back to a fixed default app name.
        return StringUtils.defaultIfBlank(get("invoicecloud.app"), "yunzhijia");
    }

    public static String getImportInvoiceUrlInMobH5() {
        String domain = getInvoiceMobH5Domain();
        return getInvoiceIframeUrlProtocal() + domain + get("invoicecloud.mobh5.importinvoice");
    }

    public static String getImportInvoiceFromInvoicePackage() {
        String domain = getInvoiceMobH5Domain();
        return getInvoiceIframeUrlProtocal() + domain + get("invoicecloud.mobh5.invoicePackage");
    }

    public static boolean getIncludeSubCompanyForReimburseAmount() {
        String includeSubCompany = get("er_reimburseamount.includeSubCompany");
        if (StringUtils.isBlank(includeSubCompany)) {
            return false;
        }
        return Boolean.parseBoolean(includeSubCompany);
    }

    /**
     * @title: 获取发票校验接口地址
     * @param
     * @return java.lang.String
     */
    @Deprecated
    public static String getInvoiceValidateUrl() {
        String domain = getInvoiceCloudApiDomain();
        // The protocol is fixed to https here, while the mobile URLs take theirs from
        // getInvoiceIframeUrlProtocal.
        return "https://" + domain + get("invoicecloud.validate.url");
    }

    /**
     * Used when invoicecloud.importinvoice.pagesize is not set: 900 wide and 640 high.
     */
    public static final PageSize DEFAULT_IMPORT_INVOICE_PAGESIZE = new PageSize(900, 640);

    public static PageSize getImportInvoicePageSize() {
        String pageSize = get("invoicecloud.importinvoice.pagesize");
        if (StringUtils.isBlank(pageSize)) {
            return ErStdConfig.DEFAULT_IMPORT_INVOICE_PAGESIZE;
        }
        if (StringUtils.isBlank(pageSize)) {
            return new PageSize(0, 0);
        }
        // Expects width,height, e.g. 800, 600 gives width 800 and height 600 after trimming each
        // part; fewer than two parts throws ArrayIndexOutOfBoundsException and non-numbers throw
        // NumberFormatException.
        String[] pageSizeParam = pageSize.split(",");
        return new PageSize(Integer.parseInt(pageSizeParam[0].trim()), Integer.parseInt(pageSizeParam[1].trim()));
    }

    public static boolean getInvoiceMustWithExpense(){
        // Defaults to true; only the exact text false turns the requirement off.
        String value = get("invoiceinfo.without.expenseitem.must");
        if(StringUtils.equals(value, "false")){
            return false;
        }
        return true;
    }

    public static String getInvoiceRelationItemFactor(){
        return get("invoice.relation.item.factor");
    }


    public static ProxyAddr getHttpProxy() {
        String httpProxy = get("httpProxy");
        // Missing means no proxy, so callers get null.
        if(httpProxy == null || httpProxy.trim().equals("")) {
            return null;
        }

        String[] values = httpProxy.trim().split(":");
        // Expects hostname:port, e.g. proxy.local:8080 gives hostname proxy.local and port 8080; a
        // bare host or more than one colon is rejected with a RuntimeException.
        if(values.length != 2) {
            throw new RuntimeException(ResManager.loadKDString("er_stdconfig后台表中, httpProxy参数格式不对, 应当为: hostname:port", "ErStdConfig_0", "fi-er-business", new Object[0]));
        }

        return new ProxyAddr(values[0], Integer.parseInt(values[1]));
    }

    /**
     * Plain holder for the host and port parsed by getHttpProxy.
     */
    public static class ProxyAddr {
        public final String hostname;
        public final int port;
        public ProxyAddr(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
        }
    }

    public static boolean isMustSameInvoiceTypeInRelatingInvoice() {
        String isMustSameTypeStr = get("invoicecloud.isMustSameInvoiceTypeInRelatingInvoice");
        if (StringUtils.isBlank(isMustSameTypeStr)) {
           return false;
        }
        return Boolean.parseBoolean(isMustSameTypeStr);
    }

    public static List<String> getBillLockAppId( ) {

        // A missing setting yields an empty mutable list, never null.
        List<String> appIds = new ArrayList<>(2);

        String billlockappid = get("billlockappid");
        if (StringUtils.isNotBlank(billlockappid)) {
            // Splits on an ASCII or full-width comma and trims each id; trailing separators are
            // dropped by split, but an empty entry between two separators stays as an empty
            // string.
            String[] appIdStrs = billlockappid.split(",|，");
            for (String appIdStr : appIdStrs) {
                appIds.add(appIdStr.trim());
            }
            return appIds;
        }

        return appIds;
    }

    public static boolean isEnableGridStyleInTripReimMob() {
        // Read from a per-user system parameter, not the er_stdconfig table; grid style is on only
        // when it equals grid.
        return StringUtils.equals(SystemParamterUtil.getTripReimburseTypeByCurrentUser(), "grid");
    }

    /**
     * 商旅补贴控制：差标为零不管控
     * @return
     */
    public static boolean quotaZeroIsCtrl(){
        String style = ErStdConfig.get("reimctl.quotaIsZero.noCtrl");
        // True only when the setting is exactly false; a missing or other value gives false.
        return StringUtils.equals(style, "false");
    }

    /**
     * 撤回报销单，是否将发票状态改为未使用状态
     * @return
     */
    public static boolean isSetInvoiceStatusUnusedWhenUnsubmit() {
        // Defaults to true when missing; otherwise parsed with parseBoolean.
        String isSetStr = get("invoicecloud.isSetInvoiceStatusUnusedWhenUnsubmit");
        if(StringUtils.isNotBlank(isSetStr)){
            return Boolean.parseBoolean(isSetStr);
        } else {
            return true;
        }
    }
    /**
     * 税额差异清除范围
     *
     * @return
     */
    public static BigDecimal taxDifferenceClear() {
        String isTaxDifferenceValidate = get("invoice.tax.difference.clear");
        // No default: a missing setting passes null to the BigDecimal constructor, which throws
        // NullPointerException, and the value must be a decimal such as 0.06.
        return new BigDecimal(isTaxDifferenceValidate);
    }

	/**
     * 是否勾稽税额差异
     *
     * @return
     */
    public static boolean isTaxDifferenceValidate() {
        String isTaxDifferenceValidate = get("invoice.tax.difference");
        if (StringUtils.equals("true", isTaxDifferenceValidate)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 税分摊方式
     *
     * @return
     */
    public static String taxShareType(){
        // Missing gives 1; any present value is returned as is.
        String taxShareType=get("invoicecloud.tax.distribution");
        if(StringUtils.isBlank(taxShareType)){
            return "1";
        }else {
            return  taxShareType;
        }
    }


    public static boolean standardQuotaQuery(){
        String standardQuotaQuery=get("Standardquotaquery");
        // True unless the setting is exactly false.
        if(StringUtils.equals("false",standardQuotaQuery)){
            return  false;
        }else {
            return  true;
        }
    }




    /**
     * 使用原先自带的单独让启动电票浏览器/小程序插件
     * 暂时是 :true , false
     */
    public static String getDockingMode() {
        String dockingMode =   get("invoicecloud.mobh5.dockingMode");
        // A present value is returned trimmed; missing gives the text false.
        // includeWechatCardInInvoicePackage follows the same rule.
        if (dockingMode != null && !StringUtils.isBlank(dockingMode)) {
            return dockingMode.trim();
        }
        return "false";
    }

    /**
     * 发票包手填是否开启微信卡包
     */
    public static String includeWechatCardInInvoicePackage() {
        String includeWechatCard = get("invoicecloud.mobh5.wechatCard");
        if (includeWechatCard != null && StringUtils.isNotBlank(includeWechatCard)) {
            return includeWechatCard.trim();
        }
        return "false";
    }

    public static String getRecordPoolDrawFilter() {
        String value = get("record.pool.draw.filter");
        // Only 1 and 2 pass through; anything else, including missing, maps to 0.
        if (StringUtils.equals(value, "1") || StringUtils.equals(value, "2")) {
            return value;
        }
        return "0";
    }


    public static String getInvoiceIframeUrlProtocal() {
        String protocol = get("invoicecloud.httpOfIframUrl");
        protocol = StringUtils.defaultIfBlank(protocol, "https://");
        protocol = protocol.trim();
        return protocol;
    }

    /**
     * @return
     * @description: 控制调用小程序栈，true为唤起
     */
    public static Boolean isInvokeMiniProgramInImportInvoice() {
        String invokeMiniStr = get("invokeMiniProgram");
        // Defaults to true; a present value is trimmed and gives true only if it parses as true,
        // ignoring case.
        if (invokeMiniStr != null && !StringUtils.isBlank(invokeMiniStr)) {
            return Boolean.valueOf(invokeMiniStr.trim());
        }
        return true;
    }

    public static String getExtTripReimFormId(String formId) {
        // The formId itself is the setting key: a configured replacement form id is returned,
        // otherwise the given formId unchanged.
        String extFormId = get(formId);
        if (StringUtils.isBlank(extFormId)) {
            return formId;
        }
        return extFormId;
    }

    public static String getDeductibleOfTaxPayerType() {
        String deductibleOfTaxPayerType = get("deductible.of.tax.payer.type");
        // Missing gives all; any present value is returned as is.
        if (StringUtils.isBlank(deductibleOfTaxPayerType)) {
            return "all";
        }
        return deductibleOfTaxPayerType;
    }

    public static BigDecimal getAccentryDiffRange() {
        String getAccentryDiffRange = get("accentryDiffRange");
        // Like taxDifferenceClear, a missing setting makes the BigDecimal constructor throw.
        return new BigDecimal(getAccentryDiffRange);
    }


    /**
     * 查询回写范围为是否抵扣回写金额时，具体回写抵扣金额还是抵扣差额金额
     */
    public static Integer getPostBackTeype() {
        String postBackTeype = get("invoice.postback.offsetamount");
        // Only 1 and 3 are parsed; every other value, including missing, gives 2.
        if (StringUtils.equals(postBackTeype, "3") || StringUtils.equals(postBackTeype, "1")) {
            return Integer.parseInt(postBackTeype);
        }
        return 2;
    }

    /**
     * 审批单税费试算公式取值范围获取
     */
    public static String getApproveTaxFormulaType() {
        return get("approvetax.formula");
    }


    /**
     * 发票金额为0，是否生成费用明细行
     * @return
     */
    public static String getInvoiceZeroAmountCreateItem() {
        String invoiceZeroAmountCreateItem = get("invoice.zeroamount.createitem");
        // Only 1 is kept; anything else, or none, gives 0.
        if (StringUtils.equals(invoiceZeroAmountCreateItem, "1")) {
            return invoiceZeroAmountCreateItem;
        }
        return "0";
    }

    /**
     * 是否显示发票导入模拟数据按钮
     * */
    public static boolean getShowImportInvoiceDataSimulatorPC() {
        String invoiceShowSimulator = get("invoice.show.simulator.pc");
        // Exact, case-sensitive true only; the mobile variant below uses the same rule with its
        // own key.
        if (StringUtils.equals("true", invoiceShowSimulator)) {
            return true;
        }
        return false;
    }

    /**
     * 是否显示发票导入模拟数据按钮--对应移动端H5环境
     * * */
    public static boolean getShowImportInvoiceDataSimulatorMOB() {
        String invoiceShowSimulator = get("invoice.show.simulator.mob");
        if (StringUtils.equals("true", invoiceShowSimulator)) {
            return true;
        }
        return false;
    }

    /**
     * 报销金额是否覆盖
     * @return
     */
    public static boolean getIsCoverAuditForReimburseAmount(){
        String iscover = get("er_reimburseamount.iscover");
        // Missing gives false; otherwise parsed with parseBoolean.
        if (StringUtils.isBlank(iscover)) {
            return false;
        }
        return Boolean.parseBoolean(iscover) ;

    }

    /**
     * 分录预制复制新增控制分摊行构造次数，默认为1
     */
    public static int getNumCopyAccountEntry(){
        String copyNum = get("iscopyaccountentry");
        // Missing gives 1; otherwise the value must be an integer, or Integer.parseInt throws.
        if(StringUtils.isBlank(copyNum)) {
            return 1;
        }
        return Integer.parseInt(copyNum);
    }


    public static final boolean getInvoicesCredits(){
        String invoicesCredits= get("Invoices.credits");
        // Defaults to true when missing.
        if (StringUtils.isBlank(invoicesCredits))
            return true;

        return Boolean.parseBoolean(invoicesCredits);
    }
    /**
     * 费用发生日期基准值
     * @return
     */
    public static final Integer getExpenseDateValue(){
        String expenseDate = get("ExpenseDateValue");
        // Missing falls back to StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE; otherwise the value
        // must be an integer.
        if (StringUtils.isBlank(expenseDate))
            return StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE;
        return Integer.parseInt(expenseDate);
    }

    /**
     * 申请单关联开关
     * @return
     */
    public static String getApplyprojectbillRelated(){
        String value = get("ApplyprojectbillRelated");
        // Any present value is returned trimmed; missing gives 1.
        if(value != null) {
            return value.trim();
        }
        return "1";
    }

    public static String getQuotaDateField() {
        String quotaDateField = "expenseentryentity.happendate";
        // Quota dates come from the expense entry happen date unless the setting is exactly 2,
        // which switches to the bill's bizdate field.
        if("2".equals(get("quotaDateField"))){
            quotaDateField = "bizdate";
        }
        return quotaDateField;
    }

    /**
     * 框架合同是否下推到发布阶段
     * @return
     */
    public static boolean getFrameworkcontractpushtopub(){
        String value = get("frameworkcontractpushtopub");
        // Exact, case-sensitive true only; the two methods below use the same rule with their own
        // keys.
        if (StringUtils.equals(value, "true")) {
            return true;
        }
        return false;
    }

    /**
     * 是否需要校验合同截止时间
     * @return
     */
    public static boolean getContractDeadlineControl(){
        String value = get("contractdeadlinecontrol");
        if (StringUtils.equals(value, "true")) {
            return true;
        }
        return false;
    }

    public static boolean getPurcontractIscErcontract(){
        String value = get("isreserveiscclounm_contract");
        if (StringUtils.equals(value, "true")) {
            return true;
        }
        return false;
    }
}
