// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.events;

import java.math.BigDecimal;

public class LoadCustomControlMetasArgs {
    public BigDecimal getItems() {
        return null;
    }
    public Object getSource() {
        return null;
    }
}
