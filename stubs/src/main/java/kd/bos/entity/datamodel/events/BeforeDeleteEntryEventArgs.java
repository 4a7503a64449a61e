// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/** All rows of an entry are about to be deleted; a plug-in may cancel. */
public class BeforeDeleteEntryEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDeleteEntryEventArgs(EntryProp entryProp) {
        super(entryProp);
    }

    public EntryProp getEntryProp() {
        return (EntryProp) getSource();
    }

    public boolean isCancel() {
        return cancel;
    }
}
