// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

import kd.bos.id.ID;

public class BFRow {
    public Object getSId() {
        return null;
    }
    public ID getId() {
        return null;
    }
}
