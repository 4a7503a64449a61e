/*
 * Supplies the summary text for reimbursements generated from meal checking bills, and relies on
 * the parent plugin for everything else. The text is the cost company's name followed by the month
 * number and a fixed meal-expense phrase.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class MealCheckingBillToReimBotpPlugin extends CheckingBillToReimBotpPlugin {

    @Override
    protected String generateDescription(DynamicObject costCompany, Date happenddate) {
        String description = "";

        // A null cost company yields an empty description.
        if (null != costCompany) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(happenddate);
            // Calendar months are zero-based, so a March date gives 2 + 1 = 3.
            int month = cal.get(Calendar.MONTH) + 1;
            description = String.format("%1$s%2$s%3$s", costCompany.getString("name"), month,
                    ResManager.loadKDString("月用餐费用报销。", "MealCheckingBillToReimBotpPlugin_0",
                            "fi-er-formplugin", new Object[0]));
        }

        return description;
    }
}
