package kd.fi.er.formplugin.pool.mobile;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

/**
 * Opens the mobile pages of the expense pool.
 */
public class OpenFormUtil {

    /**
     * Opens a mobile form page; customParams and callBack may be null.
     */
    public static void openMobileFormPage(IFormView view, String caption, String formId, ShowType showType,
                                          Map<String, Object> customParams, CloseCallBack callBack) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(showType);
        // Null arguments leave the parameter's defaults in place instead of setting null.
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        if (callBack != null) {
            showParameter.setCloseCallBack(callBack);
        }
        view.showForm(showParameter);
    }
}
