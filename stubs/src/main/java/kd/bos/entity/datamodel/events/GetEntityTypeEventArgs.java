// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {
    private MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs() {
    }

    public void setNewEntityType(MainEntityType newMainType) {
        this.newEntityType = newMainType;
    }
    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }
}
