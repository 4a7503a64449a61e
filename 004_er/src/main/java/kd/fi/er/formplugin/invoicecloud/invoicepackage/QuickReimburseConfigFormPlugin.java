/*
 * Keeps the "imageap" preview image in step with the form's "menuimg" field. The stored value is
 * shown once data is bound, and each later change to that field pushes the new value to the image.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class QuickReimburseConfigFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        // The call to toString requires "menuimg" to hold a value at bind time; if it is null, a
        // NullPointerException is thrown before changeImg runs.
        String imgUrl = this.getModel().getValue("menuimg").toString();
        changeImg(imgUrl);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read, so the image takes the first row's new
        // value.
        Object newValue = changeSet[0].getNewValue();

        switch (name) {
            case "menuimg":
                // Clearing "menuimg" gives a null new value here, which clears the preview image.
                changeImg(newValue == null ? null : newValue.toString());
                break;
            default:
                break;
        }
    }

    /**
     * 修改配置界面图片
     * @param url 图片地址
     */
    private void changeImg(String url) {
        Image img = this.getControl("imageap");
        img.setUrl(url);
    }
}
