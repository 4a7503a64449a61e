// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    public DynamicObjectCollection getData(int offset, int limit) {
        return null;
    }
}
