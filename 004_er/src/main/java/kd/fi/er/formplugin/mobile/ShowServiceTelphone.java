/*
 * Shows only the service panel selected by the indexservice parameter and hides the other five.
 * Each of the six recognised values hides every panel except its own: "xiecheng" keeps panelforxc,
 * "zhongxing" keeps panelforzx, "no1" keeps panelforno, "didi" keeps panelfordidi, "meituan" keeps
 * panelformeituan and "gaode" keeps panelforgaode.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * 展示不同的服务商电话
 *
 */
public class ShowServiceTelphone extends AbstractMobFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The value is read from the show parameter each time new data is created, so the caller
        // picks the panel when it opens the form.
        String customParam = (String) formShowParameter.getCustomParam("indexservice");
        // A switch on a String compares with equals, so the match is case-sensitive; a value like
        // "Didi" falls to default.
        switch (customParam) {
            case "xiecheng":
                // Each case hides the five panels that do not belong to its value, one setVisible
                // call per panel. Adding a new panel means adding a hide call to every existing
                // case, plus a new case for it.
                this.getView().setVisible(false, new String[]{"panelforzx"});
                this.getView().setVisible(false, new String[]{"panelforno"});
                this.getView().setVisible(false, new String[]{"panelfordidi"});
                this.getView().setVisible(false, new String[]{"panelformeituan"});
                this.getView().setVisible(false, new String[]{"panelforgaode"});
                break;
            case "zhongxing":
                this.getView().setVisible(false, new String[]{"panelforxc"});
                this.getView().setVisible(false, new String[]{"panelforno"});
                this.getView().setVisible(false, new String[]{"panelfordidi"});
                this.getView().setVisible(false, new String[]{"panelformeituan"});
                this.getView().setVisible(false, new String[]{"panelforgaode"});
                break;
            case "no1":
                this.getView().setVisible(false, new String[]{"panelforzx"});
                this.getView().setVisible(false, new String[]{"panelforxc"});
                this.getView().setVisible(false, new String[]{"panelfordidi"});
                this.getView().setVisible(false, new String[]{"panelformeituan"});
                this.getView().setVisible(false, new String[]{"panelforgaode"});
                break;
            case "didi":
                this.getView().setVisible(false, new String[]{"panelforzx"});
                this.getView().setVisible(false, new String[]{"panelforxc"});
                this.getView().setVisible(false, new String[]{"panelforno"});
                this.getView().setVisible(false, new String[]{"panelformeituan"});
                this.getView().setVisible(false, new String[]{"panelforgaode"});
                break;
            case "meituan":
                this.getView().setVisible(false, new String[]{"panelforzx"});
                this.getView().setVisible(false, new String[]{"panelforxc"});
                this.getView().setVisible(false, new String[]{"panelforno"});
                this.getView().setVisible(false, new String[]{"panelfordidi"});
                this.getView().setVisible(false, new String[]{"panelforgaode"});
                break;
            case "gaode":
                this.getView().setVisible(false, new String[]{"panelforzx"});
                this.getView().setVisible(false, new String[]{"panelforxc"});
                this.getView().setVisible(false, new String[]{"panelforno"});
                this.getView().setVisible(false, new String[]{"panelfordidi"});
                this.getView().setVisible(false, new String[]{"panelformeituan"});
                break;
            // An unrecognised value hides nothing, so every panel keeps the visibility the form
            // gives it.
            default:
                break;
        }
    }
}
