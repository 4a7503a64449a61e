package kd.fi.er.formplugin.entryimport.datahandle;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Writes imported rows into the expense rows (entryentity) of the trip reimbursement grid, which
 * sit under its single trip row; the trip row is created when the bill has none yet.
 */
public class TripGridEntryImportDataHandler extends AbstractEntryModelDataHandler {

    private static final String TRIPENTRY = "tripentry";

    public TripGridEntryImportDataHandler() {
        super("entryentity");
    }

    @Override
    public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {
        // A bill without a trip row gets one, so the imported expense rows have a parent.
        if (model.getEntryRowCount(TRIPENTRY) == 0) {
            model.createNewEntryRow(TRIPENTRY);
        }
        // Imported rows go under the current trip row, so row 0 is made current before the generic
        // write; with several trip rows they all land under the first.
        model.setEntryCurrentRowIndex(TRIPENTRY, 0);
        super.setEntryData(model, view, pageCache, returnData);
    }
}
