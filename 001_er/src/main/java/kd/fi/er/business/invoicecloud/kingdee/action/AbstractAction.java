/*
 * Base for invoice cloud calls that retry once with a fresh token. execute runs the subclass's
 * doTokenAction with the cached token and returns the raw response when the success code is found.
 * When a parsed response carries the token-failure code, execute repeats the call with
 * refreshToken set to true. buildResult turns a raw response string into the ActionResult that
 * execute inspects, and getToken supplies the per-company token that subclasses put into their
 * URLs.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionCode;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;

/**
 * 重试
 */
public abstract class AbstractAction implements Action {
    private static final Log logger = LogFactory.getLog(AbstractAction.class);

    @Override
    public final String execute() {
        // A null result, which AsyncAction returns after an exception, skips both the success
        // check and the retry and ends with an empty string.
        ActionResult actionResult = doTokenAction(false);

        if(actionResult != null) {
            //如果成功则返回
            if (ActionCode.compareActionCode(ActionCode.INVOICE_SUCCESS, actionResult.getErrorCode(), actionResult.getResponseCode())) {
                return actionResult.getResult();
            }

            //token失效或超时重试
            if (actionResult.isSuccess() && ActionCode.compareActionCode(ActionCode.INVOICE_ERROR_TOKEN_FAIL, actionResult.getErrorCode(), actionResult.getResponseCode())) {
                logger.info("【发票云】token失效或超时，尝试重新获取。" + actionResult.getResult());

                //重试 强制刷新token
                actionResult = doTokenAction(true);
            }
        }

        //打印日志并返回
        logger.info(desc()+actionResult);
        // Every other outcome, including a failed code or a failed retry, still returns the raw
        // response text, so callers must check it themselves.
        if(actionResult==null){
            return "";
        }
        return actionResult.getResult();
    }

    protected abstract ActionResult doTokenAction(boolean refreshToken);


    public final ActionResult buildResult(String result) {
        ActionResult actionResult = new ActionResult();

        boolean isSuccess = true;
        String errorCode = "";
        String errorMsg = "";
        int responseCode = 0;
        try {
            JSONObject jsonObj = JSONObject.parseObject(result, JSONObject.class);
            Integer respCode = jsonObj.getInteger("responseCode");
            // A missing responseCode becomes 0 instead of failing the parse.
            responseCode = respCode == null ? 0 : respCode;
            errorCode = jsonObj.getString("errcode");
        } catch(Exception e) {
            isSuccess = false;
            errorMsg = "【发票云】响应信息解析错误:" + e.getMessage() + "。";
            logger.error("【发票云】响应信息解析错误:" + e, e);
        }
        actionResult.setResult(result);
        actionResult.setSuccess(isSuccess);
        actionResult.setResponseCode(responseCode);
        actionResult.setErrorCode(errorCode);
        actionResult.setErrorStr(errorMsg);
        return actionResult;
    }

    /**
     * 获取缓存的token
     */
    public final String getToken(long companyId, boolean refreshToken) {
        return APIHelper.getCacheToken(companyId, refreshToken);
    }
}
