// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class BeforeReadSourceBillEventArgs {
    public List<String> getFieldKeys() {
        return null;
    }
}
