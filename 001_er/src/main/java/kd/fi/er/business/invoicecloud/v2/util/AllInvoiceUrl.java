/*
 * Builds invoice cloud service URLs from paths kept in ErStdConfig under the invoicecloud.* keys.
 * Most accessors read one path and hand it to buildUrl, which goes through getBaseBuilder. That
 * builder takes the scheme from the httpOfPC setting, the host from the API domain, then adds the
 * path, an optional access_token and always a fresh reqid. buildUrl then renders the URL and logs
 * it with the token masked. userKeyAction and getEditInvoiceUrlPc join strings directly instead,
 * so their URLs carry no reqid. The only shared state is the logger and one SecureRandom used for
 * request ids.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Random;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.http.client.utils.URIBuilder;

public class AllInvoiceUrl {
	private static Log logger = LogFactory.getLog(AllInvoiceUrl.class);
	
	/**
	 * Config keys looked up through ErStdConfig.get; each holds a path that the matching accessor
	 * turns into a full URL.
	 */
	private static final String KEY_QUERY_INVOICE = "invoicecloud.queryInvoice";
	private static final String KEY_DEL_ACTION = "invoicecloud.delAction";
	private static final String KEY_SELECT_INVOICE_ACTION = "invoicecloud.selectInvoiceAction";
	private static final String KEY_TOKEN_ACTION = "invoicecloud.tokenAction";
	private static final String KEY_UPDATE_INVOICE_STATUS = "invoicecloud.updateInvoiceStatus";
	private static final String KEY_USERKEY_ACTION = "invoicecloud.userKeyAction";
	private static final String KEY_VALIDATE = "invoicecloud.validate";
	private static final String KEY_GET_COMMON_USERKEY = "invoicecloud.getCommonUserKey";
	private static final String KEY_GET_EDIT_INVOICE_URL_PC = "invoicecloud.pc_editinvoice";
	private static final String KEY_EVENT_CODE_URL = "invoicecloud.eventCodeUrl";
	private static final String KEY_HTTP_OF_PC = "invoicecloud.httpOfPC";
	private static final String KEY_UP_LOAD = "invoicecloud.uploadImage";
    private static final String KEY_SAVE_VOUCHER = "invoicecloud.saveVoucher";
    private static final String KEY_DELETE_VOUCHER = "invoicecloud.deleteVoucher";
	private static final String KEY_QUERY_INVOICE_BY_USER = "invoicecloud.queryInvoiceByuser";
    private static final String KEY_DELETE_ATTACH_PAGE_PC = "invoicecloud.deleteattachpagepc";
    private static final String KEY_DELETE_ATTACH_PAGE_MOB = "invoicecloud.deleteattachpagemob";
    private static final String KEY_QUERY_ATTACH = "invoicecloud.queryattach";

    /**
     * Shared by every call of getRequestId to pick its three-digit suffix.
     */
    private static final Random random = new SecureRandom();



	public static String queryInvoice(String token) {
		String path = ErStdConfig.get(KEY_QUERY_INVOICE);
		return buildUrl(path, token);
	}
	/**
	 * Returns the configured path itself, with no scheme, host, token or reqid added.
	 */
	public static String getQueryInvoiceRelativeUrl() {
		return ErStdConfig.get(KEY_QUERY_INVOICE);
	}
	
	public static String delAction(String token) {
		String path = ErStdConfig.get(KEY_DEL_ACTION);
		return buildUrl(path, token);
	}

	public static String selectInvoiceAction(String token) {
		String path = ErStdConfig.get(KEY_SELECT_INVOICE_ACTION);
		return buildUrl(path, token);
	}
	public static String selectInvoiceActionByUser(String token){
	    String path = ErStdConfig.get(KEY_QUERY_INVOICE_BY_USER);
	    return  buildUrl(path, token);
    }
	public static String updateInvoiceStatus(String token) {
		String path = ErStdConfig.get(KEY_UPDATE_INVOICE_STATUS);
		return buildUrl(path, token);
	}

	public static String userKeyAction(String token) {
		String path = ErStdConfig.get(KEY_USERKEY_ACTION);
		return finalUrl(path) + concatToken(token);
	}

	public static String validate(String token) {
		String path = ErStdConfig.get(KEY_VALIDATE);
		return buildUrl(path, token );
	}

	/**
	 * 获取公司的userkey
	 * 
	 * @return String Url
	 */
	public static String getCommonUserKey() {
		String path = ErStdConfig.get(KEY_GET_COMMON_USERKEY);
        // With an empty token, getBaseBuilder adds only the reqid parameter to the query.
        return buildUrl(path);
	}

	/**
	 * 获取上传图片接口
	 * 
	 * @return String Url
	 */
	public static String upload() {
		String path = ErStdConfig.get(KEY_UP_LOAD);
        return buildUrl(path);
	}

	/**
	 * 获取PC发票云编辑页的URL
	 * 
	 * @return String Url
	 */
	public static String getEditInvoiceUrlPc() {
		String domainUrl = ErStdConfig.getInvoiceCloudApiDomain();
		// The scheme comes from getInvoiceIframeUrlProtocal, not the httpOfPC setting, and the
		// three parts are joined with no slash handling and no query parameters.
		return ErStdConfig.getInvoiceIframeUrlProtocal() + domainUrl + ErStdConfig.get(KEY_GET_EDIT_INVOICE_URL_PC);
	}

	/**
	 * 发票云接口 获取token
	 * 
	 * @return String Url
	 */
	public static String tokenAction() {
		String path = ErStdConfig.get(KEY_TOKEN_ACTION);
		return buildUrl(path);
	}

	/**
	 * 发票云的事件码服务
	 * 
	 * @return String Url
	 */
	public static String eventCodeUrl() {
		String path = ErStdConfig.get(KEY_EVENT_CODE_URL);
        return buildUrl(path);
	}

	/**
	 * 发票云iframe提供的PC浏览器使用的协议
	 */
	public static String httpOrHttps() {
		String httpOfPC = ErStdConfig.get(KEY_HTTP_OF_PC);
		if (!StringUtils.isBlank(httpOfPC) && StringUtils.equals("http://", httpOfPC))
			return httpOfPC;
		else
			return "https://";
	}

	public static String finalUrl(String path) {
		String ip = ErStdConfig.getInvoiceCloudApiDomain();
		StringBuilder finalUrl = new StringBuilder();
		finalUrl.append(httpOrHttps());

		// The loop strips every trailing slash from the domain, e.g. "host///" becomes "host".
		while (ip.endsWith("/")) {
			ip = ip.substring(0, ip.length() - 1);
		}
		finalUrl.append(ip);
		// A path not starting with "/" gets "/" prepended, so "m4/x" and "/m4/x" are both
		// joined as "host/m4/x".
		if (!path.startsWith("/"))
			finalUrl.append("/");
		finalUrl.append(path);
        // Logged before callers such as userKeyAction append the token, so this log line carries
        // no access_token.
        logger.info("发票云url：" + finalUrl);
		return finalUrl.toString();
	}

	/**
	 * "?access_token=" +token
	 */
	public static String concatToken(String token) {
		return "?access_token=" + token;
	}

    public static String getSaveVoucherUrl(String token) {
        String path = ErStdConfig.get(KEY_SAVE_VOUCHER);
        // commons-lang3 defaultIfBlank swaps in the built-in path when the configured value is
        // null, empty or whitespace.
        path = org.apache.commons.lang3.StringUtils.defaultIfBlank(path, "/m4/bill/expense/additionalInformation/collect");
        return buildUrl(path, token);
    }
    public static String getDeleteVoucherUrl(String token) {
        String path = ErStdConfig.get(KEY_DELETE_VOUCHER);
        path = org.apache.commons.lang3.StringUtils.defaultIfBlank(path, "/m4/bill/expense/voucher/del");
        return buildUrl(path, token);
    }

    /**
     * 获取pc端删除附件夹页面的信息
     * @return
     */
    public static String getDeleteAttachPCPageUrl(){
        String path = ErStdConfig.get(KEY_DELETE_ATTACH_PAGE_PC);
        path = StringUtils.defaultIfBlank(path, "/m4/fpzs/web/bill-attaches/v3");
        return buildUrl(path);
    }
    public static String getQueryAttachUrl() {
        String path = ErStdConfig.get(KEY_QUERY_ATTACH);
        path = StringUtils.defaultIfBlank(path, "/m4/fpzs/bill-attaches");
        return buildUrl(path);
    }

    /**
     * 获取mob校验报销附件的页面信息
     * @return
     */
    public static String getDeleteAttachMOBPageUrl(){
        String path = ErStdConfig.get(KEY_DELETE_ATTACH_PAGE_MOB);
        path = StringUtils.defaultIfBlank(path, "/m4-web/fpzs/bill-attachments");
        // The builder starts with the API domain and no token; the host is then replaced by the
        // mobile H5 domain, while scheme, path and reqid stay as built.
        URIBuilder builder =  getBaseBuilder(path,"");
        builder.setHost(ErStdConfig.getInvoiceMobH5Domain());
        return buildUrl(builder,path,"");
    }
    /**
     * 将URL协议，host，path，param拼起来.
     * 如发票云候的URL拼接为  https://invoice.example/m4/fpzs/web/bill-attaches/v3?access_token=
     * 可传入access_token，也可不传入
     * **/
   public static  URIBuilder getBaseBuilder(String path,String token){
        URIBuilder uriBuilder = new URIBuilder();
        String httpOfPC = ErStdConfig.get(KEY_HTTP_OF_PC);
        // Same scheme rule as httpOrHttps, but URIBuilder takes the bare scheme name without
        // "://".
        if (!StringUtils.isBlank(httpOfPC) && StringUtils.equals("http://", httpOfPC))
            uriBuilder.setScheme("http");
        else
            uriBuilder.setScheme("https");
        uriBuilder.setHost( ErStdConfig.getInvoiceCloudApiDomain());
        uriBuilder.setPath(path);
        // A blank token adds no access_token parameter, which is how the tokenless accessors share
        // this builder.
        if (!StringUtils.isBlank(token)) {
            uriBuilder.addParameter("access_token", token);
        }
        // Added on every build, so two calls with the same path still give different URLs.
        uriBuilder.addParameter("reqid", getRequestId());
        return  uriBuilder;
    }
   /**
    *  buildUrl
    * @param path
    * @return
    */
    public static String buildUrl(String path){
        // An empty token means only reqid ends up in the query.
        return buildUrl(path,"");
    }
    public static String buildUrl(String path, String token) {
        URIBuilder builder = getBaseBuilder(path,token);
        return buildUrl(builder, path,token);
    }
    public static String buildUrl(URIBuilder builder, String path, String token) {
        String url = "";
        try {
            // On URISyntaxException the error is logged and the empty string is returned, so
            // callers get "" rather than an exception.
            url = builder.build().toString();
        } catch (URISyntaxException e) {
            logger.error(e);
        }
        // 日志中不输出access_token
        String logUrl = StringUtils.isBlank(token) ? url : url.replace(token, "***");
        logger.info(String.format("发票云请求 url：%s",logUrl));
        return url;
    }
    public static String getRequestId() {
        // nextInt(900) yields 0..899, so rand is always three digits, 100..999; e.g. millis 1234
        // with nextInt 42 gives "1234142".
        int rand = random.nextInt(900) + 100;
        return String.format("%d%d", System.currentTimeMillis(), rand);
    }

}
