/*
 * Runs one pull synchronization. execute guards the run with an application-cache lock built from
 * the params. doExecute then works batch by batch through querycriteria, batpull, filterdata,
 * fieldmapping and saveInfos until discontinue() is true or a step returns null. Each batch's
 * outcome goes into the inherited tripSyncLogParam, and a clone of it is added to
 * tripSyncLogParamList. handleErrorLog in the finally block then saves that list. When no lock key
 * is produced, the batches run without locking.
 */
package kd.fi.er.business.trip.v2.function;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.template.AbstractPullInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * pull数据
 */
public class PullInvoke extends AbstractPullInvoke {

    private static final Log logger = LogFactory.getLog(PullInvoke.class);

    public void execute(Map<String, Object> params) {
        logger.info("PullInvoke execute>>>>>>>>>>>>>>>>>>>开始");
        this.params = params;
        initSyncLogParamList();//防止空引用
        String lockKey = TripCommonUtil.getSyncLockKey(params,"pull");
        // Records whether this call itself wrote the cache key, so the finally block removes only
        // a lock this run owns.
        boolean locked = false;
        try {

            // A null key skips both the lock check and the first initSyncLogParam, because
            // doExecute starts its own entry on every batch. The finally block still saves the
            // log, but never unlocks because locked stays false.
            if (null == lockKey) {
                this.doExecute();
                return;
            }
            initSyncLogParam();

            //已被锁定则记录失败并返回，否则上锁
            if (null != ErCommonUtils.getKeyValueFromAppCache(lockKey, String.class)) {
                // Status "B" marks the busy-lock case as failed, and the message carries the lock
                // key so the log shows which lock was held.
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(String.format("%1$s%2$s", ResManager.loadKDString("尝试获取锁失败",
                                "AbstractOrderInvoke_1", "fi-er-business"),
                        lockKey));
                tripSyncLogParamList.add(tripSyncLogParam.clone());
                try {
                    // On this branch the log is saved and the sync timestamp advanced before
                    // returning. The finally block then runs handleErrorLog once more.
                    handleErrorLog();
                    updateLastsyncTamp();//更新时间戳
                } catch (KDBizException e2) {
                    logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e2));
                }
                return;
            } else {
                ErCommonUtils.putKeyValueToAppCache(lockKey, lockKey);//上锁
                locked = true;
            }
            logger.info("开始执行字段映射");
            this.doExecute();
            logger.info("结束执行字段映射");
        } catch (KDBizException e) {
            // doExecute catches every Exception itself, so this handler only sees business
            // exceptions raised outside it, such as from the cache calls or initSyncLogParam.
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(String.format("%1$s%2$s%3$s", ResManager.loadKDString(
                            "系统异常", "AbstractPushInvoke_0", "fi-er-business"),
                    lockKey,
                    ThrowableHelper.toString(e)));
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            logger.error("商旅集成,系统异常:{}", ThrowableHelper.toString(e));
        } finally {
            try {
                handleErrorLog();
            } catch (KDBizException e2) {
                logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e2));
            }
            // Unlocking removes the key only when this run set it, so a run that found the lock
            // taken by someone else leaves that holder's lock in place.
            logger.info("商旅集成,强制解锁1：{}", lockKey);
            if (locked && null != lockKey && null != ErCommonUtils.getKeyValueFromAppCache(lockKey, String.class)) {
                logger.info("商旅集成,强制解锁2：{}", lockKey);
                ErCommonUtils.removeKeyFromAppCache(lockKey);
            }
        }

    }




    /**
     * 分批调用接口，每批记录一条同步日志
     */
    private void doExecute() {
        try {
            while (!discontinue()) {
                // Called at the top of every iteration, before any step writes a status or message
                // for the batch.
                initSyncLogParam();

                Long time1 = System.currentTimeMillis();
                Object tripPushOperate = this.querycriteria();
                logger.info("字段映射 pull {} 查询耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - time1);
                // A null query result ends the loop, but the entry is still added so the batch
                // shows up in the sync log.
                if (null == tripPushOperate) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    break;
                }
                Long time2 = System.currentTimeMillis();
                Object data = this.batpull(tripPushOperate);
                logger.info("字段映射 pull {} 请求耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - time2);
                //当接口请求失败  方法请求调用处即可记录失败信息
                if (null == data) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    break;
                }
                //数据过滤,过滤无效数据
                Long time3 = System.currentTimeMillis();
                data = this.filterdata(data);
                logger.info("字段映射 pull {} 数据过滤耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - time3);

                if (null == data) {// 如果拿到了数据但是都是无效数据，过滤到一条也没了
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    // continue rather than break: a batch whose records were all filtered out is
                    // logged, and the loop goes on to the next query. Only discontinue() or a null
                    // from another step stops it.
                    continue;
                }
                Long time4 = System.currentTimeMillis();
                Object t = this.fieldmapping(data);
                logger.info("字段映射 pull {} 映射耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - time4);

                // A null mapping result stops the loop after recording the current entry.
                if (null == t) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    break;
                }
                Long time5 = System.currentTimeMillis();
                this.saveInfos(t);
                logger.info("字段映射 pull {} 保存耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - time5);

                // A successful batch is recorded only after saveInfos returns.
                tripSyncLogParamList.add(tripSyncLogParam.clone());
            }
        } catch (Exception e) {
            //catch日志处理记录
            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
            // Any exception ends the whole loop, not just the current batch. setErrorMsg fills the
            // current entry from the exception before it is recorded.
            this.setErrorMsg(e);
            tripSyncLogParamList.add(tripSyncLogParam.clone());
        }
    }

}
