/*
 * Scheduled job that, when the Ctrip supplier is enabled, loads the Ctrip invoice order bills
 * whose invoice status is "2". It groups the bill ids by account id and hands the groups to the
 * Ctrip trip service to fetch invoice details. executeTask dispatches this same class as a
 * business job that runs under the current request's user.
 */
package kd.fi.er.business.trip.task.ctrip;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * @description: 通过发票请求单ID主动获取发票对应的明细信息
 **/

public class CTripGetInvoiceDetailTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CTripGetInvoiceDetailTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //1.获取商旅服务商是否启用
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());
        // Checked first, so a disabled supplier costs no query and no bill is touched.
        if (!isEnble){
            logger.info("商旅集成,携程服务商未启用,调度任务未执行");
            return;
        }
        logger.info("商旅集成,携程发票接收,调度任务开始,executeGetInvoiceDetailTask");
        // 2.获取未完成(发票状态为出票中)的发票订单数据
        QFilter filter = new QFilter("invoicestatus","=", "2").and(new QFilter("server","=",Supplier.XIECHENG.getValue()));
        DynamicObject[] dys = ErDaoFactory.getInstance("er_invoiceorderbill").query(filter);
        //3.获取商旅服务实例
        ITripService tripService = TripServiceFactory.getTripService("CTripService");
        if(dys == null || dys.length == 0){
            return;
        }
        //4.按集团来维度拆分成多组数据
        Map<String, List<Object>> params = Stream.of(dys).collect(Collectors.groupingBy(v->v.getString("accountid"), Collectors.mapping(v->v.getString("id"), Collectors.toList())));
        logger.info("商旅集成,携程发票接收,调度任务入参:"+ JSON.toJSONString(params));
        if (null == params || params.size() == 0) {
            return;
        }
        // Any exception from the service is logged and not rethrown, so the scheduled run itself
        // ends normally.
        try {
            //5.调用携程服务实例获取详情
            tripService.getInvoiceDetail(params);
        }catch (Exception e){
            logger.error("商旅集成,携程发票接收,调度任务失败:",e );
        }

    }
    /**
     * 以当前用户身份派发本调度任务
     */
    public static void executeTask() {
        JobInfo job = new JobInfo();
        // A fixed id, so every dispatch uses the same job id whichever user starts it.
        job.setId("GetInvoiceDetailTask");
        job.setName(ResManager.loadKDString("获取携程发票定时任务", "CTripGetInvoiceDetailTask_0", "fi-er-business"));
        job.setJobType(JobType.BIZ);
        job.setTaskClassname(CTripGetInvoiceDetailTask.class.getName());
        // The job runs as the user of the calling request. parseLong throws NumberFormatException
        // if that user id is not numeric.
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        JobClient.dispatch(job);
    }
}
