// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.plugin.impt;

import java.util.List;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;

public class BatchImportPlugin {
    public void importData() {
    }
    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return null;
    }
    public Object ctx;
    public List<ComboItem> getOverrideFieldsConfig() {
        return null;
    }
}
