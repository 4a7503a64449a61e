/*
 * Opens the source application bill read-only when a row of the writeoffapply card entry is
 * clicked or double-clicked. The plugin registers itself on that grid, and both events share
 * openRequestBill. That method resolves the mobile form id and shows the bill floating inside an
 * er_dlbill_tabap_inh form.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.BotpDrawServiceUtil;

import org.apache.commons.lang.StringUtils;

public class ErReimburseOpenLinkRequestBill extends AbstractFormPlugin implements RowClickEventListener {

    public void initialize() {
        super.initialize();
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registration is skipped when the form has no writeoffapply control.
        AbstractGrid entryentity = (AbstractGrid)this.getControl("writeoffapply");
        if (entryentity != null) {
            entryentity.addRowClickListener(this);
        }

    }

    public void entryRowClick(RowClickEvent evt) {
        this.openRequestBill(evt);
    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        this.openRequestBill(evt);
    }

    private void openRequestBill(RowClickEvent evt) {
        int index = evt.getRow();
        // Only clicks from the writeoffapply card entry open a bill; any other row event is
        // ignored.
        if (evt.getSource() instanceof CardEntry && "writeoffapply".equals(((CardEntry)evt.getSource()).getEntryKey())) {
            // The row's source bill id is stored as text and parsed to long, so it must hold a
            // numeric string.
            String sourceBillId = (String) this.getModel().getValue("sourceapplybillid", index);
            String billType = BotpDrawServiceUtil.getOpenBillType(Long.parseLong(sourceBillId), this.getView());
            // A blank type falls back to er_dailyapplybill_mob; otherwise _mob is appended once,
            // so er_tripreqbill becomes er_tripreqbill_mob while a name already ending in _mob is
            // kept.
            if (StringUtils.isBlank(billType)) {
                billType = "er_dailyapplybill_mob";
            } else if (!billType.endsWith("_mob")) {
                billType = billType + "_mob";
            }

            // The target form, view status, hidden toolbar flag and bill id travel as custom
            // parameters, and the caption comes from the target form's cached metadata.
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("FormId", billType);
            customParam.put("Status", BillOperationStatus.VIEW.getValue());
            customParam.put("hiddenmtoolbarap", Boolean.TRUE.toString());
            customParam.put("billId", Long.parseLong(sourceBillId));
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            formShowParameter.setCustomParams(customParam);
            formShowParameter.setFormId("er_dlbill_tabap_inh");
            formShowParameter.setCaption(FormMetadataCache.getFormConfig(billType).getCaption().getLocaleValue());
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            this.getView().showForm(formShowParameter);
        }

    }
}
