/*
 * Recomputes header totals after trip rows change. Two trip entry fields are summed into header
 * amount fields, the tax offset total is refreshed through OffsetUtils, and then the amount field
 * is repainted.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.formplugin.util.OffsetUtils;

/**
 * What the mobile trip reimbursement bills refresh after a trip or its expense rows were edited.
 */
public class TripReimburseFormPluginUtil {

    /**
     * 行程编辑后刷新单据头：报销总额、审批总额取行程合计，发票抵扣税额合计
     */
    public static void afterEditTrip(AbstractFormPlugin plugin, IDataModel model) {
        // The amount header field gets the sum of tripamount, and approveamount gets the sum of
        // tripappamount.
        sumTripField(model, "tripamount", "amount");
        sumTripField(model, "tripappamount", "approveamount");
        OffsetUtils.setHeadSumOffsetAmount(model);
        // Only the amount field is pushed to the client here.
        plugin.getView().updateView("amount");
    }

    private static void sumTripField(IDataModel model, String tripField, String headField) {
        // Skips without a change when either field is missing from the bill; otherwise trip
        // amounts 300, null and 200 write 500, and no trip rows write 0.
        if (model.getProperty(headField) == null || model.getProperty(tripField) == null) {
            return;
        }
        BigDecimal total = BigDecimal.ZERO;
        int rowCount = model.getEntryRowCount("tripentry");
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            BigDecimal amount = (BigDecimal) model.getValue(tripField, rowIndex);
            if (amount != null) {
                total = total.add(amount);
            }
        }
        model.setValue(headField, total);
    }
}
