// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The import of bills from a file: importData() hands the bills read (given with {@link #setRows})
 * to save() in one batch; plug-ins override save to store them their way.
 */
public abstract class BatchImportPlugin extends AbstractFormPlugin {
    protected ImportContext ctx = new ImportContext();
    private List<ImportBillData> rows = new ArrayList<>();
    private final ImportLogger logger = new ImportLogger();
    private ApiResult result;

    /** The bills the import has read. */
    public void setRows(List<ImportBillData> rows) {
        this.rows = rows;
    }

    public ImportContext getContext() {
        return ctx;
    }

    public ImportLogger getLogger() {
        return logger;
    }

    public ApiResult getResult() {
        return result;
    }

    protected void importData() throws Throwable {
        result = save(rows, logger);
    }

    /** Stores the bills; here none is stored unless a plug-in does it. */
    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        return r;
    }

    protected List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    protected List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    protected String getDefaultKeyFields() {
        return "number";
    }
}
