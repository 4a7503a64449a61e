/*
 * Builds the parameters the mobile client needs to open invoice-cloud H5 pages or a WeChat mini
 * program to import, view, list or delete invoice attachments. Most methods look up an
 * InvoiceCloudCfgBO by org or company id when one is given and otherwise by tax registration
 * number. Requests are signed with an MD5 of client id, client secret and the current millisecond
 * timestamp. The import and mini-program flows put a content map into IframeParam and point its
 * URL at a checkback page keyed by the form's page id. The H5 show flows return only a URL.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ImportInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.request.bean.CommonUserKeyRequestParam;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state besides the static logger; every call reads configuration and the
 * current RequestContext afresh, so the public methods can be called in any order.
 */
public class InvoiceServiceForMobImpl implements InvoiceServiceForMob {

	private static final Log log = LogFactory.getLog(InvoiceServiceForMobImpl.class);

	@Override
	public IframeParam getImportInvoiceIframParam(H5ImportInvoiceIframReqParam request, IFormView formView) throws InvoiceCloudException {
		// Decides whether a mini-program path is added below, and is also passed to the client as
		// invokeMiniProgram.
		Boolean isInvokeMiniProgram = ErStdConfig.isInvokeMiniProgramInImportInvoice();
		String timestamp = String.valueOf(System.currentTimeMillis());
		Map<String, Object> m = new HashMap<>();
		m.put("invoketype", "invokeMiniProgram");
		m.put("invokeMiniProgram", isInvokeMiniProgram);
		m.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
		m.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
		m.put("openType", "selectInvoice");
		m.put("isProd", ErStdConfig.isProduct());
		// The millisecond string is followed directly by the random double's text, so two calls in
		// the same millisecond still get different socket names with high likelihood.
		String socketName = timestamp + new SecureRandom().nextDouble();
		m.put("name", socketName);
		m.put("pageId", formView.getPageId());


		if (isInvokeMiniProgram) {
			log.info("导入发票公司: " + request.getCompanyId() + "  税号:" + request.getTaxRegNum());


			String path = ErStdConfig.get("invoicecloud.miniProg.path_of_select");
			// The user key is derived from the company id when present, else from the tax number.
			// It then replaces the ${userKey} placeholder in the configured select path.
			String userKey = request.getCompanyId() != null ?
					APIHelper.getUserKey(request.getCompanyId(), RequestContext.get().getUserId(), request.getBillId())
					: APIHelper.getUserKey(request.getTaxRegNum(), RequestContext.get().getUserId(), request.getBillId());
			path = path.replace("${userKey}", userKey);
			m.put("path", path);
		}
		// Config lookup falls back to the tax registration number when no company id is given.
		InvoiceCloudCfgBO config = request.getCompanyId() != null ?
				KingdeeInvoiceCloudConfig.getConfig(request.getCompanyId())
				: KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
		Map<String, Object> h5Param = addParamForImportInvoiceInMobH5(request.getBillId(), config);

		// Keys from h5Param overwrite the same keys already in m; for example openType goes from
		// "selectInvoice" to "importInvoice" here.
		m.putAll(h5Param);
		log.info("前端导入发票, 传递的参数为:" + m);

		IframeParam iframeParam = new IframeParam();
		iframeParam.setContent(m);

		// A configured checkback URL wins; if blank, the client context path plus
		// invoicecloud/checkback.html is used. pageId is appended so the page can reach back to
		// this form view.
		String url = ErStdConfig.get("invoicecloud.checkback.html.url");
		if (StringUtils.isBlank(url)) {
			url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";
		}
		iframeParam.setUrl(url + "?pageId=" + formView.getPageId());
		return iframeParam;
	}

	@Override
	public IframeParam getH5ShowInvoiceIframParam(H5ShowInvoiceIframReqParam request, IFormView formView) throws InvoiceCloudException {
		// The event code is built from the org id when present, else the tax number, with the
		// given serial numbers and an empty second list.
		String eventCode = request.getOrgId() != null ?
				APIHelper.getEventCode(request.getOrgId(), request.getSerialNos(), Collections.emptyList()) :
				APIHelper.getEventCode(request.getTaxRegNum(), request.getSerialNos(), Collections.emptyList());
		String url = ErStdConfig.getShowInvoiceListInMobH5Url() + "?event_code={event_code}";
		// The event code is substituted as is, without URL encoding.
		url = url.replace("{event_code}", eventCode);
		IframeParam iframeParam = new IframeParam();
		iframeParam.setUrl(url);
		return iframeParam;
	}

	@Override
	public IframeParam getH5ShowAllInvoiceIframParam(H5ShowAllInvoiceIframParam request, IFormView formView) throws InvoiceCloudException {
		String url = ErStdConfig.getShowAllInvoiceListInMobH4Url();
		String bxd = request.getBillId();
		InvoiceCloudCfgBO config = request.getOrgId() != null ?
				KingdeeInvoiceCloudConfig.getConfig(request.getOrgId())
				: KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());

		String clientId = config.getClientId();
		String clientSecret = config.getClientSecret();
		String timestamp = String.valueOf(System.currentTimeMillis());
		// Client id, secret and timestamp are concatenated without separators before hashing. The
		// same timestamp is sent alongside so the receiver can recompute the sign.
		String sign = MD5.md5crypt(clientId + clientSecret + timestamp);
		Map<String, String> paraMap = Maps.newHashMap();
		paraMap.put("timestamp", timestamp);
		paraMap.put("client_id", clientId);
		paraMap.put("sign", sign);
		paraMap.put("bxd_key", bxd);
		paraMap.put("ticketParam", config.genTicketParam());

		// Parameters come from a HashMap, so their order in the query is unspecified. Values are
		// joined without URL encoding.
		String urlParam = paraMap.entrySet().stream()
				.map(entry -> entry.getKey() + "=" + entry.getValue())
				.collect(Collectors.joining("&"));
		url = url + "?" + urlParam;

		IframeParam iframeParam = new IframeParam();
		iframeParam.setUrl(url);
		return iframeParam;
	}

	@Override
	public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqParam request, IFormView formView) throws InvoiceCloudException {
		Map<String, Object> m = new HashMap<>();
		m.put("invoketype", "invokeMiniProgram");
		m.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
		m.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
		m.put("openType", "viewInvoice");
		String path = ErStdConfig.get("invoicecloud.miniProg.path_of_view");
		InvoiceCloudCfgBO config = request.getOrgId() != null ?
				KingdeeInvoiceCloudConfig.getConfig(request.getOrgId())
				: KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
		String client_id = config.getClientId();
		String ticketParam = config.genTicketParam();


		// The configured view path is joined to the extra parameters with '&', not '?'. Serial
		// numbers are comma-joined; for example ["a","b"] gives serialno=a,b.
		path = String.format("%s&serialno=%s&client_id=%s&ticketParam=%s", path, StringUtils.join(request.getSerialNos(), ","), client_id, ticketParam);
		m.put("path", path);
		m.put("pageId", formView.getPageId());
		IframeParam iframeParam = new IframeParam();
		iframeParam.setContent(m);

		String url = ErStdConfig.get("invoicecloud.checkback.html.url");
		if (StringUtils.isBlank(url)) {
			url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";
		}
		iframeParam.setUrl(url + "?pageId=" + formView.getPageId());
		return iframeParam;
	}


	/**
	 * 为导入发票H5页面的参数添加必须参数
	 */
	private Map<String, Object> addParamForImportInvoiceInMobH5(String billId, InvoiceCloudCfgBO config) throws InvoiceCloudException {
		// Builds the map that import flows merge into the client content: environment, tax number,
		// user id as edi, signature fields and the H5 import URL.
		Map<String, Object> m = Maps.newHashMap();
		m.put("env", ErStdConfig.isProduct() ? "prod" : "test");
		m.put("tin", config.getTaxRegnum());

		String uid = RequestContext.get().getUserId();
		m.put("edi", uid);

		String clientId = config.getClientId();
		String clientSecret = config.getClientSecret();
		String timeStamp = String.valueOf(System.currentTimeMillis());
		String sign = MD5.md5crypt(clientId + clientSecret + timeStamp);

		m.put("client_id", clientId);
		m.put("sign", sign);
		m.put("timestamp", timeStamp);

		// 32 hex characters (a UUID without dashes), sent to the client as linkKey and to the
		// user-key request as random, tying the two together.
		String linkKey = UUID.randomUUID().toString().replace("-", "");
		m.put("linkKey", linkKey);
		m.put("app", ErStdConfig.getApp());
		m.put("openType", "importInvoice");

		// The user-key request reuses the same timestamp and sign that are sent to the client.
		CommonUserKeyRequestParam userKeyRequestParam = new CommonUserKeyRequestParam();

		userKeyRequestParam.setTimestamp(timeStamp);
		userKeyRequestParam.setClient_id(clientId);
		userKeyRequestParam.setTin(config.getTaxRegnum());
		userKeyRequestParam.setGhf_mc(config.getFirmname());
		userKeyRequestParam.setEid(uid);
		userKeyRequestParam.setSign(sign);
		userKeyRequestParam.setBillNumber(billId);
		userKeyRequestParam.setBxd_key(billId);
		userKeyRequestParam.setRandom(linkKey);
		userKeyRequestParam.setTicketParam(config.genTicketParam());
		// The bill type is the first 8 characters of billId, so a billId shorter than 8 throws
		// StringIndexOutOfBoundsException.
		userKeyRequestParam.setBillType(billId.substring(0, 8));

		// The key returned here is passed to the H5 import page as userKey.
		String commonUserKey = APIHelper.getCommonUserKey(userKeyRequestParam);


		Map<String, String> urlParamMap = Maps.newHashMapWithExpectedSize(3);
		String app = ErStdConfig.getApp().trim();
		urlParamMap.put("userKey", commonUserKey);
		urlParamMap.put("app", app);
		// model is "yes" only when the trimmed app setting equals "dingding"; any other value
		// gives "no".
		urlParamMap.put("model", StringUtils.equals(app, "dingding") ? "yes" : "no");
		urlParamMap.put("dockingMode", ErStdConfig.getDockingMode());
		urlParamMap.put("wechatCard", ErStdConfig.includeWechatCardInInvoicePackage());

		// Entries are joined as key=value with '&' in HashMap order, without URL encoding.
		String urlParam = urlParamMap
				.entrySet()
				.stream()
				.map(entry -> entry.getKey() + "=" + entry.getValue())
				.collect(Collectors.joining("&"));

		m.put("importInvoiceUrlInMobH5", ErStdConfig.getImportInvoiceUrlInMobH5() + "?" + urlParam);
		return m;

	}

	/**
	 * 针对从我的发票夹点击导入发票，移动端的加密方式
	 */
	private Map<String, Object> addParamForImportInvoiceFromInvoicePackageInMob(InvoiceCloudCfgBO config, List<ImportInvoiceFromInvoicePackageParam.NameAndKey> billNameAndKeys) throws InvoiceCloudException {

		// Same signing and user-key steps as addParamForImportInvoiceInMobH5, but there is no real
		// bill, and the H5 URL comes from the invoice-package setting.
		Map<String, Object> m = Maps.newHashMap();
		m.put("env", ErStdConfig.isProduct() ? "prod" : "test");
		m.put("tin", config.getTaxRegnum());

		String uid = RequestContext.get().getUserId();
		m.put("edi", uid);

		String clientId = config.getClientId();
		String clientSecret = config.getClientSecret();
		String timeStamp = String.valueOf(System.currentTimeMillis());
		String sign = MD5.md5crypt(clientId + clientSecret + timeStamp);

		m.put("client_id", clientId);
		m.put("sign", sign);
		m.put("timestamp", timeStamp);

		String linkKey = UUID.randomUUID().toString().replace("-", "");
		m.put("linkKey", linkKey);
		m.put("app", ErStdConfig.getApp());
		m.put("openType", "importInvoice");

		CommonUserKeyRequestParam userKeyRequestParam = new CommonUserKeyRequestParam();

		userKeyRequestParam.setTimestamp(timeStamp);
		userKeyRequestParam.setClient_id(clientId);
		userKeyRequestParam.setTin(config.getTaxRegnum());
		userKeyRequestParam.setGhf_mc(config.getFirmname());
		userKeyRequestParam.setEid(uid);
		userKeyRequestParam.setSign(sign);

		// With no real bill, a bill number of "QR-" plus a UUID and a bxd key of a fixed prefix
		// plus the timestamp are generated, with bill type "quickReim".
		String billno = "QR-" + UUID.randomUUID();
		String billId = "QucikReimId-" + timeStamp;
		userKeyRequestParam.setBillNumber(billno);
		userKeyRequestParam.setBxd_key(billId);
		userKeyRequestParam.setRandom(linkKey);
		userKeyRequestParam.setTicketParam(config.genTicketParam());
		userKeyRequestParam.setBillType("quickReim");

		String commonUserKey = APIHelper.getCommonUserKey(userKeyRequestParam);


		Map<String, String> urlParamMap = Maps.newHashMapWithExpectedSize(3);
		String app = ErStdConfig.getApp().trim();
		urlParamMap.put("userKey", commonUserKey);
		urlParamMap.put("app", app);
		urlParamMap.put("wechatCard", ErStdConfig.includeWechatCardInInvoicePackage());
		// 针对从我的发票夹点击导入发票, 把每个单据的id和名称传过去
		if (billNameAndKeys != null && !billNameAndKeys.isEmpty()) {
			try {
				String billListParam = billNameAndKeys.stream()
						.map(nameAndKey -> nameAndKey.getKey() + "=" + nameAndKey.getName())
						.collect(Collectors.joining(";"));
				urlParamMap.put("billList", URLEncoder.encode(billListParam,"utf-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 support is required of every Java platform, so this checked exception is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}


		String urlParam = urlParamMap
				.entrySet()
				.stream()
				.map(entry -> entry.getKey() + "=" + entry.getValue())
				.collect(Collectors.joining("&"));

		m.put("importInvoiceUrlInMobH5", ErStdConfig.getImportInvoiceFromInvoicePackage() + "?" + urlParam);
		return m;

	}


	@Override
	public IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageParam request, IFormView formView) throws InvoiceCloudException {
		// The content setup matches getImportInvoiceFromInvoicePackageIframeParam's counterpart in
		// getImportInvoiceIframParam. The difference is that no mini-program path is added here,
		// even when the flag is true.
		Boolean isInvokeMiniProgram = ErStdConfig.isInvokeMiniProgramInImportInvoice();
		String timestamp = String.valueOf(System.currentTimeMillis());
		Map<String, Object> m = new HashMap<>();
		m.put("invoketype", "invokeMiniProgram");
		m.put("invokeMiniProgram", isInvokeMiniProgram);
		m.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
		m.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
		m.put("openType", "selectInvoice");
		m.put("isProd", ErStdConfig.isProduct());
		String socketName = timestamp + new SecureRandom().nextDouble();
		m.put("name", socketName);
		m.put("pageId", formView.getPageId());

		Long orgInvoiceId = request.getOrgInvoiceId();
		// Config is looked up only by the org invoice id; there is no tax-number fallback in this
		// flow.
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgInvoiceId);

		Map<String, Object> h5Param = addParamForImportInvoiceFromInvoicePackageInMob(config, request.getNameKeys()
		);

		m.putAll(h5Param);
		log.info("【发票夹】前端打开票夹, 传递的参数为:" + m);
		IframeParam iframeParam = new IframeParam();
		iframeParam.setContent(m);

		String url = ErStdConfig.get("invoicecloud.checkback.html.url");
		if (StringUtils.isBlank(url)) {
			url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";
		}
		iframeParam.setUrl(url + "?pageId=" + formView.getPageId());
		return iframeParam;
	}

	@Override
	public IframeParam getShowDeleteAttachIframeParam(H5ImportInvoiceIframReqParam request, IFormView formView) throws InvoiceCloudException {

		String bxd = request.getBillId();


		String url = AllInvoiceUrl.getDeleteAttachMOBPageUrl();

		// Runs the full import flow, including the remote user-key call. Only its content map and
		// H5 URL are reused.
		IframeParam iframeParam = getImportInvoiceIframParam(request, formView);
		Map<String, Object> content = iframeParam.getContent();
		String tmpUrl = (String) content.get("importInvoiceUrlInMobH5");
		URI uri = null;
		try {
			uri = new URI(tmpUrl);
		} catch (URISyntaxException e) {
			log.error(e);
		}
		// getRawQuery keeps the existing percent-encoding. If parsing failed, the literal "empty"
		// is used as the query.
		String queryString = uri != null ? uri.getRawQuery() : "empty";

		// The delete-attachment page URL is joined with '&', so it must already carry its own '?'.
		// The import URL's query is appended, followed by client_id and bxd_key.
		url = url + "&" + queryString + "&client_id=" + content.get("client_id") + "&bxd_key=" + bxd;
		content.put("importInvoiceUrlInMobH5", url);
		// Turning off the mini program and clearing path makes the client open the rewritten H5
		// URL instead.
		content.put("invokeMiniProgram",false);
		content.put("path","");

		return iframeParam;
	}
}
