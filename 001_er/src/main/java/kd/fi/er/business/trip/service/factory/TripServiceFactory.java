/*
 * Resolves a travel-supplier flag to an ITripService singleton. Five built-in flags go straight to
 * their classes' getInstance. Any other flag is first translated through the standard service
 * mapping from TripCommonUtil and then loaded by reflection, so further suppliers can be plugged
 * in by class name.
 */
package kd.fi.er.business.trip.service.factory;

import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.ctrip.CTripService;
import kd.fi.er.business.trip.supplier.didi.DiDiTripService;
import kd.fi.er.business.trip.supplier.meituan.MeiTuanTripService;
import kd.fi.er.business.trip.supplier.travelno1.TTripService;
import kd.fi.er.business.trip.supplier.zte.ETripService;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TripServiceFactory {

	private static final Log logger = LogFactory.getLog(TripServiceFactory.class);

    public static ITripService getTripService(String tripFlag) {
         //判断是否为空
        if (StringUtils.isBlank(tripFlag)) {
            logger.error(String.format("商旅集成,入参不允许为空:[%s] ", tripFlag));
        }
        // The mapped class name is used only in the default branch; the five built-in flags ignore
        // the mapping entirely.
        String tripClass = getTripClassByFlag(tripFlag);
        logger.info("商旅集成,获取的对应服务类, key: {}, value : {}", tripFlag, tripClass);
        switch (tripFlag) {
            case "CTripService":
                return CTripService.getInstance();
            case "ETripService":
                return ETripService.getInstance();
            case "TTripService":
                return TTripService.getInstance();
            case "DiDiTripService":
                return DiDiTripService.getInstance();
            case "MeiTuanTripService":
                return MeiTuanTripService.getInstance();
            default:
                try {
                    // The target class must declare its own static no-argument getInstance,
                    // because getDeclaredMethod does not see inherited methods and invoke(null)
                    // needs a static method. Any failure, including a bad cast of the result,
                    // becomes a KDBizException.
                    Class<?> clazz = Class.forName(tripClass);
                    Method getInstance = clazz.getDeclaredMethod("getInstance");
                    return (ITripService) getInstance.invoke(null);
                } catch (Exception e) {
                    logger.error(String.format("商旅集成,当前服务商:[%s] 实例化处理类失败:%s,请检查处理类是否已部署到环境中或处理类是否存在无参构造器!", tripFlag, e));
                    throw new KDBizException(ResManager.loadKDString("字段映射，处理类不存在或处理类没有无参构造器,请联系管理员检查并重新部署处理类。", "TripServiceFactory_1", "fi-er-business", new Object[0]));
                }
        }
    }

    private static String getTripClassByFlag(String tripFlag) {
        if (StringUtils.isEmpty(tripFlag)) {
            return null;
        }
        // Falls back to the flag itself when the mapping has no entry. For example, flag
        // "a.b.XTripService" with no entry loads the class of that name.
        String tripClass = TripCommonUtil.getStandtripsrevice().get(tripFlag);
        if (StringUtils.isEmpty(tripClass)) {
            tripClass = tripFlag;
        }
        return tripClass;
    }
}
