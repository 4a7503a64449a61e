// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

/** The conversion built its query of the source: plug-ins add source fields to read. */
public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String field) {
        srcFields.add(field);
    }
}
