/*
 * Provides a "clearcache" button that removes one entry from the application cache, using the key
 * typed into the "cachekey" field.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.ErCommonUtils;

public class TripCleanCacheEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("clearcache");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        switch (key) {
            case "clearcache":
                // The key is read at click time, so whatever the field holds then is what gets
                // removed; other click sources fall through the switch untouched.
                String cachekey = (String)model.getValue("cachekey");
                ErCommonUtils.removeKeyFromAppCache(cachekey);
                break;
        }
    }
}
