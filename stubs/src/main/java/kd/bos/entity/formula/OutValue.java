// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

import java.util.List;

public class OutValue<T> {
    public void set(List list) {
    }
    public <T> T get() {
        return null;
    }
    public void set(String text) {
    }
}
