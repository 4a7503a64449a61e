// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.metadata.clr;

import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The properties of a type, in order, found by index or by name (names ignore case, as the host's do).
 * A property learned while code iterates them does not disturb the iteration.
 */
public class DataEntityPropertyCollection extends CopyOnWriteArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        IDataEntityProperty other = null;
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
            if (other == null && p.getName().equalsIgnoreCase(name)) {
                other = p;
            }
        }
        return other;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
