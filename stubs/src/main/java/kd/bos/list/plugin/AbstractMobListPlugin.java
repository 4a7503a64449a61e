// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.list.plugin;

import java.util.EventObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractMobListPlugin extends AbstractListPlugin {
}
