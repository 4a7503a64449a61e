// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

/** An operation is about to run on a form; a plug-in may cancel it. */
public class BeforeDoOperationEventArgs extends CancelEventArgs {
    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    public ListSelectedRowCollection getListSelectedData() {
        return ((FormOperate) getSource()).getListSelectedData();
    }
}
