/*
 * Push base for organization sync that keeps track of the last incremental run. execute runs the
 * template. When the result is success, a subclass has set bizInfoObject, and no orgList parameter
 * was given, it saves the run's start time as lastsyncorgtamp for the next run.
 */
package kd.fi.er.business.trip.service.function;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;

/**
 * 组织推送：子类在 getInnerData 中读取服务商业务集成设置(bizInfoObject)的上次同步时间(lastSyncOrgTamp)并取变更组织；
 * 增量推送(未指定组织 orgList)成功后把本次开始时间记为上次同步时间
 */
public abstract class AbstractOrgInvoke<T> extends OutPutFunctionTemp {

    private static final Log logger = LogFactory.getLog(AbstractOrgInvoke.class);

    /**
     * 服务商业务集成设置(er_biz_info)
     */
    protected DynamicObject bizInfoObject;

    /**
     * 上次同步组织的时间 yyyy-MM-dd HH:mm:ss
     */
    protected String lastSyncOrgTamp;

    @Override
    protected String function() {
        return "orgInvoke";
    }

    @Override
    public String execute(Object... objects) {
        // The time is taken before the push, so organizations changed while it runs fall after the
        // stored time and are picked up next run.
        Date startTime = new Date();
        String code = super.execute(objects);
        // A run given an explicit orgList does not count as incremental, so it leaves the stored
        // time unchanged, as does any failed run.
        if (SUCCESS_CODE.equals(code) && bizInfoObject != null && (params == null || params.get("orgList") == null)) {
            String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime);
            logger.info("最后差量同步组织时间戳lastsyncorgtamp = " + currentTime);
            bizInfoObject.set("lastsyncorgtamp", currentTime);
            SaveServiceHelper.save(new DynamicObject[]{bizInfoObject});
        }
        return code;
    }
}
