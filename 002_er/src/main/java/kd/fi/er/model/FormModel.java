/*
 * Holds the settings for opening a page and turns them into a platform show parameter through
 * getFormShowParameter. The constructors fix the form id, caption, kind, close-callback flag and
 * custom parameters. Setters add the optional show type, target, size and title flag, and these
 * must be set before getFormShowParameter is called. Optional fields left null keep the platform's
 * defaults, except the show type, which falls back to a new main tab.
 */
package kd.fi.er.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;

/**
 * A page to open: its form id, caption, kind and how it is shown. The kind (formType) is "0" for a
 * list, "2" for a bill, "3" for a mobile bill, "6" for a mobile bill page of a bill's entries, "5"
 * for a mobile form, anything else ("1", "14") for a web form.
 */
public class FormModel implements Serializable {

    private static final long serialVersionUID = -3306178290357262511L;

    public static final String TYPE_LIST = "0";
    public static final String TYPE_BILL = "2";
    public static final String TYPE_MOBILE_BILL = "3";
    public static final String TYPE_MOBILE_FORM = "5";
    public static final String TYPE_MOBILE_ENTRY_FORM = "6";

    private String formId;

    private String formName;

    private String formType;

    /**
     * 关闭后是否回调打开它的插件
     */
    private Boolean callBack = Boolean.FALSE;

    private Map<String, Object> customParam;

    private ShowType showType;

    private String targetKey;

    private Integer width;

    private Integer height;

    private boolean showTitle = true;

    public FormModel(String formId, String formName, String formType) {
        // The shortest constructor means no close callback and an empty custom parameter map.
        this(formId, formName, formType, false);
    }

    public FormModel(String formId, String formName, String formType, boolean callBack) {
        // The map starts empty but is not null, so callers can put parameters into
        // getCustomParam() at once.
        this(formId, formName, formType, callBack, new HashMap<>(4));
    }

    public FormModel(String formId, String formName, String formType, boolean callBack,
                     Map<String, Object> customParam) {
        this.formId = formId;
        this.formName = formName;
        this.formType = formType;
        this.callBack = callBack;
        this.customParam = customParam;
    }

    /**
     * Builds the show parameter of the page's kind, with its caption, custom parameters, show type,
     * target and size; the close callback is left to the caller.
     */
    public FormShowParameter getFormShowParameter() {
        FormShowParameter parameter;
        // A null kind is mapped to "" because a switch on a null String throws
        // NullPointerException; "" then reaches the default web form branch.
        String type = formType == null ? "" : formType;
        switch (type) {
            case TYPE_LIST:
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId(formId);
                // A list opens the generic bos_list page, which shows the bills of formId; the
                // other kinds open formId directly.
                listShowParameter.setFormId("bos_list");
                parameter = listShowParameter;
                break;
            case TYPE_BILL:
                parameter = new BillShowParameter();
                parameter.setFormId(formId);
                break;
            case TYPE_MOBILE_BILL:
            // The mobile entry kind has no parameter class of its own and is shown like a mobile
            // bill.
            case TYPE_MOBILE_ENTRY_FORM:
                parameter = new MobileBillShowParameter();
                parameter.setFormId(formId);
                break;
            case TYPE_MOBILE_FORM:
                parameter = new MobileFormShowParameter();
                parameter.setFormId(formId);
                break;
            // Covers "1", "14", null and any value not listed above.
            default:
                parameter = new FormShowParameter();
                parameter.setFormId(formId);
                break;
        }
        // A null or empty name leaves the caption the platform would use.
        if (formName != null && !formName.isEmpty()) {
            parameter.setCaption(formName);
        }
        // A null map set through setCustomParam is skipped rather than passed on.
        if (customParam != null) {
            parameter.setCustomParams(customParam);
        }
        parameter.setShowTitle(showTitle);
        // With no show type set, the page opens in a new tab of the main page.
        parameter.getOpenStyle().setShowType(showType == null ? ShowType.MainNewTabPage : showType);
        if (targetKey != null) {
            parameter.getOpenStyle().setTargetKey(targetKey);
        }
        // The style is set only when a size was given. For example, width 800 with no height gives
        // width "800px" and leaves the height to the platform.
        if (width != null || height != null) {
            StyleCss styleCss = new StyleCss();
            if (width != null) {
                styleCss.setWidth(width + "px");
            }
            if (height != null) {
                styleCss.setHeight(height + "px");
            }
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormType() {
        return formType;
    }

    public Boolean getCallBack() {
        return callBack;
    }

    public void setCallBack(Boolean callBack) {
        this.callBack = callBack;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    /**
     * The int is boxed into the Integer field, so a size stays null until its setter is called.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }
}
