/*
 * Stops the form from opening unless the licence check for group "ESC_ENT" passes, and gives a
 * message asking the user to contact the administrator.
 */
package kd.fi.er.formplugin.base;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class ErCheckPermissionPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 校验央国企招待/会议费管理分组授权
        checkSpeciality(e,"ESC_ENT",ResManager.loadKDString("没有央国企招待/会议费管理分组许可，请联系管理员。", "ErCheckPermissionPlugin_0", "fi-er-formplugin", new Object[0]));

    }

    /**
     * 校验授权
     * @param e
     * @param number 授权编码
     * @param msg   错误提示信息
     */
    public void checkSpeciality(PreOpenFormEventArgs e,String number,String msg){
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(number);
        // The cancel flag is the inverse of the licence result, so the form opens only when a
        // licence exists; the message is set in both cases.
        e.setCancel(!checkResult.getHasLicense());
        e.setCancelMessage(msg);
    }


}
