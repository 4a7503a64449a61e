package kd.fi.er.business.servicehelper;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.UrlModel;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能助手结果处理
 */
public class ApiResultProcessor {

    private ApiResultProcessor() {
    }

    /**
     * 解析url: a link answer whose address is relative to this server ("/mobile.html#/form/...")
     * gets the client's full context path in front, so the assistant can open it.
     */
    public static void processUrl(AICommandEvent e) {
        ApiResult result = e.getResult();
        // Answers that are not a link are left unchanged.
        if (result == null || !(result.getData() instanceof ResponseModel)) {
            return;
        }
        Object content = ((ResponseModel) result.getData()).getContent();
        if (!(content instanceof UrlModel)) {
            return;
        }
        UrlModel urlModel = (UrlModel) content;
        String url = urlModel.getUrl();
        // A null or absolute address is left as it is; only a path starting with "/" is prefixed.
        if (url == null || !url.startsWith("/")) {
            return;
        }
        // The trailing slash is dropped so that joining with the path's leading slash gives one
        // slash: "ctx/" and "/x" become "ctx/x".
        String contextPath = StringUtils.removeEnd(RequestContext.get().getClientFullContextPath(), "/");
        urlModel.setUrl(contextPath + url);
    }
}
