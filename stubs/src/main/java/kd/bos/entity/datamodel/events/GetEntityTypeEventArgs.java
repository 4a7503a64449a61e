// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {
    public void setNewEntityType(MainEntityType newMainType) {
    }
    public MainEntityType getOriginalEntityType() {
        return null;
    }
}
