/*
 * Runs one push synchronization. execute takes an application-cache lock built from the params
 * with "push". doExecute then repeats querycriteria, fieldmapping, batpush and ignoreex per batch
 * until discontinue() is true or a step returns null. Each non-null batpush result is collected
 * into the returned list. Every recorded batch adds a cloned tripSyncLogParam to
 * tripSyncLogParamList. The finally block of execute saves that list with handleErrorLog and then
 * calls updateLastsyncTamp. Callers get an empty list when the lock is busy or a business
 * exception escapes.
 */
package kd.fi.er.business.trip.v2.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.template.AbstractPushInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;

public class PushInvoke extends AbstractPushInvoke {

    private static Log logger = LogFactory.getLog(PushInvoke.class);


    public Object execute(Map<String,Object> params) {
        logger.info("PushInvoke execute>>>>>>>>>>>>>>>>>>>开始");
        this.setParams(params);
        initSyncLogParamList();//防止空引用
        String lockKey = TripCommonUtil.getSyncLockKey(params,"push");
        // Records whether this call wrote the cache key, so the finally block removes only its own
        // lock.
        boolean locked = false;
        try {

            if (null == lockKey) {
                // Returning inside try still runs the finally block, so the log is saved and the
                // timestamp updated even without a lock key.
                return this.doExecute();
            }
            //已被锁定则记录失败并返回，否则上锁
            if (null != ErCommonUtils.getKeyValueFromAppCache(lockKey, String.class)) {
                // A new entry is started only on this branch, because doExecute starts its own
                // entry for each batch.
                initSyncLogParam();
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(String.format("%1$s%2$s", ResManager.loadKDString("尝试获取锁失败",
                                "AbstractOrderInvoke_1", "fi-er-business"),
                        lockKey));
                tripSyncLogParamList.add(tripSyncLogParam.clone());
                // The busy path returns an empty list. The finally block still saves this failure
                // entry and advances the timestamp, but leaves the other holder's key in place.
                return new ArrayList<>(1);

            } else {
                ErCommonUtils.putKeyValueToAppCache(lockKey, lockKey);//上锁
                locked = true;
            }
            return this.doExecute();
        } catch (KDBizException e) {
            // doExecute catches Exception itself, so this handler only sees KDBizException raised
            // outside it, such as from the cache calls.
            initSyncLogParam();
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(String.format("%1$s%2$s%3$s", ResManager.loadKDString(
                            "系统异常", "AbstractPushInvoke_0", "fi-er-business"),
                            lockKey,
                            ThrowableHelper.toString(e)));
            tripSyncLogParamList.add(tripSyncLogParam.clone());
            logger.error("商旅集成,系统异常:{}", ThrowableHelper.toString(e));
        }
        finally {
            try {
                // If handleErrorLog throws a KDBizException, updateLastsyncTamp is skipped and
                // only the error is logged.
                handleErrorLog();
                updateLastsyncTamp();//更新时间戳
            } catch (KDBizException e2) {
                logger.error("商旅集成,日志保存报错:{}", ThrowableHelper.toString(e2));
            }
            logger.info("商旅集成,强制解锁1：{}", lockKey);
            // Removes the key only when this call took the lock.
            if (locked && null != lockKey && null != ErCommonUtils.getKeyValueFromAppCache(lockKey, String.class)) {
                logger.info("商旅集成,强制解锁2：{}", lockKey);
                ErCommonUtils.removeKeyFromAppCache(lockKey);
            }
        }
        // Reached only after the catch block, since every path through the try block returns.
        return new ArrayList<>(1);
    }

    /**
     * 分批调用接口，每批记录一条同步日志，返回各批的请求结果
     */
    private List<Object> doExecute() {
        List<Object> list = new ArrayList<>(8);
        try {
            while (!this.discontinue()) {
                Object result = null;
                initSyncLogParam();
                //1.查询数据
                Long time1 = System.currentTimeMillis();
                Object data = this.querycriteria();
                logger.info("字段映射 push {} 查询耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - time1);
                if (null == data) {
                    // A null query adds a log entry only when querycriteria left a non-empty
                    // message. Otherwise the loop ends without recording this batch.
                    if (null != tripSyncLogParam.getMessage() && !tripSyncLogParam.getMessage().isEmpty()) {
                        tripSyncLogParamList.add(tripSyncLogParam.clone());
                    }
                    break;
                }
                //2.字段映射
                Long time2 = System.currentTimeMillis();
                Object t = this.fieldmapping(data);
                logger.info("字段映射 push {} 映射耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - time2);

                if (null == t) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    break;
                }
                //3.调用接口
                Long time3 = System.currentTimeMillis();
                result = this.batpush(t);
                logger.info("字段映射 push {} 请求耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - time3);

                //当接口请求失败  方法请求调用处即可记录失败信息
                if (null == result) {
                    tripSyncLogParamList.add(tripSyncLogParam.clone());
                    break;
                }
                //收集请求结果
                list.add(result);
                //4.忽略异常
                Long time4 = System.currentTimeMillis();
                JSONObject ignore = this.ignoreex(result);
                logger.info("字段映射 push {} 过滤异常耗费：{}", tripSyncLogParam.getTraceid(), System.currentTimeMillis() - time4);
                //5.存在不可忽略的异常则标记失败
                if (null != ignore && !ignore.isEmpty()) {
                    tripSyncLogParam.setStatus("B");
                }
                // The message is overwritten with the whole batpush result as JSON, replacing any
                // message set earlier in this batch.
                tripSyncLogParam.setMessage(JSON.toJSONString(result));
                tripSyncLogParamList.add(tripSyncLogParam.clone());
            }
        } catch (Exception e) {
            //catch日志处理记录
            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
            // An exception stops the loop, and the results gathered so far are still returned.
            this.setErrorMsg(e);
            tripSyncLogParamList.add(tripSyncLogParam.clone());
        }
        finally {
            // concurrentHashMap, an inherited field, is cleared after every run, whether it
            // succeeded or failed, so its entries do not carry over to the next execute call.
            concurrentHashMap.clear();
        }
        return list;
    }

    /**
     * The override has an empty body, so a setQueryMap call on this class changes nothing.
     */
    @Override
    protected void setQueryMap(Map query) {

    }
}
