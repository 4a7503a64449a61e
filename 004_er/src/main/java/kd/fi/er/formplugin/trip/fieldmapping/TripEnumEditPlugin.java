/*
 * Before the "server" base data picker opens, turns off the show-approved option on its list; the
 * listener is registered only when the form has that control.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class TripEnumEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit server=(BasedataEdit)this.getControl("server");
        if(null!=server){
            server.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // The cast assumes the picker opens a list form, whose ListShowParameter carries the
        // show-approved switch.
        ListShowParameter showParameter =(ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.setShowApproved(false);

    }
}
