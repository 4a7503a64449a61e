/*
 * Retries messages that earlier failed to reach the MQ server, and switches its own schedule on
 * and off. When a publish fails, ErMessagePublisher saves a log row and enables the schedule. Each
 * run of this task loads every log row and re-publishes it. Rows whose message is sent are
 * deleted. Rows that still fail and are older than one month are also deleted. The schedule is
 * disabled when no rows exist, or when every row in the run was sent.
 */
package kd.fi.er.business.log.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.messagepublish.ErMessagePublisher;
import kd.fi.er.business.messagepublish.ErMqConstants;

public class ErMQLogCheckTask extends AbstractTask {
    public static final String SCHEDULE_ENTITY_ID = "sch_schedule";

    /**
     * Loads the schedule record behind this task by its fixed id; the status and enable/disable
     * helpers below all act on this one record.
     */
    public static DynamicObject getMQLogScheduleDO() {
        return BusinessDataServiceHelper.loadSingle(SCHEDULE_ENTITY_ID, new QFilter[]{new QFilter("id", "=", "39KWYXYK68M=")});
    }

    public static OperationResult enableMQLogSchedule() {
        return executeOptForMQLogSchedule("enable");
    }

    public static OperationResult disableMQLogSchedule() {
        return executeOptForMQLogSchedule("disable");
    }

    private static OperationResult executeOptForMQLogSchedule(String opt) {
        return OperationServiceHelper.executeOperate(opt, SCHEDULE_ENTITY_ID, new DynamicObject[]{getMQLogScheduleDO()}, OperateOption.create());
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Returns early when the task has been asked to stop, before any query or publish.
        if (isStop()) {
            return;
        }
        DynamicObjectCollection logColl = QueryServiceHelper.query(ErMqConstants.ER_MQLOG.entityID, String.join(",", "id", ErMqConstants.ER_MQLOG.MESSAGEDATA, ErMqConstants.ER_MQLOG.MESSAGEDATA_TAG, ErMqConstants.ER_MQLOG.CREATETIME), new QFilter[0]);
        // With nothing left to retry, the schedule turns itself off; ErMessagePublisher enables it
        // again on the next failure.
        if (logColl.size() == 0) {
            disableMQLogSchedule();
            return;
        }
        List<Long> removedPkList = new ArrayList<>(logColl.size());
        List<Long> expirePkList = new ArrayList<>(logColl.size());
        // logs older than one month count as expired
        Calendar today = Calendar.getInstance();
        // Field 2 is Calendar.MONTH, so the cutoff is one calendar month before now.
        today.add(2, -1);
        Date todayTime = today.getTime();
        for (DynamicObject row : logColl) {
            long id = row.getLong("id");
            String queueName = row.getString(ErMqConstants.ER_MQLOG.MESSAGEDATA);
            String messageContext = row.getString(ErMqConstants.ER_MQLOG.MESSAGEDATA_TAG);
            // Passing false keeps a failed retry from writing a second log row for the same
            // message.
            boolean send = ErMessagePublisher.publishMessageToMq("fi", queueName, messageContext, false);
            if (send) {
                removedPkList.add(Long.valueOf(id));
            } else if (todayTime.getTime() > row.getDate(ErMqConstants.ER_MQLOG.CREATETIME).getTime()) {
                expirePkList.add(Long.valueOf(id));
            }
        }
        // Expired rows are deleted whether or not any message in this run was sent.
        Optional.of(expirePkList).ifPresent(list -> {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ErMqConstants.ER_MQLOG.entityID), list.toArray());
        });
        // When no retry succeeded, the run calls stop() and leaves the remaining rows in place.
        if (removedPkList.isEmpty()) {
            stop();
        } else {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ErMqConstants.ER_MQLOG.entityID), removedPkList.toArray());
        }
        // The schedule is disabled only when every loaded row was sent. If even one row failed,
        // the schedule stays enabled, even when that row was deleted as expired.
        if (removedPkList.size() == logColl.size()) {
            disableMQLogSchedule();
        }
    }
}
