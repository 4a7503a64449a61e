/*
 * Fills the entryentity grid of a mobile form with the current user's fee standards from
 * FeeStandardHelper.queryMyFeeStandard when the form's data is created. paintEntry creates one row
 * per standard and copies its type, dimension and expense item, plus a text built by getDesc.
 * getOtherDesc adds a second text only for standards with otherstand on. When there are no
 * standards, datatag is set to 0 instead.
 */
package kd.fi.er.formplugin.amount.control;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 我的费用标准查询移动端
 */
public class FeeStandardQueryPersonalMob extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        paintEntry();
    }

    private void paintEntry() {
        List<DynamicObject> myFeeStandard = FeeStandardHelper.queryMyFeeStandard();
        if (!myFeeStandard.isEmpty()) {
            // The rows are created and filled between beginInit and endInit, and the grid is then
            // redrawn with updateView so the new rows appear.
            this.getModel().beginInit();
            // batchCreateNewEntryRow returns the indexes of the new rows, used in step with the
            // list index, so standard i goes to row rowIndexs[i].
            int[] rowIndexs = this.getModel().batchCreateNewEntryRow("entryentity", myFeeStandard.size());
            for (int i = 0; i < myFeeStandard.size(); i++) {
                this.getModel().setValue("stardardtype", myFeeStandard.get(i).get("stardardtype"), rowIndexs[i]);
                this.getModel().setValue("dimension", myFeeStandard.get(i).get("dimension"), rowIndexs[i]);
                this.getModel().setValue("feestandstr", getDesc(myFeeStandard.get(i)), rowIndexs[i]);
                this.getModel().setValue("expenseitem", myFeeStandard.get(i).get("expenseitem"), rowIndexs[i]);
                // For standards without otherstand, the otherstand and otherfeestandstr cells keep
                // their defaults.
                if (myFeeStandard.get(i).getBoolean("otherstand")) {
                    this.getModel().setValue("otherstand", true, rowIndexs[i]);
                    this.getModel().setValue("otherfeestandstr", getOtherDesc(myFeeStandard.get(i)), rowIndexs[i]);
                }
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        } else {
            this.getModel().setValue("datatag", 0);
        }

    }

    /**
     * Builds the display text for a standard's amount: the amount formatted for the current user
     * with the currency's sign and amount precision. When ctlnumber is above 0, the text also
     * carries that count and the period text from FeeStandardHelper.getPeriodStr. Example:
     * ctlnumber 2 fills the three-argument template with the amount, 2 and the period text;
     * ctlnumber 0 or below uses the one-argument template with only the amount.
     */
    private static String getDesc(DynamicObject feeStand) {
        //标准金额
        BigDecimal standAmt = feeStand.getBigDecimal("standardamount");

        //控制周期
        String ctrlPeriod = feeStand.getString("ctlperiod");

        int ctrlNum = feeStand.getInt("ctlnumber");
        if (ctrlNum > 0) {
            return String.format(ResManager.loadKDString("%1s/次;%2s次/%s", "FeeStandardControlFormPlugin_1", "fi-er-formplugin", new Object[0])
                    ,
                    //              参数1 : 币别+标准金额
                    AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), feeStand.getString("currency.sign"), feeStand.getInt("currency.amtprecision"), standAmt),
                    //              参数2 : 报销频率
                    ctrlNum,
                    //              参数3 : 控制周期
                    FeeStandardHelper.getPeriodStr(ctrlPeriod));
        }
        return String.format(ResManager.loadKDString("%1s/次", "FeeStandardControlFormPlugin_2", "fi-er-formplugin", new Object[0]),
                //              参数1 : 币别+标准金额
                AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), feeStand.getString("currency.sign"), feeStand.getInt("currency.amtprecision"), standAmt));
    }

    /**
     * Formats otherstandamount with the one-argument template. It reads sign and precision from
     * the currency object itself, rather than through the currency.sign paths that getDesc uses.
     */
    private static String getOtherDesc(DynamicObject feeStand) {
        //标准金额
        BigDecimal otherstandAmt = feeStand.getBigDecimal("otherstandamount");
        DynamicObject currency = feeStand.getDynamicObject("currency");
        return String.format(ResManager.loadKDString("%1s/次", "FeeStandardControlFormPlugin_2", "fi-er-formplugin", new Object[0]),
                //              参数1 : 币别+标准金额
                AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency.getString("sign"), currency.getInt("amtprecision"), otherstandAmt));
    }


}
