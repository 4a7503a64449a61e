package kd.fi.er.formplugin.daily.mobile.util;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.formplugin.util.EntryCopyUtil;

/**
 * Entry helpers of the mobile entry pages, which edit one row of the parent bill on a card page.
 */
public class MobileEntryUtil {

    /**
     * Adds a row to the entry and copies the given row's values into it (its id and seq left out:
     * the caller decides which row it stands for). With clearEntry the entry's rows are removed
     * first, so the page holds just this row.
     *
     * @return index of the new row, -1 when there is no source row
     */
    public static int addEntryToModel(IDataModel model, String entryName, DynamicObject sourceRow, boolean clearEntry) {
        if (sourceRow == null) {
            return -1;
        }
        if (clearEntry) {
            // Deleting first makes the new row index 0 when clearEntry is true.
            model.deleteEntryData(entryName);
        }
        int newRowIndex = model.createNewEntryRow(entryName);
        DynamicObject newRow = model.getEntryRowEntity(entryName, newRowIndex);
        // id and seq are left out so the new row keeps its own identity and position in the entry.
        EntryCopyUtil.copyDynamicObject(sourceRow, newRow, Sets.newHashSet("id", "seq"));
        return newRowIndex;
    }
}
