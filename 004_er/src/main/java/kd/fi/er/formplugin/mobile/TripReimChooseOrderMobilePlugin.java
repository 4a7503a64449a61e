/*
 * Mobile version of the trip-reimbursement order chooser. A button opens the order selection, and
 * on return the labels are adjusted according to the bill kind. It also overrides two hooks from
 * the parent plugin. One collects the order numbers already linked: those on this view and, for
 * bill kind "0", those on the parent's other trip entries. The other collects source bill ids from
 * the parent's write-off links in one specific case and otherwise defers to the parent.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.formplugin.trip.dailybiz.TripReimBillUpOrdersPlugin;

import org.apache.commons.lang.StringUtils;

public class TripReimChooseOrderMobilePlugin extends TripReimBillUpOrdersPlugin {

    private static Log logger = LogFactory.getLog(TripReimChooseOrderMobilePlugin.class);
    /**
     * Returned by getFormId and compared with the close action id, so only callbacks from this
     * chooser are acted on.
     */
    private static String FORM_ID = "er_travel_up_mobileorder";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners(new String[]{"btn_chooseorder"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // Only the chooser button is handled; super.click is not called, so other keys get no
        // reaction through this override.
        if ("btn_chooseorder".equals(key)) {
            this.openChooseOrder();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (FORM_ID.equals(closedCallBackEvent.getActionId())) {
            // The bill-kind "1" branch also requires a MobileBillView; the bill-kind "0" branch
            // does not.
            if (this.getView() instanceof MobileBillView && "1".equals(this.getModel().getValue("billkind"))) {
                // 选择订单后刷新发票标签
                Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // A null or empty return means nothing was chosen, so the labels stay as they are.
                if (map != null && map.size() > 0) {
                    InvoiceUtils.updateInvoiceLabel(this.getView());
                    this.getView().setVisible(false, new String[]{"lab_entry_done"});
                    this.getView().setVisible(true, new String[]{"lab_entry_delete"});
                    this.getView().setVisible(true, new String[]{"lab_delete_invoice"});
                }
            } else if ("0".equals(this.getModel().getValue("billkind"))) {
                Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (map != null && map.size() > 0) {
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{"labelap_edit"});
                }
            }
        }
    }

    @Override
    public String getFormId() {
        return FORM_ID;
    }

    @Override
    protected Set<String> getExistOrderNums() {
        // Starts with the order numbers already on this view's own entries.
        Set<String> ordernums = new HashSet(12);
        getEntryOrderNums(this.getView(), ordernums);
        IFormView formView = this.getView().getParentView();
        // 收集父单据其他行程分录中已关联的订单号
        if (formView != null && "0".equals(this.getModel().getValue("billkind"))) {
            DynamicObjectCollection tripEntryCollction = getView().getParentView().getModel().getDataEntity(true)
                    .getDynamicObjectCollection("tripentry");
            // "index" names the parent trip row being edited; that row is skipped because its
            // orders come from this view. For example, index "2" with four rows scans rows 0, 1
            // and 3.
            Object ind = this.getView().getFormShowParameter().getCustomParam("index");
            int index = 0;
            if (ind != null) {
                index = Integer.parseInt(ind.toString());
            }

            for (int i = 0; i < tripEntryCollction.size(); i++) {
                // Without an index parameter, no row is skipped, even though index defaults to 0.
                if (index == i && ind != null) {
                    continue;
                }
                tripEntryCollction.get(i).getDynamicObjectCollection("entryentity").stream().forEach(n -> {
                    // Blank order numbers are ignored; the set removes duplicates across rows.
                    if (StringUtils.isNotBlank(n.getString("ordernum"))) {
                        ordernums.add(n.getString("ordernum"));
                    }
                });
            }

        }
        return ordernums;
    }

    @Override
    protected Set<Long> getReqbillIds(Object value) {
        Set<Long> reqbillIds = new HashSet(2);
        // Only value "1" on a mobile bill of kind "0" reads the parent's write-off links; every
        // other case uses the parent implementation.
        if ("1".equals(value) && this.getView() instanceof MobileBillView
                && "0".equals(this.getModel().getValue("billkind"))) {
            this.getView().getParentView().getModel().getDataEntity(true)
                    .getDynamicObjectCollection("writeoffapply")
                    .forEach(e -> e.getDynamicObjectCollection("writeoffapply_lk").forEach(m -> {
                        // Takes the source bill id from each link row under each write-off row;
                        // the set keeps each id once.
                        reqbillIds.add(m.getLong("writeoffapply_lk_sbillid"));
                    }));
            return reqbillIds;
        } else {
            return super.getReqbillIds(value);
        }
    }
}
