// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

/** What a form is opened with: its form id, custom parameters, status, style and close callback. */
public class FormShowParameter {
    private String formId;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private boolean hasRight;
    private boolean showTitle = true;
    private boolean sendToClient;
    private FormConfig formConfig;

    /** A parameter from a map: "formId" and "customParams" (or the other entries as custom parameters). */
    @SuppressWarnings("unchecked")
    /** A parameter of the kind the form is: mobile when a mobile view is handling the event (no form metadata here). */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        kd.bos.mvc.form.FormView current = kd.bos.mvc.form.FormView.current();
        FormShowParameter p = current != null && current.isMobile() ? new MobileFormShowParameter() : new FormShowParameter();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if ("formId".equals(e.getKey())) {
                p.setFormId((String) e.getValue());
            } else if ("customParams".equals(e.getKey()) && e.getValue() instanceof Map) {
                p.setCustomParams((Map<String, Object>) e.getValue());
            } else {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    /** A view of this form with no client, for a web API call. */
    public IFormView createViewForWebApi() {
        return kd.bos.mvc.form.FormView.open(this);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public int getStatusValue() {
        return status == null ? 0 : status.ordinal();
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, ?> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isSendToClient() {
        return sendToClient;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    public FormConfig getFormConfig() {
        if (formConfig == null && formId != null) {
            formConfig = FormMetadataCache.getFormConfig(formId);
        }
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{formId=" + formId + ", status=" + status + shownDetails() + ", customParams=" + customParams
            + (caption == null ? "" : ", caption=" + caption) + "}";
    }

    /** What a kind of parameter adds to the printed form. */
    protected String shownDetails() {
        return "";
    }
}
