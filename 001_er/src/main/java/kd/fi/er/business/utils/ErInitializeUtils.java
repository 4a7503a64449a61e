/*
 * Helpers for initialization-progress forms. They measure how many progress units an accounting
 * org has completed against a config-to-group map, clear a config sub-entry, open a URL, and copy
 * a selected base-data number into the model.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.constant.deliveryInitial.ErInitialProgressUnitConstant;

public class ErInitializeUtils {

    /**
     * Completed units divided by the number of configs, rounded half-even to two places. For
     * example, 2 completed out of 3 configs gives 0.67. An empty map returns zero before the
     * division, which would otherwise throw ArithmeticException.
     */
    public static BigDecimal getPercent(Long accOrg, Map<Long, Long> groupConfigMap) {
        if (groupConfigMap.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return BigDecimal.valueOf(getCompleteProgressUnit(accOrg, groupConfigMap).length).divide(BigDecimal.valueOf(groupConfigMap.size()), 2, RoundingMode.HALF_EVEN);
    }

    /**
     * Map keys are config ids and values are group ids; both filters are applied, and only units
     * flagged completed for the org's primary key are loaded.
     */
    public static DynamicObject[] getCompleteProgressUnit(Object accOrg, Map<Long, Long> configGroupMap) {
        return BusinessDataServiceHelper.load("er_progressunit", ErInitialProgressUnitConstant.AllProperties
                , new QFilter[]{
                        new QFilter("baseaccorg", "=", ErCommonUtils.getPk(accOrg))
                        , new QFilter("initialgroup", "in", configGroupMap.values())
                        , new QFilter("initialconfig", "in", configGroupMap.keySet())
                        , new QFilter("completed", "=", true)
                });
    }


    public static void clearConfigEntry(IFormView view, int rowIndex) {
        IDataModel model = view.getModel();
        // Removes every row of "subentryentity", not a single row.
        model.deleteEntryData("subentryentity");
    }

    public static void showBrowserURL(IFormView view, String url) {
        // Only null is rejected; an empty string is still passed to openUrl.
        if (url == null) {
            view.showTipNotification(ResManager.loadKDString("未能获取到正确的URL。", "ErInitializeUtils_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        view.openUrl(url);
    }

    public static void handleConfigCodeByBaseDataEntity(IFormView view, DynamicObject newValue) {
        // Clearing the selection also clears "number", so the code field never keeps a value from
        // an earlier selection.
        if (newValue == null) {
            view.getModel().setValue("number", null);
            return;
        }
        String number = newValue.getString("number");
        view.getModel().setValue("number", number);
    }
}
