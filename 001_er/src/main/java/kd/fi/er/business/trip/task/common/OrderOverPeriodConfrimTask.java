/*
 * Scheduled task that marks old, unconfirmed trip orders as confirmed when no feedback was given.
 * For each of five bill types it pages through rows whose happenddate is before a cutoff and whose
 * isconfirm is not 1. It groups those rows by the system parameter key plus the company, and asks
 * ErMessageServiceHelper.autoSend whether each group qualifies. Rows in a qualifying group that
 * have blank feedback are saved as confirmed, and then the er_allorderbill rows whose orderid
 * matches their ids are confirmed as well.
 */
package kd.fi.er.business.trip.task.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

public class OrderOverPeriodConfrimTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The cutoff is now minus this many days, 15 unless configured; with 15, only orders that
        // happened more than 15 days ago are picked up.
        int day = TripSyncConfigUtil.getIntValue("order_confirm_date", 15);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, day * -1);

        ORM.create();

        QFilter dateDiff = new QFilter("happenddate", "<", calendar.getTime());
        QFilter notConfrim = new QFilter("isconfirm", "!=", "1");
        QFilter[] qFilters = {dateDiff, notConfrim};

        // Because this is a HashSet, the bill types are processed in no fixed order.
        Set<String> orderTypes = new HashSet<>(6);
        orderTypes.add("er_vehiclebill");
        orderTypes.add("er_trainbill");
        orderTypes.add("er_planebill");
        orderTypes.add("er_hotelbill");
        orderTypes.add("er_mealbill");

        for (String orderType : orderTypes) {
            String sql = "company, id, feedback, isconfirm";
            if ("er_vehiclebill".equals(orderType)) {
                sql = "company, id, feedback, vehicletype,isconfirm";
            }
            // Each bill type is loaded in pages of at most 1000 matching rows, ordered by id, until
            // all matching rows have been read.
            QFilter[] pageFilters = qFilters;
            while (true) {
            DynamicObject[] collection = BusinessDataServiceHelper.load(orderType, sql, pageFilters, "id", 1000);
            if (collection.length == 0) break;
            // The next page starts after the last id of this page, so rows just saved as confirmed
            // do not shift the paging; for example, a page ending at id 5000 makes the next query
            // ask for id > 5000.
            pageFilters = new QFilter[]{dateDiff, notConfrim, new QFilter("id", ">", collection[collection.length - 1].getLong("id"))};
            Map<String, List<DynamicObject>> orderMap = Stream.of(collection).collect(Collectors.groupingBy(e-> ErMessageServiceHelper.getSysParamKey(e) + ErCommonUtils.getPk(e.get("company"))));
            for (Map.Entry<String, List<DynamicObject>> entry : orderMap.entrySet()) {
                // autoSend is asked once per group, with the group's first row standing in for the
                // whole group.
                DynamicObject d = entry.getValue().get(0);
                if (ErMessageServiceHelper.autoSend(ErCommonUtils.getPk(d.get("company")), d)) {
                    Iterator<DynamicObject> iterator = entry.getValue().iterator();
                    List<DynamicObject> saveList = new ArrayList<>(1000);
                    while (iterator.hasNext()) {
                        DynamicObject row = iterator.next();
                        if (StringUtils.isBlank(row.getString("feedback"))) {
                            saveList.add(row);
                        }
                    }

                    if (saveList.size() == 0) continue;
                    saveList.forEach(e-> e.set("isconfirm", true));
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

                    // Each page holds at most 1000 rows, so this id list has at most 1000 entries.
                    QFilter qFilter = new QFilter("orderid", "in", saveList.stream().map(e->String.valueOf(e.getLong("id"))).collect(Collectors.toList()));

                    DynamicObject[] allDynamicObjects = BusinessDataServiceHelper.load("er_allorderbill", "isconfirm", new QFilter[]{qFilter}, null, 1000);
                    if(allDynamicObjects!=null && allDynamicObjects.length>0){
                        Arrays.stream(allDynamicObjects).forEach(m->{
                            m.set("isconfirm", true);
                        });
                        SaveServiceHelper.save(allDynamicObjects);
                    }

                }
            }
            // A page shorter than 1000 rows means no further matching rows remain for this bill
            // type.
            if (collection.length < 1000) break;
            }
        }

    }
}
