/*
 * Dialog form that collects a private key and returns it Base64-encoded to the parent form.
 * beforeClick cancels the OK click when the field is null or empty, so click only handles a
 * non-empty value. click then encodes the value, passes it back under "privateKey" and closes the
 * dialog.
 */
package kd.fi.er.formplugin.trip.base;

import com.google.common.collect.Maps;

import java.util.Base64;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class ErPrivateKeyPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(ErPrivateKeyPlugin.class);
    private final static String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        //注册事件,按钮事件
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object privateKey = model.getValue("privatekey_tag");
        // A value made only of spaces is not empty, so it passes this check.
        if (Objects.isNull(privateKey) || StringUtils.isEmpty(privateKey.toString())) {
            view.showErrorNotification(ResManager.loadKDString("请输入秘钥！", "ErBizInfoEdit_10", "fi-er-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            if (BTN_OK.equals(key)) {
                String privateKeyStr = this.getModel().getValue("privatekey_tag").toString();
                // getBytes() uses the platform default charset, so the encoded text depends on
                // that charset; for example, "abc" encodes to "YWJj".
                String encodedKey = Base64.getEncoder().encodeToString(privateKeyStr.getBytes());
                Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
                returnMap.put("privateKey", encodedKey);
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, and the dialog stays open without returning
            // data.
            logger.error("Line 55", e);
        }
    }
}
