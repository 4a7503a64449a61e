/*
 * Keeps a bill's header currency in line with the base currency of its company and cost company,
 * and clears data that depends on the old currency. refreshCurrency resolves the base currency
 * through BaseCurrencyServiceHelper. When that differs from the header currency, it calls
 * clearFormData and then updateCurrency, so the clearing still sees the old header currency. Trip
 * requests and trip reimbursements take their own clearing path, which deletes all trip rows;
 * new-style trip reimbursements are then re-seeded with one trip row by initEntryForNewTripReim.
 * Both isNewTripReim overloads test billkind against "1".
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;

/**
 * 日常费用申请单辅助类
 */
public class DailyBillServiceHelper {
    private static final Log log = LogFactory.getLog(DailyBillServiceHelper.class);

    /**
     * 本位币变化事件,将表头币别修改为本位币
     */
    public static void refreshCurrency(IFormView view, ChangeData[] valueSet) {
        IDataModel model = view.getModel();
        // Not every form defines formid, so the property is checked before it is read; vehicle
        // bills return here with their currency untouched.
        if (model.getProperty("formid") != null) {
            String billtype = (String) model.getValue("formid");
            if (ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
                return;
            }
        }

        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        // 旧数据
        Long oldCurrency = ErCommonUtils.getPk(model.getValue("currency"));
        // A missing company returns silently, while a missing cost company below throws, so a
        // half-filled header never raises an error for the company.
        if (company == null || company.getPkValue() == null) {
            return;
        }

        if (costCompany == null) {
            throw new KDBizException(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErExpenseBaseEdit_2", "fi-er-formplugin", new Object[0]));
        }

        Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
        // Both null and 0 count as an unset base currency.
        if (baseCurrencyId == null || baseCurrencyId.compareTo(0L) == 0) {
            throw new KDBizException(ResManager.loadKDString("请联系管理员设置本位币",
                    "DailyBillServiceHelper_0", "fi-er-formplugin", new Object[0]));
        }
        // For example, old 1 and base 1 leave the bill as it is; old null or old 2 with base 1
        // clears the data and sets the currency to 1.
        if (oldCurrency == null || !oldCurrency.equals(baseCurrencyId)) {
            //切换本位币，清理单据一些数据
            DailyBillServiceHelper.clearFormData(view, model);
            updateCurrency(model, baseCurrencyId);
        }
    }

    //更新表头的币别
    private static void updateCurrency(IDataModel model, Long baseCurrencyId) {
        model.setValue("currency", baseCurrencyId);

        // Only forms that define iscurrency take this step; the flag ends with the same value it
        // started with.
        if (model.getProperty("iscurrency") != null) {

            Boolean iscurrency = (Boolean) model.getValue("iscurrency");
            // 先取反再还原，触发多币种字段的值变化
            model.setValue("iscurrency", !iscurrency);
            model.setValue("iscurrency", iscurrency);
        }


    }

    /**
     * 清除数据
     */
    private static void clearFormData(IFormView view, IDataModel model) {
        String entityId = view.getEntityId();
        if (ErEntityTypeUtils.isTripReqBill(entityId) || ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            //差旅的行程费用明细也需要清空掉
            //清空行程费用明细
            int tripCount = model.getEntryRowCount("tripentry");
            // One index per existing row, for example 3 rows give [0, 1, 2]; outLog gets the same
            // indices before the rows are deleted, so it still sees them.
            int[] tripIndexs = IntStream.range(0, tripCount).toArray();
            InvoiceUtils.outLog(model, "tripentry", tripIndexs);
            model.deleteEntryRows("tripentry", tripIndexs);
            if(model.getProperty("entryentity") != null){
                view.updateView("entryentity");
            }
            // Only reimbursements carry the write-off entries, so trip requests skip this step.
            if(ErEntityTypeUtils.isTripReimburseBill(entityId)){
                //清空核销申请分录
                model.deleteEntryData("writeoffapply");
                model.deleteEntryData("writeofftriprelate");
            }
            // tripentry is empty at this point, so initEntryForNewTripReim always creates its row
            // here; other bills only get a full view refresh.
            if (isNewTripReim(model)) {
                //初始化行程明细
                initEntryForNewTripReim(model);
            } else {
                view.updateView();
            }
        } else {
            //差旅的申请单没有费用分录
            DynamicObjectCollection expenseentryentity = model.getEntryEntity("expenseentryentity");
            if (expenseentryentity != null) {
                // Each row is reset to the header currency, which is still the old one, with rate
                // "1.0" and amount zero, and the whole entry is deleted afterwards, so the data
                // ends with no expense rows.
                for (int i = 0; i < expenseentryentity.size(); i++) {
                    model.setValue("entrycurrency", model.getValue("currency"), i);
                    model.setValue("exchangerate", "1.0", i);
                    model.setValue("expenseamount", BigDecimal.ZERO, i);
                }
                model.deleteEntryData("expenseentryentity");
                view.updateView("expenseentryentity");
            }
        }
        // Each optional entry is cleared only when the entity type defines it, so one method
        // serves bill types with different entries.
        if (model.getDataEntityType().getProperty("invoiceentry") != null) {
            model.deleteEntryData("invoiceentry");
        }

        if (model.getDataEntityType().getProperty("invoiceitementry") != null) {
            model.deleteEntryData("invoiceitementry");
        }

        if (model.getDataEntityType().getProperty("invoiceandexpense") != null) {
            model.deleteEntryData("invoiceandexpense");
        }
        if (model.getDataEntityType().getProperty("accountentry") != null) {
            model.deleteEntryData("accountentry");
            // On mobile the account section is also hidden once its rows are gone.
            if (view instanceof IMobileView) {
                view.setVisible(false,"accountflexhead","accountentry","btn_account_add");
            }
        }
        if (model.getDataEntityType().getProperty("withholdingentry") != null) {
            model.deleteEntryData("withholdingentry");
        }

        if (model.getDataEntityType().getProperty("expenseentryentity_rule") != null) {
            model.deleteEntryData("expenseentryentity_rule");
        }


    }

    /**
     * Unlike the DynamicObject overload, this one first checks that the model defines billkind.
     */
    public static boolean isNewTripReim(IDataModel model) {
        return model.getProperty("billkind") != null && "1".equals(model.getValue("billkind"));
    }

    public static boolean isNewTripReim(DynamicObject dataEntity) {
        return "1".equals(dataEntity.get("billkind"));
    }



    /**
     * 初始化新版差旅报销分录数据
     */
    public static void initEntryForNewTripReim(IDataModel model) {
        // The value is the row count; because the code goes on only when it is 0, index 0 used
        // below is the row created by createNewEntryRow.
        int entryCurrentRowIndex = model.getEntryRowCount("tripentry");
        if (entryCurrentRowIndex == 0) {
            int rowIndex = model.createNewEntryRow("tripentry");
            // With no applier, the header is first filled with defaults built for the current
            // user.
            if (model.getValue("applier") == null) {
                Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getUserId()));
                CoreBaseBillServiceHelper.initObjByMap(model, billMap);
            }
            //差旅币别
            if (model.getValue("tripcurrency", entryCurrentRowIndex) == null) {
                // An existing trip currency on the new row is kept; otherwise the base currency of
                // company and cost company is used.
                Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(model.getValue("company"),
                        model.getValue("costcompany"));
                model.setValue("tripcurrency", baseCurrencyId, entryCurrentRowIndex);
            }

            CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(model, rowIndex);
        }
    }

}
