/*
 * Keeps the day, month and season checkboxes of the loan report's query form mutually exclusive
 * and re-runs the report when one of them changes. Changing either date clears all three without
 * running a query. The needChange flag is shared by every branch. It is turned off while the
 * handler itself sets the other checkboxes, so any change events those setValue calls raise skip
 * their branch and neither clear anything nor query again.
 */
package kd.fi.er.report;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 借款还款情况表
 */
public class LoanRepaymentRptScheme extends AbstractFormPlugin implements ClickListener {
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
                // The flag is restored only after all three boxes are cleared, so the user's next
                // checkbox click is handled normally.
                needChange = true;
                break;
            case "withdaycheck":
                if (needChange) {
                    needChange = false;
                    this.getModel().setValue("withmonthcheck", false);
                    this.getModel().setValue("withseasoncheck", false);
                    needChange = true;
                    // The query runs after the flag is restored. Ticking withdaycheck clears month
                    // and season and invokes reportquery once. Unticking it by hand also reaches
                    // this branch and re-queries.
                    this.getView().invokeOperation("reportquery");
                }
                break;
            case "withmonthcheck":
                if (needChange) {
                    needChange = false;
                    this.getModel().setValue("withdaycheck", false);
                    this.getModel().setValue("withseasoncheck", false);
                    needChange = true;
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
