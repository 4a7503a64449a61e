// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.list.option;

import java.util.Map;

public class ListUserOption {
    public void setMergeRow(boolean mergeRow) {
    }
    public ListUserOption(Map<String, Object> listUserOptions) {
    }
}
