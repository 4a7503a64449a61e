package kd.fi.er.formplugin.entryimport.datahandle;

/**
 * Writes imported rows into the asset entry of the public reimbursement; every column takes the
 * generic path.
 */
public class AssetEntryImportDataHandler extends AbstractEntryModelDataHandler {

    public AssetEntryImportDataHandler() {
        // The same entry key that AssetEntryExcelDataHandler checks.
        super("assetentry");
    }
}
