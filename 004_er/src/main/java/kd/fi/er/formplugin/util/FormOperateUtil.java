package kd.fi.er.formplugin.util;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * Questions about the operation a form or list plugin is handling.
 */
public class FormOperateUtil {

    /**
     * The selected rows belong to more than one bill (rows of the same bill, e.g. entry rows, count
     * once).
     */
    public static boolean isMultiSelect(ListSelectedRowCollection rows) {
        // Counts distinct primary keys, e.g. three entry rows of one bill give 1 and false; null
        // gives false.
        return rows != null && rows.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().count() > 1;
    }

    /**
     * The form being bound was opened by copying a bill.
     */
    public static boolean isCopyOperate(EventObject e) {
        Object source = e.getSource();
        // A source that is not a form view never counts as a copy.
        return source instanceof IFormView && DataCopyUtils.isCopyBill((IFormView) source);
    }
}
