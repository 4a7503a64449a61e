package kd.fi.er.business.tripstd.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.TripStandardModel;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripStandardDetail;

/**
 * Service contract for travel standards: traffic levels, vehicle cabin levels, accommodation
 * standards and standard amounts, looked up by user, currency, area and company.
 */
public interface IErTripStdService {

    /**
     * 根据用户获取交通级别标准
     *
     * @param userId        用户id
     * @return 交通级别标准
     */
    @Deprecated
    DynamicObject getReimburseLevelByUserId(Long userId);

    /**
     * 根据用户获取交通级别标准
     *
     * @param userId        用户id
     * @param currencyId    币别id
     * @return 交通级别标准
     */
    DynamicObject getReimburseLevelByUserId(Long userId,Long currencyId);

    /**
     * 根据用户获取交通级别标准，
     * 可在内存中进行缓存
     *  @param userId        用户id
     * @param currencyId    币别id
     * @param preCalContext 行程标准预计算上下文
     */
    DynamicObject getReimburseLevelByUserId(Long userId,Long currencyId, StdPreCalContext preCalContext);

    /**
     * 根据用户，出差地区，费用项目获取住宿综合标准
     *
     * @param userId                 用户
     * @param companyId              公司
     * @param currencyId             币别
     * @param tripAreaId             出差地点
     * @param tripExpenseItemId      费用项目
     * @return                       住宿综合标准基础页面
     */
    default DynamicObject getAccmodationStd(Long userId,Long companyId,Object currencyId,Object tripAreaId,Object tripExpenseItemId){
        // Default returns null, so callers must treat null as "no accommodation standard" unless
        // an implementation overrides this.
        return null;
    }

    /**
     * 根据用户，出差地区，费用项目获取住宿综合标准
     *
     * @param userId                 用户
     * @param companyId              公司
     * @param currencyId             币别
     * @param tripAreaId             出差地点
     * @param tripExpenseItemId      费用项目
     * @param stdPreCalContext       行程标准预计算上下文
     */
    default DynamicObject getAccmodationStd(Long userId,Long companyId,Object currencyId,Object tripAreaId,Object tripExpenseItemId, StdPreCalContext stdPreCalContext){
        // Same default as the overload without context: null unless overridden, and the context is
        // ignored here.
        return null;
    }

    /**
     * 根据用户获取交通工具级别标准
     *
     * @param userId        用户id
     * @param vehicleType   交通工具
     * @param currencyId    币别id
     * @return 交通工具级别标准
     */
    DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType,Long currencyId);
    /**
     * 根据用户获取交通工具级别标准,逻辑跟getVehicleStdByUserIdAndVehicleType一致，只是方法入参添加了上下文参数
     *  @param userId        用户id
     * @param vehicleType   交通工具     0飞机,2火车
     * @param currencyId    币别id
     * @param preCalContext 行程标准预计算上下文
     * @return 交通工具级别标准
     */
    DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType,Long currencyId, StdPreCalContext preCalContext);

    /**
     * 根据用户获取住宿标准
     *
     * @param userId        用户id
     * @param currencyId    币别id
     * @return 住宿标准
     */
    DynamicObject[] getAccmodationStdByUserId(Long userId, Long currencyId);

    /**
     *
     * @param userId            用户id
     * @param currencyId        币别id
     * @param standardTypeList  支持同时获取多种标准类型，例如 【 差旅标准 】 / 【 类别标准 】 / [ 级别标准 ]
     * @param vehicleType       交通工具
     * @return                  用户行程标准信息【{vehicleLevelposition=飞机准出舱, userId=66107054}】
     *
     */
    TripStandardModel getUserTripStandard(Long userId, Long currencyId, List<String> standardTypeList, String vehicleType);

    /**
     *  根据用户以及单据类型追踪用户
     * @param userId            用户id
     * @param sourceBillType    源单类型
     * @return                  用户
     */
    List<DynamicObject> getIncludeEmployeeByUserIdAndSourceBillType(Long userId, String sourceBillType);

    /**
     * 根据费用项目名称查询费用项目
     * @param name  费用项目名称
     * @return      费用项目
     */
    DynamicObject getExpenseItemByName(String name);

    /**
     *  根据用户、行程地点[国际/国内]、城市、交通工具等级、币别 获取标准金额
     * @param  userId       用户id
     * @param  currencyId   币别id
     * */
    BigDecimal getTripStandardAmount(Long userId, String vehicleType, String areaId, String cityId, Long currencyId);

    /**
     * 根据用户获取当前时间生效的标准明细信息
     * @param userId      用户id
     * @param currencyId  币别id
     * @return            标准明细
     *
     */
    List<TripStandardDetail> getTripStandardDetailList(Long userId, Long currencyId);

    /**
     * 根据行程区域、交通工具、交通工具等级从标准明细找到对应的标准
     * @param vehicleLevelPosition 交通工具级别
     * @param vehicleType          交通工具
     * @param tripArea             行程区域
     * @param tripStandardDetails  标准明细
     */
    BigDecimal getTripStandardAmountByStandardDetail(String vehicleLevelPosition, String vehicleType,String tripArea, List<TripStandardDetail> tripStandardDetails);

    /**
     * 根据城市特征维度和公司获取行程区域
     * @param  cityId 城市（特征维度）
     * @param  companyId 公司
     * @return 行程区域
     */
    DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long companyId);

    /**
     * 根据用户获取交通工具级别标准,并控制只能选取最小值及以上级别
     * @param userId        用户id
     * @param vehicleType   交通工具     0飞机,2火车
     * @param currencyId    币别id
     * @return 交通工具级别标准
     */
    List<String> getAllowedCabinsByVehicleType(Long userId, Long currencyId, String vehicleType);

    /**
     * 根据用户获取交通工具对应级别标准中最大级别
     * @param userId        用户id
     * @param vehicleType   交通工具     0飞机,2火车
     * @param currencyId    币别id
     * @return 交通工具对应的最大级别标准
     */
    String getHighestLevelCabinByVehicleType(Long userId, Long currencyId, String vehicleType);

    /**
     * 根据用户获取差旅标准信息
     * @param userId        用户id
     * @param companyId     公司id
     * @return 获取差旅标准信息
     */
    List<DynamicObject> getTripStdEntryByUserIdAndCompanyId(Long userId, Long companyId);

    /**
     * 根据行程区域、交通工具、交通工具等级从差旅标准明细找到对应的标准
     * @param vehicleLevelPosition 交通工具级别
     * @param vehicleType          交通工具
     * @param tripArea             行程区域
     * @param tripStandardDetails  标准明细
     */
    BigDecimal getTripStandardAmountByTripArea(String vehicleLevelPosition, String vehicleType,String tripArea, List<TripStandardDetail> tripStandardDetails);
    /**
     * 根据行程区域、交通工具、交通工具等级从差旅标准明细找到对应的标准
     * @param vehicleLevelPosition 交通工具级别
     * @param vehicleType          交通工具
     * @param tripArea             行程区域
     * @param tripStandardDetails  标准明细
     */
    TripStandardDetail getTripStandardByTripArea(String vehicleLevelPosition, String vehicleType, String tripArea, List<TripStandardDetail> tripStandardDetails);


}
