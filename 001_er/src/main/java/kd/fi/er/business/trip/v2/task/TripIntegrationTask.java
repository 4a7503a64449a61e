/*
 * Scheduled task that takes a "number" from the job parameters and passes it to
 * TripCommonUtil.invoke with three null arguments and an empty parameter map, logging the start, a
 * skip, any failure and the end of the run.
 */
package kd.fi.er.business.trip.v2.task;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * description: 商旅集成任务 <br>
 *
 */
public class TripIntegrationTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(TripIntegrationTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("商旅集成,调度任务执行开始：{}",JSON.toJSONString(map));

        try{
            // A missing or empty number ends the run early, so the closing log line is not written
            // in that case.
            if(null == map.get("number") || map.get("number").toString().isEmpty()){
                logger.info("商旅集成,调度任务,number为空。");
                return;
            }
            String number = map.getOrDefault("number", "").toString();
            Map<String,Object> params = new HashMap<>();
            TripCommonUtil.invoke(null,null,null,number,params);
        }catch(Exception e){
            // An exception from the call is logged here and not rethrown, so the scheduler sees
            // the run as finished.
            logger.error("商旅集成,调度任务执行失败:{}", ThrowableHelper.toString(e));
        }
        logger.info("商旅集成,调度任务执行结束。");
    }
}
