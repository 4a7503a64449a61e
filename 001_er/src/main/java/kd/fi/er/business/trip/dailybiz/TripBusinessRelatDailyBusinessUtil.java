/*
 * Helpers that link travel orders with expense data: choosing a traveler id by order form, and
 * loading enabled travel expense items under the company's base-data control filter. Two
 * deprecated members carry no logic.
 */
package kd.fi.er.business.trip.dailybiz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅订单与差旅相关单据工具类
 *
 */
public class TripBusinessRelatDailyBusinessUtil {
    private static final Log logger = LogFactory.getLog(TripBusinessRelatDailyBusinessUtil.class);

    /**
     * Deprecated; always returns an empty string, whatever bill is passed.
     */
    @Deprecated
    public static String getNotUsedOrderWarningStr(Object reqBill) {
        return "";
    }

    /**
     * @param dynamicObjects
     */
    @Deprecated
    public static void updateTripreimbursebill(DynamicObject[] dynamicObjects) {

    }

    /**
     * 获取订单旅客id
     * @param orderBill 订单
     * @return
     */
    public static Long getOrderTravelerId(DynamicObject orderBill) {
        // Zero means no traveler found and sends the method to the booker fallback below.
        Long sourcetravelerId = 0L;
        String orderFormId = orderBill.getDynamicObjectType().getName();
        // 餐补的不取
        if (!StringUtils.equals(orderFormId, "er_mealbill")) {
            // Train and vehicle orders keep the traveler in passeger_id, and the other non-meal
            // orders keep it in sourcetravelerid_id.
            if (StringUtils.equals(orderFormId, "er_trainbill")
                    || StringUtils.equals(orderFormId, "er_vehiclebill")) {
                sourcetravelerId = orderBill.getLong("passeger_id");
            } else {
                sourcetravelerId = orderBill.getLong("sourcetravelerid_id");
            }
            logger.info("商旅集成,获取订单旅客,sourcetravelerId:" + sourcetravelerId);
            sourcetravelerId = sourcetravelerId == null ? 0L : sourcetravelerId;

        }

        // Meal orders always reach this fallback, and other orders reach it when the traveler is
        // zero. For example a meal order returns its sourcebookedid_id, or 0 if that is null.
        if (sourcetravelerId == 0L) {
            Long sourcebookId = orderBill.getLong("sourcebookedid_id");
            sourcetravelerId = sourcebookId == null ? 0L : sourcebookId;
        }
        return sourcetravelerId;
    }

    /**
     * 获取指定的费用类型
     * @param operationType 操作类型
     * @param companyId 企业id
     * @return
     */
    public static DynamicObject getExpenseitemByOrder(String operationType, Long companyId) {
        DynamicObject result = null;
        // 获取受控的费用项目
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
        if (baseDataFilter != null) {
            // operationType is matched as a substring of the stored operation type, and only
            // enabled items are loaded.
            baseDataFilter.and(new QFilter("operationtype", "like", '%' + operationType + '%')
                    .and(new QFilter("enable", "=", "1")));
            DynamicObject[] tripexpenseitemids = BusinessDataServiceHelper.load("er_tripexpenseitem",
                    "id,attribute,expenseitemicon,taxrate", new QFilter[] { baseDataFilter });

            if (tripexpenseitemids != null && tripexpenseitemids.length > 0) {

                // Only the first loaded item is returned. Null is returned when the company has no
                // base-data filter or nothing matches.
                result = tripexpenseitemids[0];
            }
        }
        return result;
    }

    /**
     * 获取启用的差旅费用项目
     * @param companyId 企业id
     * @return
     */
    public static DynamicObject[] getExpenseitemByOrder(Long companyId) {
        // Null, not an empty array, is returned when there is no base-data filter or no enabled
        // item.
        DynamicObject[] result = null;
        // 获取受控的费用项目
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
        if (baseDataFilter != null) {
            baseDataFilter.and(new QFilter("enable", "=", "1"));
            DynamicObject[] tripexpenseitems = BusinessDataServiceHelper.load("er_tripexpenseitem",
                    "id,attribute,expenseitemicon,taxrate,operationtype", new QFilter[] { baseDataFilter });

            if (tripexpenseitems != null && tripexpenseitems.length > 0) {
                result = tripexpenseitems;

            }
        }
        return result;
    }
}
