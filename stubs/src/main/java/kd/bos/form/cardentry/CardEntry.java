// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards (mobile): per row, its child controls can be shown or hidden. */
public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new LinkedHashMap<>();


    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(k + "#" + row, visible);
        }
    }

    public void selectCard(int row) {
        selectRows(row);
    }

    public void deleteControls(String... keys) {
        for (String k : keys) {
            childVisible.remove(k);
        }
    }

    public Map<String, Boolean> getChildVisible() {
        return childVisible;
    }
}
