package kd.fi.er.formplugin.daily.web;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;

/**
 * Base of the web expense bill edit plugins: the applier card is shown on every bind.
 */
public class ErExpenseBaseEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the base binding, so the card reads the values just bound to the model.
        ShowUserInfoUtils.initUserInfo(this.getModel(), this.getView());
    }
}
