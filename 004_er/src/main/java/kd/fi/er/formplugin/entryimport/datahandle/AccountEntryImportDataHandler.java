package kd.fi.er.formplugin.entryimport.datahandle;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Writes imported rows into the account entry. The payer type arrives already converted to its
 * value by AccountEntryExcelDataHandler, so it is set as it is; the other columns take the
 * generic path.
 */
public class AccountEntryImportDataHandler extends AbstractEntryModelDataHandler {

    private static final String PAYERTYPE = "payertype";

    public AccountEntryImportDataHandler() {
        super("accountentry");
    }

    @Override
    public void setColumnData(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view, StringBuilder errorInfo) {
        // Only the payer type skips the generic path; every other column goes through super.
        if (PAYERTYPE.equals(key)) {
            // The cell text is written as it stands, since the Excel handler has already converted
            // it to the field's value.
            model.setValue(PAYERTYPE, row.get(key), rowIndex);
            return;
        }
        super.setColumnData(row, rowIndex, key, model, view, errorInfo);
    }
}
