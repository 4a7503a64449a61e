/*
 * Fills the applier card of an expense bill from the bill model: the photo comes from the
 * applier's id, and the name, organization, telephone and position are set as label text. Web and
 * mobile pages use different control keys, chosen once per call by whether the view is a mobile
 * view.
 */
package kd.fi.er.formplugin.daily.web.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * The applier card of the expense bills: photo, name, department, telephone and position, on the
 * web and on mobile pages.
 */
public class ShowUserInfoUtils {

    /**
     * 初始化申请人信息标签
     */
    public static void initUserInfo(IDataModel model, IFormView view) {
        boolean isMobile = view instanceof IMobileView;
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        // Without an applier the photo is left untouched, while the labels below are still set,
        // with null text.
        if (applier != null) {
            Control photo = view.getControl(isMobile ? "imageap_photo" : "applierpic");
            if (photo instanceof Image) {
                ((Image) photo).setUrl(ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue()));
            }
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        Object tel = model.getValue("tel");
        Object position = model.getValue("applierpositionstr");
        setText(view, isMobile ? "lb_name" : "applierv", applier == null ? null : applier.getString("name"));
        setText(view, isMobile ? "lb_org" : "orgv", org == null ? null : org.getString("name"));
        setText(view, isMobile ? "lb_tel" : "telv", tel == null ? null : tel.toString());
        setText(view, isMobile ? "lab_position" : "applierpositionv", position == null ? null : position.toString());
    }

    /**
     * Controls that are missing or are not labels are skipped, so a page lacking one of these keys
     * only leaves that item unset.
     */
    private static void setText(IFormView view, String labelKey, String text) {
        Control control = view.getControl(labelKey);
        if (control instanceof Label) {
            ((Label) control).setText(text);
        }
    }
}
