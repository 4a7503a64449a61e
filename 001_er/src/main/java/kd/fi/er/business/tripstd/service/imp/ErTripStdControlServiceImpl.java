/*
 * Answers trip-standard control questions without recomputing any standard. The subsidy day count
 * is adjusted by the company's subsidy-day setting, and calDaycount passes that setting to
 * addDaysBySubsidiesDayControl. The over-standard checks only read flags that are already marked
 * on the expense entry row.
 */
package kd.fi.er.business.tripstd.service.imp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

/**
 * 差旅标准控制。超标结果取自单据编辑时按差旅标准标记在费用明细上的超标标识：
 * 座位等级超标记在 isovervhcstd，金额超标记在 isover（"1"）。
 */
public class ErTripStdControlServiceImpl implements IErTripStdControlService {

    @Override
    public BigDecimal calDaycount(long dayCount, Long companyId) {
        // For example, 3 days with the add-half setting gives 3.5, with the add-one setting gives
        // 4, and with any other setting stays 3.
        return addDaysBySubsidiesDayControl(new BigDecimal(dayCount), ErCommonUtils.getSubsidiesDays(companyId));
    }

    /**
     * 按补贴天数计算方式调整天数：加一天、加半天或不变；未知的计算方式不调整
     */
    public BigDecimal addDaysBySubsidiesDayControl(BigDecimal days, int subsidiesDayControl) {
        if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
            return days.add(BigDecimal.ONE);
        }
        if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
            return days.add(new BigDecimal("0.5"));
        }
        return days;
    }

    @Override
    public boolean checkCabinIsOver(DynamicObject entry, Long userId, Long companyId) {
        // The property lookup runs first, so an entry type without isovervhcstd gives false and
        // getBoolean is never reached.
        return entry.getDataEntityType().getProperties().get("isovervhcstd") != null
                && entry.getBoolean("isovervhcstd");
    }

    @Override
    public boolean checkTripStandardAmountIsOver(DynamicObject tripEntry, DynamicObject entry, Long companyId,
                                                 Long userId) {
        // Only the exact string "1" counts as over standard; null or any other value gives false.
        return "1".equals(entry.getString("isover"));
    }
}
