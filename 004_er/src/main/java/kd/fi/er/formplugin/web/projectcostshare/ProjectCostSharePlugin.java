/*
 * Keeps expense entry amounts consistent when the approved amount, deductible tax, offset or
 * approved tax changes. The change is handed to AmountChangeUtil.updatePrice with the entry key,
 * the amount and currency fields, the row and parent row, and the ChangeField matching the changed
 * name.
 */
package kd.fi.er.formplugin.web.projectcostshare;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.model.ChangeField;

public class ProjectCostSharePlugin extends AbstractFormPlugin {

    private static final String EXPEAPPROVEAMOUNT = "expeapproveamount";

    private static final String DEDUCTIBLETAX = "deductibletax";

    private static final String OFFSET = "offset";

    private static final String APPROVETAX = "approvetax";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change set item is read, and it supplies both the row and the parent row
        // of the edited cell.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
        switch (name) {
            case EXPEAPPROVEAMOUNT:
            case DEDUCTIBLETAX:
            case OFFSET:
            case APPROVETAX: {
                AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "expenseentryentity", EXPEAPPROVEAMOUNT, rowIndex, parentRowIndex, "currency", ChangeField.getChangeField(name));
                break;
            }
            default:
                break;
        }
    }
}
