/*
 * Loads the selected trip requisition bills and takes the reimbursement mode, card or grid, from
 * the company parameter of the first bill. The mode picks the push target form (mobile or web). It
 * is also written into each requisition's billkind and saved. companyIsSame checks the company mix
 * of the selection.
 */
package kd.fi.er.business.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.model.trip.TripReimburseOpenType;

/**
 * 出差申请单下推差旅报销单：按申请单公司的差旅报销模式决定目标单据
 */
public class TripReimburseTypeControlUtils {

    private static final String TRIPREQBILL = "er_tripreqbill";

    /**
     * 网格式差旅报销单的单据类型(billkind)
     */
    private static final String BILLKIND_GRID = "1";

    /**
     * Card is written for every mode other than GRID.
     */
    private static final String BILLKIND_CARD = "0";

    /**
     * 所选出差申请单的公司不一致时返回true（此时不允许一起下推）
     */
    public static boolean companyIsSame(List<Long> tripReqBillIds) {
        // A bill without a company adds null to the set, so companies {A, null} give size 2 and
        // the method returns true.
        Set<Object> companies = loadBills(tripReqBillIds, "id,company").stream()
                .map(bill -> bill.getDynamicObject("company") == null ? null : bill.getDynamicObject("company").getPkValue())
                .collect(Collectors.toSet());
        // An empty or single-company selection gives false.
        return companies.size() > 1;
    }

    /**
     * 下推的目标报销单：按第一张申请单公司的差旅报销模式
     */
    public static String getTripReqBillReimType(List<Long> tripReqBillIds, boolean isMobile) {
        TripReimburseOpenType openType = getOpenType(tripReqBillIds);
        return isMobile ? openType.getMobFormId() : openType.getFormId();
    }

    /**
     * 把差旅报销模式记到申请单的单据类型(billkind)上，下推时带到报销单
     */
    public static void setTripReqBillReimType(List<Long> tripReqBillIds) {
        // getOpenType loads the bills itself, and loadBills loads them again for billkind.
        String billKind = getOpenType(tripReqBillIds) == TripReimburseOpenType.GRID ? BILLKIND_GRID : BILLKIND_CARD;
        List<DynamicObject> bills = loadBills(tripReqBillIds, "id,billkind");
        bills.forEach(bill -> bill.set("billkind", billKind));
        // All requisitions are saved in one call with the same billkind.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    private static TripReimburseOpenType getOpenType(List<Long> tripReqBillIds) {
        List<DynamicObject> bills = loadBills(tripReqBillIds, "id,company");
        // With no bills, or a first bill without a company, the mode falls back to CARD.
        if (bills.isEmpty() || bills.get(0).getDynamicObject("company") == null) {
            return TripReimburseOpenType.CARD;
        }
        // Only the first bill's company decides the mode for the whole list.
        Long companyId = (Long) bills.get(0).getDynamicObject("company").getPkValue();
        return TripReimburseOpenType.getTripReimburseOpenType(SystemParamterUtil.getTripReimburseType(companyId));
    }

    private static List<DynamicObject> loadBills(List<Long> tripReqBillIds, String selectFields) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(TRIPREQBILL, selectFields,
                new QFilter[] { new QFilter("id", "in", tripReqBillIds) });
        return Arrays.asList(bills);
    }
}
