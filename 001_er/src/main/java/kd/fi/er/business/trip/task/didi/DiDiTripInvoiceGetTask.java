/*
 * Scheduled job that, when the DiDi supplier is enabled, queries DiDi invoice order bills with
 * invoice status "2" and an invoice number. It groups the full query rows by invoice code and
 * passes them to the DiDi trip service to fetch invoice details. The lists hold the queried rows
 * themselves rather than ids, so the service reads its data from the fields selected here.
 */
package kd.fi.er.business.trip.task.didi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * @description: 通过发票订单主动获取发票对应的明细信息
 **/
public class DiDiTripInvoiceGetTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DiDiTripInvoiceGetTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //1.获取商旅服务商是否启用
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.DIDI.name());
        if (!isEnble) {
            logger.info("商旅集成,滴滴服务商未启用,调度任务未执行");
            return;
        }
        //2.查询发票状态为2且发票号码非空的滴滴发票订单
        QFilter[] filters = new QFilter[]{
                new QFilter("invoicestatus", "=", "2")
                .and(new QFilter("server", "=",Supplier.DIDI.getValue()))
                .and(new QFilter("invoicenum", "!=",null ))
                .and(new QFilter("invoicenum", "!=","" ))
        };
        // Only the listed fields are loaded; any further field the service reads from these rows
        // must be added to this list.
        DynamicObjectCollection invoiceOrders = QueryServiceHelper.query("er_invoiceorderbill", "id,billno,invoicestatus,invoicecode,trdinvoiceid,invoicenum,invoicestatustime,invoicetax,invoiceamount,invoicetaxrate,systemtaxrate", filters);
        ITripService tripService = TripServiceFactory.getTripService("DiDiTripService");

        // 按发票代码（滴滴）分批
        Map<String, List<DynamicObject>> orderGroupByInvoiceId = invoiceOrders.stream().collect(Collectors.groupingBy(v -> v.getString("invoicecode")));
        Map<String, List<Object>> params = new HashMap<>(orderGroupByInvoiceId.size());
        // Each group is copied into a List<Object> because getInvoiceDetail takes Map<String,
        // List<Object>>, to which a List<DynamicObject> cannot be assigned. For example, code X
        // with two rows and code Y with one row give {X=[row,row], Y=[row]}.
        for (Map.Entry<String, List<DynamicObject>> entry : orderGroupByInvoiceId.entrySet()) {
            List<Object> orders = new ArrayList<>(entry.getValue().size());
            orders.addAll(entry.getValue());
            params.put(entry.getKey(), orders);
        }

        // Called even when no bill matched, in which case it gets an empty map. Nothing is caught
        // here, so a failure propagates out of execute.
        tripService.getInvoiceDetail(params);
    }
}
