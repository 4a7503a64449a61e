/*
 * Builds a signed sign-on URL for the supplier's H5 page and opens it in the current form view.
 * login assembles six parameters in a fixed alphabetical order, signs that exact string with the
 * app's RSA private key and appends the URL-encoded signature. process then reads the view from
 * param and opens the URL that login returned.
 */
package kd.fi.er.business.trip.supplier.meituan.invoke;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.interfaces.RSAPrivateKey;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.supplier.meituan.enums.MeiTuanProductTypeEnum;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.supplier.meituan.utils.RsaUtil;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 美团登录
 */
public class MeiTuanLoginInvoke extends AbstractLoginInvoke {

	private static Log logger = LogFactory.getLog(MeiTuanLoginInvoke.class);

	@Override
	public String login(){
		String loginURL = "";
		//1.请求参数1 productType
		String productType = MeiTuanProductTypeEnum.SQT_HOME.getName();
		//2.请求参数2 随机数nounce
		String nounce = getNounce();
		//3.请求参数3 appKey
		String appKey = MeiTuanTripUtil.getMeiTuanAppId();
		//4.请求参数4 requestTime： 当前时间
		Long requestTime = getRequestTime();
		//5.请求参数5 企业ID
		String entId = MeiTuanTripUtil.getMeiTuanOrationid();
		//6.请求参数6 企业员工号
		String staffNo = param.get("employeeNumber") != null ? (String) param.get("employeeNumber") : "";
		String signature = "";
		// This one string is both signed and sent as the query, so the signature covers exactly
		// what the URL carries. If loading the key or signing throws, signature stays empty and
		// the URL is still built with it.
		String params = "appKey="+appKey+"&entId="+entId+"&nounce="+nounce+"&productType="+productType+"&requestTime="+requestTime+"&staffNo="+staffNo;
		RSAPrivateKey rsaPrivateKey = null;
		try {
			rsaPrivateKey = RsaUtil.loadPrivateKey(MeiTuanTripUtil.getAppPrivateKey(true));
			signature = RsaUtil.sign(params.getBytes(), rsaPrivateKey);
		} catch (Exception e) {
			logger.error("生成签名错误:"+e.getMessage());
		}
		try {
			loginURL = MeiTuanTripUtil.getMeiTuanH5Url()+"?"+params+"&signature="+URLEncoder.encode(signature, "utf-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("编码错误:"+e.getMessage());
		}
		logger.info("美团登录URL:" + loginURL);
		return loginURL;
	}

	/**
	 * 获取请求时间
	 */
	private Long getRequestTime() {
		// The yyyyMMddHHmmss pattern turns the local time into a 14-digit number, which fits in a
		// Long.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return Long.valueOf(simpleDateFormat.format(
				new Date(System.currentTimeMillis())));
	}

	private static String getNounce() {
		// 36 random characters drawn from letters and digits.
		return RandomStringUtils.random(36, true, true);
	}

	@Override
	protected void process(String loginString) {
		IFormView formView = (IFormView) param.get("view");
		// 打开登录地址
		formView.openUrl(loginString);
	}
}
