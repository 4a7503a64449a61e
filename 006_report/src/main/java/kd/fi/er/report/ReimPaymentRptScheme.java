/*
 * Keeps the day, month and season checkboxes of the reimbursement report's query form mutually
 * exclusive and re-runs the report when one of them changes. Editing either date clears all three
 * without querying. The needChange flag is shared by every branch. It is off only while the
 * handler sets the other boxes itself, so any change events from those setValue calls skip their
 * branch and do not query a second time.
 */
package kd.fi.er.report;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 报销还款情况表
 */
public class ReimPaymentRptScheme extends AbstractFormPlugin implements ClickListener {
    //是否需要更改数据
    private Boolean needChange = true;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String controlName = e.getProperty().getName();
        switch (controlName) {
            case "begindate":
            case "enddate":
                needChange = false;
                this.getModel().setValue("withmonthcheck", false);
                this.getModel().setValue("withseasoncheck", false);
                this.getModel().setValue("withdaycheck", false);
                // The flag is restored after the three boxes are cleared, so the next user click
                // on a checkbox is handled.
                needChange = true;
                break;
            case "withdaycheck":
                if (needChange) {
                    needChange = false;
                    this.getModel().setValue("withmonthcheck", false);
                    this.getModel().setValue("withseasoncheck", false);
                    needChange = true;
                    this.getView().invokeOperation("reportquery");

                }
                break;
            case "withmonthcheck":
                if (needChange) {
                    needChange = false;
                    this.getModel().setValue("withdaycheck", false);
                    this.getModel().setValue("withseasoncheck", false);
                    needChange = true;
                    // Example: ticking withmonthcheck while needChange is true clears day and
                    // season with the flag off, restores it, and then invokes reportquery exactly
                    // once.
                    this.getView().invokeOperation("reportquery");

                }
                break;
            case "withseasoncheck":
                if (needChange) {
                    needChange = false;
                    this.getModel().setValue("withmonthcheck", false);
                    this.getModel().setValue("withdaycheck", false);
                    needChange = true;
                    this.getView().invokeOperation("reportquery");
                }
                break;
            default:
                    //do nothing
                break;
        }
    }

}
