package kd.fi.er.formplugin.mobile.amount.query;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;

/**
 * Display names of the quota control methods of the expense items.
 */
public class AmountControlName {

    /**
     * @param controlMethod the expense item's reimburseamountctlmethod value
     * @return its display name, "" for an unknown value
     */
    public static String getName(String controlMethod) {
        // An unmatched value gives an empty label instead of an exception.
        ReimburseAmountCtlMethod method = ReimburseAmountCtlMethod.getEnumByValue(controlMethod);
        if (method == null) {
            return "";
        }
        // A new control method falls to default and shows no name until it gets its own case.
        switch (method) {
            case Yearly:
                return ResManager.loadKDString("按年控制", "AmountControlName_0", "fi-er-formplugin");
            case Monthly:
                return ResManager.loadKDString("按月控制", "AmountControlName_1", "fi-er-formplugin");
            case Accumulative:
                return ResManager.loadKDString("按月累计控制", "AmountControlName_2", "fi-er-formplugin");
            case MonthlyAndIndex:
                return ResManager.loadKDString("按月控制(含指标)", "AmountControlName_3", "fi-er-formplugin");
            case Quarterly:
                return ResManager.loadKDString("按季度控制", "AmountControlName_4", "fi-er-formplugin");
            default:
                return "";
        }
    }
}
