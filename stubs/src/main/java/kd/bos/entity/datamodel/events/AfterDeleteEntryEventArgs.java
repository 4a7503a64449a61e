// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/** All rows of an entry were deleted. */
public class AfterDeleteEntryEventArgs extends EventObject {
    public AfterDeleteEntryEventArgs(EntryProp entryProp) {
        super(entryProp);
    }

    public EntryProp getEntryProp() {
        return (EntryProp) getSource();
    }
}
