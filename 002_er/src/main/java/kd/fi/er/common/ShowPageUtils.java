/*
 * Opens pages from a form plug-in. The map-based methods all end in show(), which builds a
 * FormModel of a given form type. show() applies showType, applies the list filter and use org
 * when the model yields a ListShowParameter, and adds a close callback when needCallBack is TRUE.
 * The FormModel overloads use the model's own show parameter instead. setFormStatusToCustomParam
 * and setMobilePageFormStatus work as a pair: the opener stores its status in the custom
 * parameters it passes, and the opened mobile page reads it back to stay in view status when the
 * opener was.
 */
package kd.fi.er.common;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.fi.er.model.FormModel;

/**
 * 打开页面
 * <p>
 * A map of page parameters may hold: formId, formName, formType (see FormModel), showType,
 * needCallBack (closing the page calls back the plug-in, with the form id as action id),
 * customParam, listFilterParameter and useorg (lists), templateId (mobile lists).
 */
public class ShowPageUtils {

    /**
     * 打开页面时记录的来源页面状态
     */
    private static final String PARENT_STATUS = "parentformstatus";

    public static void showPage(FormModel formModel, AbstractFormPlugin formPlugin) {
        // Only Boolean.TRUE builds a callback, and null or false means none; the form id becomes
        // the action id the plug-in receives on close.
        CloseCallBack callBack = Boolean.TRUE.equals(formModel.getCallBack())
                ? new CloseCallBack(formPlugin, formModel.getFormId()) : null;
        showPage(formModel, formPlugin, callBack);
    }

    public static void showPage(FormModel formModel, AbstractFormPlugin formPlugin, CloseCallBack callBack) {
        FormShowParameter parameter = formModel.getFormShowParameter();
        // With no callback, the parameter keeps its own close callback setting.
        if (callBack != null) {
            parameter.setCloseCallBack(callBack);
        }
        formPlugin.getView().showForm(parameter);
    }

    public static void showPage(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        // formType must be a String in the map, or the cast throws ClassCastException.
        show(paramMap, (String) paramMap.get("formType"), formPlugin);
    }

    public static void showWebForm(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        // This method and the two below fix the form type and ignore any formType entry in the
        // map.
        show(paramMap, "1", formPlugin);
    }

    public static void showWebList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        show(paramMap, FormModel.TYPE_LIST, formPlugin);
    }

    public static void showMobileForm(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        show(paramMap, FormModel.TYPE_MOBILE_FORM, formPlugin);
    }

    /**
     * 打开移动端单据列表：formId为单据，templateId为列表模板
     */
    public static void showMobileBillList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        MobileListShowParameter parameter = new MobileListShowParameter();
        parameter.setBillFormId((String) paramMap.get("formId"));
        parameter.setFormId((String) paramMap.get("templateId"));
        ShowType showType = (ShowType) paramMap.get("showType");
        // Floating is used unless the map gives a showType.
        parameter.getOpenStyle().setShowType(showType == null ? ShowType.Floating : showType);
        formPlugin.getView().showForm(parameter);
    }

    /**
     * 联查单据：以查看状态打开
     */
    public static void openLinkedForm(Object pkValue, String formId, IFormView view) {
        // Opens the bill in a new main tab with hasRight false.
        openLinkedForm(pkValue, formId, view, ShowType.MainNewTabPage, false);
    }

    public static void openLinkedForm(Object pkValue, String formId, IFormView view, ShowType showType,
                                      boolean hasRight) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkValue);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setHasRight(hasRight);
        view.showForm(parameter);
    }

    /**
     * 把当前页面的状态带给要打开的页面
     */
    public static void setFormStatusToCustomParam(Map<String, Object> customParam, IFormView view) {
        OperationStatus status = view.getFormShowParameter().getStatus();
        // A view without a status adds nothing, so the opened page keeps its own status.
        if (status != null) {
            customParam.put(PARENT_STATUS, status.name());
        }
    }

    /**
     * 移动端分录页面：来源页面为查看状态时，本页面也只能查看
     */
    public static void setMobilePageFormStatus(IFormView view) {
        Object parentStatus = view.getFormShowParameter().getCustomParam(PARENT_STATUS);
        // Only the exact name "VIEW" forces view status; a missing or other value changes nothing.
        if (OperationStatus.VIEW.name().equals(parentStatus)) {
            view.setStatus(OperationStatus.VIEW);
        }
    }

    private static void show(Map<String, Object> paramMap, String formType, AbstractFormPlugin formPlugin) {
        String formId = (String) paramMap.get("formId");
        @SuppressWarnings("unchecked")
        Map<String, Object> customParam = (Map<String, Object>) paramMap.get("customParam");
        // A map without customParam uses the three-argument constructor; with one, the
        // five-argument constructor gets false and the params.
        FormModel formModel = customParam == null
                ? new FormModel(formId, (String) paramMap.get("formName"), formType)
                : new FormModel(formId, (String) paramMap.get("formName"), formType, false, customParam);
        ShowType showType = (ShowType) paramMap.get("showType");
        // Without a showType, the model's default open style stays.
        if (showType != null) {
            formModel.setShowType(showType);
        }
        FormShowParameter parameter = formModel.getFormShowParameter();
        // List filter and use org apply only to list parameters; for other form types these map
        // entries are ignored.
        if (parameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) parameter;
            ListFilterParameter filterParameter = (ListFilterParameter) paramMap.get("listFilterParameter");
            if (filterParameter != null) {
                listShowParameter.setListFilterParameter(filterParameter);
            }
            Object useOrg = paramMap.get("useorg");
            if (useOrg != null) {
                // useorg must hold a Long, and any other number type throws on the cast.
                listShowParameter.setUseOrgId((Long) useOrg);
            }
        }
        // The callback's action id is the form id, so the plug-in can tell which page closed.
        if (Boolean.TRUE.equals(paramMap.get("needCallBack"))) {
            parameter.setCloseCallBack(new CloseCallBack(formPlugin, formId));
        }
        formPlugin.getView().showForm(parameter);
    }
}
