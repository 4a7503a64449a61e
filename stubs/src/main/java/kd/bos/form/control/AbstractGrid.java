// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/** A grid of entry rows: selected rows, focus, and listeners for row and link clicks. */
public abstract class AbstractGrid extends Control {
    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private String focusField;
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    /** The grid's state: focus row and field, selected rows. */
    public static class GridState {
        private final AbstractGrid grid;

        GridState(AbstractGrid grid) {
            this.grid = grid;
        }

        public int getFocusRow() {
            return grid.focusRow;
        }

        public String getFocusField() {
            return grid.focusField;
        }

        public int[] getSelectedRows() {
            return grid.selectRows.clone();
        }

        /** The key of the grid. */
        public String getKey() {
            return grid.getKey();
        }
    }

    public GridState getEntryState() {
        return new GridState(this);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects one row (none for -1); it gets the focus. */
    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[] {row};
        focusRow = row;
        current(row);
    }

    public void selectRows(int[] rows, int focus) {
        selectRows = rows.clone();
        focusRow = focus;
        current(focus);
    }

    /** The focused row is the current row of the grid's entry in the model. */
    private void current(int row) {
        if (view != null && row >= 0) {
            view.getModel().setEntryCurrentRowIndex(key, row);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }
}
