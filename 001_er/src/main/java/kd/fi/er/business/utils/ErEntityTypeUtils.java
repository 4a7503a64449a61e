/*
 * Maps a bill's entity id to an EntityTypeEnum constant and answers "is this bill of kind X"
 * questions from that mapping. getEntityType checks a fixed in-memory table first. On a miss it
 * retries without a "_mob" suffix, then falls back to a settings record read through the
 * business-data cache. Almost every is* predicate, and getBillType through them, goes through
 * getEntityType, so all of them share that lookup order. The two "Share" predicates instead
 * compare the id to a fixed string.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

import org.apache.commons.lang3.StringUtils;

public class ErEntityTypeUtils {

    /**
     * Built-in id-to-type table, filled once by initEntityType in the static initializer and only
     * read afterwards; a capacity of 30 leaves room for the 21 entries put into it.
     */
    private static final Map<String, EntityTypeEnum> map = new HashMap<>(30);

    /**
     * Selects the single settings record whose number is "setting"; it is built once and reused by
     * every loadFromDB call.
     */
    private static QFilter qFilter;

    static {
        // The map field is declared above this block, so it already exists when initEntityType
        // fills it; moving the block above that declaration would hand initEntityType a null map.
        initEntityType();
        qFilter = new QFilter("number", "=", "setting");
    }

    /**
     * Returns null for a null or blank id, or when none of the three sources knows it. For
     * example, "er_tripreqbill_mob" misses the table, becomes "er_tripreqbill", and resolves to
     * TRIPREQBILL without touching the database.
     */
    public static EntityTypeEnum getEntityType(String entityId) {
        EntityTypeEnum entityTypeEnum = null;
        if (StringUtils.isNotBlank(entityId)) {
            entityTypeEnum = map.get(entityId);
            if (entityTypeEnum == null) {
                // 移动端扩展
                if (entityId.endsWith("_mob")) {
                    // String.replace removes every occurrence of "_mob", not only the trailing
                    // one, and the stripped id is also what is passed to loadFromDB.
                    entityId = entityId.replace("_mob", "");
                    entityTypeEnum = map.get(entityId);
                }
                // A database result is returned but never put into the map, so each call for an id
                // outside the table repeats the settings lookup.
                if (entityTypeEnum == null) {
                    // 去数据库中查询一次
                    entityTypeEnum = loadFromDB(entityId);
                }
            }
        }
        return entityTypeEnum;
    }


    /**
     * Reads the entity type and entity id of every settings entry and returns the type of the
     * first entry whose id matches; it returns null when the record is absent or no entry matches.
     */
    private static EntityTypeEnum loadFromDB(String entityId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_entitytype_setting"
                , "id,entryentity.entitytype,entryentity.entityid"
                , new QFilter[]{qFilter});
        if (setting != null) {
            DynamicObjectCollection collection = setting.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject entry = collection.get(i);
                // Spaces are stripped only from the stored id, so "er_my bill" in the settings
                // matches a caller's "er_mybill", but not the other way round.
                if (entityId.equals(entry.getString("entityid").replaceAll(" ", ""))) {
                    return convertEnum(entry.getString("entitytype"));
                }
            }
        }
        return null;
    }

    private static EntityTypeEnum convertEnum(String entityType) {
        // Enum.valueOf needs the stored text to equal a constant name exactly; any other value
        // throws IllegalArgumentException out of getEntityType.
        return EntityTypeEnum.valueOf(entityType);
    }

    /**
     * Built-in ids take priority: an id listed here never reaches the settings record, even if
     * that record maps it to another type.
     */
    private static void initEntityType() {
        map.put("er_tripreqbill", EntityTypeEnum.TRIPREQBILL);
        map.put("er_tripreimbursebill", EntityTypeEnum.TRIPREIMBURSEBILL);
        map.put("er_dailyapplybill", EntityTypeEnum.DAILYAPPLYBILL);
        map.put("er_dailyloanbill", EntityTypeEnum.DAILYLOANBILL);
        map.put("er_dailyreimbursebill", EntityTypeEnum.DAILYREIMBURSEBILL);
        map.put("er_publicreimbursebill", EntityTypeEnum.PUBLICREIMBURSEBILL);

        map.put("er_repaymentbill", EntityTypeEnum.REPAYMENTBILL);

        map.put("er_prepaybill", EntityTypeEnum.PREPAYBILL);

        map.put("er_applyprojectbill", EntityTypeEnum.APPLYPROJECTBILL);

        map.put("er_withholdingbill", EntityTypeEnum.WITHHOLDINGBILL);
        map.put("er_expense_recordbill", EntityTypeEnum.EXPENSERECORDBILL);
        map.put("er_trip_recordbill", EntityTypeEnum.TRIPRECORDBILL);

        map.put("er_applypaybill", EntityTypeEnum.ER_APPLYPAYBILL);
        // 费用申请单
        map.put("er_reimctlapplybill", EntityTypeEnum.REIMCTLAPPLYBILL);
        // 成本预估单
        map.put("er_costestimatebill", EntityTypeEnum.COSTESTIMATEBILL);

        // 费用分摊单
        map.put("er_expensesharebill", EntityTypeEnum.EXPENSESHAREBILL);
        // 日常用车单
        map.put("er_dailyvehiclebill", EntityTypeEnum.DAILYVEHICLEBILL);
        // 支票打印
        map.put("er_checkingpaybill", EntityTypeEnum.CHECKINGPAYBILL);
        // 合同申请单
        map.put("er_contractbill", EntityTypeEnum.CONTRACTBILL);
        // 就餐申请
        map.put("er_mealapplication_bill", EntityTypeEnum.MEAL_APPLICATION_BILL);
        // 科目变更
        map.put("er_accountchangebill", EntityTypeEnum.ACCOUNTCHANGEBILL);


    }

    public static boolean isDailyReimburseBill(String entityId) {
        return EntityTypeEnum.DAILYREIMBURSEBILL == getEntityType(entityId);
    }

    /**
     * Exact string match that bypasses getEntityType, so neither the "_mob" stripping nor the
     * settings fallback applies here.
     */
    public static boolean isDailyReimburseBillShare(String entityId) {
        return "er_dailyreimbursebil_ssc".equals(entityId);
    }

    public static boolean isDailyLoanBill(String entityId) {
        return EntityTypeEnum.DAILYLOANBILL == getEntityType(entityId);
    }

    public static boolean isDailyApplyBill(String entityId) {
        return EntityTypeEnum.DAILYAPPLYBILL == getEntityType(entityId);
    }

    public static boolean isPublicReimburseBill(String entityId) {
        return EntityTypeEnum.PUBLICREIMBURSEBILL == getEntityType(entityId);
    }

    public static boolean isPublicReimburseBillShare(String entityId) {
        return "er_publicreimburse_ssc".equals(entityId);
    }

    public static boolean isTripReqBill(String entityId) {
        return EntityTypeEnum.TRIPREQBILL == getEntityType(entityId);
    }

    public static boolean isTripReimburseBill(String entityId) {
        return EntityTypeEnum.TRIPREIMBURSEBILL == getEntityType(entityId);
    }

    /**
     * 还款单
     */
    public static boolean isRepaymentBill(String entityId) {
        return EntityTypeEnum.REPAYMENTBILL == getEntityType(entityId);
    }

    public static boolean isPrePayBill(String entityId) {
        return EntityTypeEnum.PREPAYBILL == getEntityType(entityId);
    }

    /**
     * 事项申请单
     */
    public static boolean isApplyProjectBill(String entityId) {
        return EntityTypeEnum.APPLYPROJECTBILL == getEntityType(entityId);
    }

    /**
     * 代扣单
     */
    public static boolean isWithholdingBill(String entityId) {
        return EntityTypeEnum.WITHHOLDINGBILL == getEntityType(entityId);
    }

    /**
     * 费用录入单
     */
    public static boolean isExpenseRecordBill(String entityId) {
        return EntityTypeEnum.EXPENSERECORDBILL == getEntityType(entityId);
    }

    /**
     * 差旅报销录入单
     */
    public static boolean isTripRecordBill(String entityId) {
        return EntityTypeEnum.TRIPRECORDBILL == getEntityType(entityId);
    }

    public static boolean isApplyPayBill(String entityId) {
        return EntityTypeEnum.ER_APPLYPAYBILL == getEntityType(entityId);
    }


    public static boolean isReimCtlApplyBill(String entityId) {
        return EntityTypeEnum.REIMCTLAPPLYBILL == getEntityType(entityId);
    }

    public static boolean isCostEstimateBill(String entityId) {
        return EntityTypeEnum.COSTESTIMATEBILL == getEntityType(entityId);
    }

    /**
     * 日常用车单
     */
    public static boolean isDailyVehicleBill(String entityId) {
        return EntityTypeEnum.DAILYVEHICLEBILL == getEntityType(entityId);
    }



    public static boolean isShareBill(String entityId) {
        return EntityTypeEnum.EXPENSESHAREBILL == getEntityType(entityId);
    }

    public static boolean isCheckingpayBill(String entityId) {
        return EntityTypeEnum.CHECKINGPAYBILL == getEntityType(entityId);
    }

    public static boolean isContractBill(String entityId) {
        return EntityTypeEnum.CONTRACTBILL == getEntityType(entityId);
    }

    public static boolean isMealApplicationBill(String entityId) {
        return EntityTypeEnum.MEAL_APPLICATION_BILL == getEntityType(entityId);
    }

    public static boolean isAccountChangeBill(String entityId){
        return EntityTypeEnum.ACCOUNTCHANGEBILL == getEntityType(entityId);
    }

    public static boolean isStakeholderChangeBill(String entityId) {
        // STAKEHOLDERCHANGEBILL is not put into the built-in table, so this is true only when the
        // settings record maps the id to that constant.
        return EntityTypeEnum.STAKEHOLDERCHANGEBILL == getEntityType(entityId);
    }
    public static boolean isCostEstimatebill(String entityId){
        return EntityTypeEnum.COSTESTIMATEBILL == getEntityType(entityId);
    }

    /**
     * Checks run in the order daily, public, then trip reimbursement, and the first match wins;
     * any other type, or an unknown id, yields null. An unknown id can therefore query the
     * settings record up to three times.
     */
    public static BillExpenseInfoFildKeyType getBillType(String entityId) {
        BillExpenseInfoFildKeyType type = null;
        if (isDailyReimburseBill(entityId)) {
            type = BillExpenseInfoFildKeyType.DailyReimburse;
        } else if (isPublicReimburseBill(entityId)) {
            type = BillExpenseInfoFildKeyType.PublicReimburse;
        } else if (isTripReimburseBill(entityId)) {
            type = BillExpenseInfoFildKeyType.TripReimburse;
        }

        return type;
    }
}
