// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

/** The write-back is about to read the source bills: plug-ins add fields to read. */
public class BeforeReadSourceBillEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
