/*
 * On a bill form, saves silently when the submit button is clicked, and opens a list of
 * budget-view records in a new main tab when the budget query item is clicked. Clicks come from
 * the tbmain, bar_reim and bar_submit bars.
 */
package kd.fi.er.ext.formplugin.budget;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.ListShowParameter;

import org.apache.commons.lang3.StringUtils;

public class BillXKBugetFormPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain", "bar_reim", "bar_submit");//工具栏
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_submit":
                // Runs save first with its message hidden; the event is not cancelled, so the
                // submit still goes ahead.
                OperationResult result = getView().invokeOperation("save");
                result.setShowMessage(false);
                break;
            case "bar_xkbugetquery":

                String status = (String) this.getModel().getValue("billstatus");
                // Drafts with status "A" or "D" are saved first; the list opens whatever the save
                // result, and a null status skips the save.
                if(StringUtils.equalsAny(status, "A", "D")){
                    result = getView().invokeOperation("save");
                    result.setShowMessage(false);
                }
                this.showBugetView();
                break;

        }

    }

    private void showBugetView() {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens the generic list form showing er_xkbugetview records, and reuses the caption
        // resource key of the other budget plugin.
        formShowParameter.setFormId("bos_list");
        formShowParameter.setBillFormId("er_xkbugetview");
        formShowParameter.setCaption(ResManager.loadKDString("预算余额查询", "BillShowBudgetEAS_0", "fi-er-ext"));
        formShowParameter.setParentPageId(this.getView().getPageId());
        this.getView().showForm(formShowParameter);
    }
}
