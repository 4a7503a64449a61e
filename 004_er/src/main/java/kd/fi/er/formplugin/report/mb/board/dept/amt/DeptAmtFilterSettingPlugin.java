/*
 * Edits the filter settings of a department amount board: org, currency and expense item. On
 * creation it copies the parent view's current values of these three fields. The expense item
 * picker shows only items whose isreimburseamountctl is "2". Clicking save writes the three values
 * back into the parent model between beginInit and endInit, sends the parent's form action, then
 * closes this form.
 */
package kd.fi.er.formplugin.report.mb.board.dept.amt;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.MenuItem;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;

public class DeptAmtFilterSettingPlugin extends AbstractMobFormPlugin {

    private static final String ORG = "org";
    private static final String CURRENCY = "currency";
    private static final String EXPENSEITEMVAL = "expenseitemval";
    private static final String SAVEBTN = "save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Save is registered both as a toolbar item of "mtoolbarap" and as a click control, and
        // click handles it by key.
        this.addItemClickListeners("save", "mtoolbarap");
        this.addClickListeners("save");
        Control expenseitemval = getControl(EXPENSEITEMVAL);
        if (expenseitemval instanceof BasedataEdit) {
            ((BasedataEdit)expenseitemval).addBeforeF7SelectListener((event)-> {
                QFilter filter = new QFilter("isreimburseamountctl", "=", "2");
                event.addCustomQFilter(filter);
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView pView = getView().getParentView();
        // Without a parent view the fields keep their default values.
        if (Objects.nonNull(pView)) {
            this.getModel().setValue(ORG, pView.getModel().getValue(ORG));
            this.getModel().setValue(CURRENCY, pView.getModel().getValue(CURRENCY));
            this.getModel().setValue(EXPENSEITEMVAL, pView.getModel().getValue(EXPENSEITEMVAL));
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        MenuItem btn = (MenuItem)evt.getSource();
        if (SAVEBTN.equals(btn.getKey())) {
            IFormView pView = this.getView().getParentView();
            if (Objects.nonNull(pView)) {
                pView.getModel().beginInit();
                pView.getModel().setValue(ORG, this.getModel().getValue(ORG));
                pView.getModel().setValue(CURRENCY, this.getModel().getValue(CURRENCY));
                pView.getModel().setValue(EXPENSEITEMVAL, this.getModel().getValue(EXPENSEITEMVAL));
                // The parent's changed values are pushed to its client through this view, because
                // it is this form that is handling the click.
                getView().sendFormAction(pView);
                pView.getModel().endInit();
            }
            // The form closes on save even when there is no parent view to update.
            this.getView().close();
        }

    }

}
