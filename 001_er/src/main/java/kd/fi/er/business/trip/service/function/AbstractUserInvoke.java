/*
 * Pushes users to a travel supplier under a distributed lock and advances the stored last-sync
 * timestamps only when the whole run succeeded. execute loads the supplier's er_biz_info record
 * and builds an option map (orgList, updatetime, deleteflag). It then either pages through
 * getInnerData(stamp, page, size, map) until the result is null or empty, or makes one
 * getInnerData(), convert and batPushProcess pass. Per-page error entries collect in a per-thread
 * list that is saved and cleared after each page. The run-level tripSyncLogParam is saved at the
 * end only if no per-page entry was ever seen.
 */
package kd.fi.er.business.trip.service.function;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.UserModel;
import kd.fi.er.business.trip.service.DataServiceHelper;
import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.SyncUserTypeEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.UserHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * T is the type that batPushProcess receives after convert has transformed the fetched data.
 */
public abstract class AbstractUserInvoke<T> extends OutPutFunctionTemp {

    /**
     * Each thread gets its own list (initial capacity 10) for failed-page entries, filled by
     * execute and addTripSyncLogParam. execute's finally removes it, so a pooled thread starts its
     * next run with an empty list.
     */
    private static ThreadLocal<List<TripSyncLogParam>> logListThreadLocal = new ThreadLocal<List<TripSyncLogParam>>() {

        @Override
        protected List<TripSyncLogParam> initialValue() {
            return new ArrayList<>(10);
        }
    };

    private static Log logger = LogFactory.getLog(AbstractUserInvoke.class);

    /**
     * 业务集成中心信息对象
     */

    protected DynamicObject bizInfoObject = null;

    /**
     * 最后同步用户时间
     */

    protected String lastSyncPeopleTamp;

    /**
     * 分页同步时,每页数量
     */
    private Integer pageSize = 1000;

    /**
     * 用户同步处理流程
     */

    @Override
    public String execute(Object... objects) {
        logger.info("execute>>>>>>>>>>>>>>>>>>>开始");
        // Becomes false on any fetch or push exception, or on any push code other than "200". It
        // decides both whether timestamps are advanced and whether "200" or "300" is returned.
        boolean success = true;

        Map<String, Object> map = null;
        // The first argument is cast unchecked to a map of options. A "userList" key marks a run
        // for specific users.
        if (objects != null && objects.length > 0) {
            map = (Map<String, Object>) objects[0];
        }

        // Once true, the finally block does not save tripSyncLogParam itself, because entries were
        // already saved per page or handleErrorLog took over.
        boolean beforeSaveLog = false;

        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), this.supplier(), this.function());
        String lockKey = TripCommonUtil.getUserSyncLockKey(supplier());
        // A user-list run appends the current user id, so it locks separately from the
        // supplier-wide sync and from other users' runs. Example: key K becomes K + "1001" for
        // user 1001.
        if (map != null && map.containsKey("userList")) {
            lockKey = lockKey + RequestContext.get().getCurrUserId();
        }

        try {
            // 分布式锁
            try (DLock dLock = DLock.create(lockKey)) {

                if (dLock.tryLock()) {
                    // Loads only the timestamp, sync type and per-org entry fields of the record
                    // whose number equals supplier().
                    DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncpeopletamp," + "syncusertype, entryentity.org, entryentity.lastsyncstamp", new QFilter[]{new QFilter("number", "=", supplier())});

                    bizInfoObject = bizInfo;

                    String stamp = bizInfo.getString("lastsyncpeopletamp");
                    String syncusertype = bizInfo.getString("syncusertype");
                    // With sync type "2", each entry's org and its last sync date go into orgList.
                    // This is skipped for user-list runs, so those never touch per-org stamps.
                    if ("2".equals(syncusertype)) {
                        List<Map<Long, Date>> orgList = getOrgLastSyncDateList(bizInfo);
                        if (map == null) {
                            map = new HashMap<>(2);
                        }
                        if (!map.containsKey("userList")) {
                            map.putIfAbsent("orgList", orgList);
                        }
                    }
                    // For these two suppliers, a map created here carries updatetime=true, so the
                    // global stamp is advanced. deleteflag=false is always added, and because the
                    // paged getInnerData checks only that the value is non-null, this routes every
                    // page to getChargePeopleNew.
                    if (supplier().equals(Supplier.CHAILVYIHAO.name()) || supplier().equals(Supplier.XIECHENG.name())) {
                        if (null == map) {
                            map = new HashMap<>(2);
                            map.put("updatetime", true);
                        }
                        map.put("deleteflag", false);
                    }

                    // Kept in the field so that overriding methods can read the stamp this run
                    // started from.
                    lastSyncPeopleTamp = stamp;
                    tripSyncLogParamList = new LinkedList<>();
                    logger.info("syncUserByPage()>>>>>>>>>>>>>>>>>>>" + syncUserByPage());
                    if (this.syncUserByPage()) {
                        bizInfo.getDate("lastsyncpeopletamp");
                        // Page numbers start at 1.
                        int i = 1;
                        Long time = System.currentTimeMillis();
                        while (true) {
                            TripSyncLogParam param = new TripSyncLogParam(RequestContext.get().getTraceId(), this.supplier(), this.function());
                            Object data = null;
                            try {
                                data = getInnerData(stamp, i, pageSize, map);
                                logger.info("商旅集成，人员同步到第{}页，总耗时 : {}", i, (System.currentTimeMillis() - time));

                                // Only a null result or an empty Set ends the loop, so the data
                                // source must return one of these after the last page.
                                if (data == null || data instanceof Set && ((Set) data).size() == 0) {
                                    break;
                                }
                            } catch (Exception e) {
                                success = false;
                                logger.error("商旅集成，人员同步:", e);
                                param.setRequestdata(data);
                                this.tripSyncLogParam.setRequestdata(data);
                                this.tripSyncLogParam.setMessage(e);
                                this.tripSyncLogParam.setStatus("B");
                                param.setStatus("B");
                                param.setMessage(e);
                                logListThreadLocal.get().add(param);
                                break;
                            }
                            try {
                                data = convert(data);

                                // A push failure or a non-"200" code does not stop the loop, and
                                // the next page is still attempted.
                                String code = this.batPushProcess((T) data);
                                if (!"200".equals(code)) {
                                    success = false;
                                }
                            } catch (Exception e) {
                                success = false;
                                logger.error("商旅集成，人员同步:", e);
                                param.setRequestdata(data);
                                this.tripSyncLogParam.setRequestdata(data);
                                this.tripSyncLogParam.setMessage(e);
                                this.tripSyncLogParam.setStatus("B");
                                param.setStatus("B");
                                param.setMessage(e);
                                logListThreadLocal.get().add(param);
                            } finally {
                                // Incrementing in finally moves on past a failing page instead of
                                // retrying it.
                                i++;
                            }
                            if (!beforeSaveLog && CollectionUtils.isNotEmpty(logListThreadLocal.get())) {
                                beforeSaveLog = true;
                            }
                            // Entries are saved after every page and then cleared, so each failure
                            // is stored exactly once.
                            TripSyncLogUtils.saveErrorLog(logListThreadLocal.get());
                            logListThreadLocal.get().clear();
                        }
                    } else {
                        // Non-paged path. Errors here are logged through handleErrorLog, which
                        // runs with a null code when fetch or push throws.
                        beforeSaveLog = true;
                        String code = null;
                        try {
                            Object o = this.getInnerData();
                            Object t = convert(o);
                            code = this.batPushProcess((T) t);
                        } catch (Exception e) {
                            setErrorMsg(e);
                            logger.error("商旅集成,失败:{}", ThrowableHelper.toString(e));
                            // After rethrowing, execute leaves through its finally blocks, so the
                            // timestamp is not advanced even though success is still true.
                            throw e;
                        } finally {
                            this.handleErrorLog(code);
                        }
                    }
                    logger.info("同步时间搓前,success:" + success);
                    // Stamps are written only when every page succeeded. A single bad page leaves
                    // them unchanged, so the next run repeats the same window.
                    if (success) {
                        updateLastsyncPeopleTamp(bizInfo, map);
                    }
                } else {
                    // Another run holding the same key causes this run to skip the sync and report
                    // "300".
                    logger.error("商旅集成，获取商旅用户同步锁失败");
                    return "300";
                }

            }

        } finally {
            // Cleared before the fallback save so that no entries leak to the thread's next use.
            logListThreadLocal.remove();
            if (!beforeSaveLog && tripSyncLogParam.getRealMessage() != null) {
                List<TripSyncLogParam> list = new ArrayList<>(1);
                list.add(tripSyncLogParam);
                TripSyncLogUtils.saveErrorLog(list);
            }
        }
        return success ? "200" : "300";
    }

    private void updateLastsyncPeopleTamp(DynamicObject obj, Map<String, Object> map) {
        Date date = new Date();
        // The global stamp moves only when map is null or updatetime is true. Example: a XIECHENG
        // run started with {userList} has no updatetime and no orgList, so nothing is saved.
        if (map == null || (null != map && null != map.get("updatetime") && (boolean) map.get("updatetime"))) {
            // The stamp is the time of completion, not of the start, so changes made during the
            // run fall before it.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = sdf.format(date);
            logger.info("最后差量同步人员时间戳lastsyncpeopletamp = currentTime：" + currentTime);
            obj.set("lastsyncpeopletamp", currentTime);
            // Passing null sets lastsyncstamp on every org entry to the same date as the global
            // stamp.
            updateLastsyncPeopleTampByOrg(obj, date, null);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        } else {
            if (map.get("orgList") != null) {
                // Only the orgs listed in orgList get the new date; other entries keep theirs.
                updateLastsyncPeopleTampByOrg(obj, date, (List<Map<Long, Date>>) map.get("orgList"));

                SaveServiceHelper.save(new DynamicObject[]{obj});
            }
        }
    }

    @Override
    protected Object getInnerData() {
        // Reloads just the timestamp and replaces the record loaded by execute, so bizInfoObject
        // holds only that field afterwards.
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncpeopletamp", new QFilter[]{new QFilter("number", "=", supplier())});
        this.lastSyncPeopleTamp = bizInfoObject.getString("lastsyncpeopletamp");

        Set<UserModel> userModelSet = DataServiceHelper.getUsers(this.lastSyncPeopleTamp);
        if (userModelSet != null) {
            // Users with a blank employee ID are dropped before conversion.
            userModelSet = userModelSet.stream().filter(e -> StringUtils.isNotBlank(e.getEmployeeID())).collect(Collectors.toSet());
        }
        return userModelSet;
    }

    @Override
    protected String function() {
        return "userInvoke";
    }

    protected Integer getUserTotal(Date changeTime, Map<String, Object> map) {
        Integer total = 0;
        // Sync by user, or an initial-time stamp, counts all users; sync by org, or any later
        // stamp, counts users changed since changeTime.
        SyncUserTypeEnum userTypeEnum = UserHelper.getSyncType(map);
        if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_USER) {
            total = UserHelper.getCount(map);
        } else if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_ORG) {
            total = UserHelper.getCountByTime(changeTime, map);
        } else if (TripCommonUtil.isInitTime(changeTime)) {
            total = UserHelper.getCount(map);
        } else {
            total = UserHelper.getCountByTime(changeTime, map);
        }
        logger.info("商旅集成，同步人员，total: {}", total);
        // Ceiling division by pageSize. Example: 2500 users give 2 + 1 = 3 pages, while 2000 give
        // exactly 2.
        return (total % pageSize == 0 ? total / pageSize : total / pageSize + 1);
    }

    protected Object getInnerData(String changeTime, Integer pageIndex, Integer pageSize, Map<String, Object> map) {
        // The presence of deleteflag overrides the sync-type selection below.
        if (null != map && null != map.get("deleteflag")) {
            return UserDao.getInstance().getChargePeopleNew(pageIndex, pageSize, changeTime, map);
        }
        SyncUserTypeEnum userTypeEnum = UserHelper.getSyncType(map);
        if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_USER) {
            return UserDao.getInstance().getChargePeopleTotal(pageIndex, pageSize, map);
        } else if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_ORG) {
            return UserDao.getInstance().getChargePeople(pageIndex, pageSize, changeTime, map);
        } else if (TripCommonUtil.isInitTime(TripCommonUtil.convertToDate(changeTime))) {
            return UserDao.getInstance().getChargePeopleTotal(pageIndex, pageSize, map);
        } else {
            return UserDao.getInstance().getChargePeople(pageIndex, pageSize, changeTime, map);
        }
    }

    /**
     * 是否分页处理
     */
    protected boolean syncUserByPage() {
        // Defaults to one non-paged batch; overriding with true selects the page loop in execute.
        return false;
    }

    protected void addTripSyncLogParam(TripSyncLogParam logParam) {
        if (logParam != null) {
            // Stamps the current trace ID so that the entry groups with the run's other logs. A
            // null argument is ignored.
            logParam.setTraceid(RequestContext.get().getTraceId());
            logListThreadLocal.get().add(logParam);
        }
    }

    /**
     * 是否做增量删除判定
     */
    private boolean isDelete(Map<String, Object> map) {
        // True only for SYNC_BY_INCREMENT; every other type, including the one derived from a null
        // map, gives false.
        SyncUserTypeEnum userTypeEnum = UserHelper.getSyncType(map);
        if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_INCREMENT) {
            return true;
        }
        return false;
    }

    /**
     * 按照组织更新最后同步时间
     *
     * @param bizInfo      业务集成中心单据
     * @param date         时间
     * @param modeleDateoo 需更新的组织及其最后同步时间，为空时更新全部分录
     */
    private void updateLastsyncPeopleTampByOrg(DynamicObject bizInfo, Date date, List<Map<Long, Date>> modeleDateoo) {
        DynamicObjectCollection collection = bizInfo.getDynamicObjectCollection("entryentity");
        // Without a list, every entry is updated. With one, only the map keys (org ids) are used
        // and their date values are ignored.
        if (modeleDateoo == null && collection != null) {
            collection.stream().forEach(e -> e.set("lastsyncstamp", date));
        } else if (collection != null && modeleDateoo != null) {
            List<Long> orgIds = new ArrayList<>(1);
            for (Map<Long, Date> map : modeleDateoo) {
                orgIds.addAll(map.keySet());
            }
            // Entries are matched by the primary key of their org field.
            collection.stream().filter(e -> orgIds.contains(ErCommonUtils.getPk(e.get("org")))).forEach(e -> e.set("lastsyncstamp", date));
        }
    }

    /**
     * 获取业务集成中心组织维度的增量同步人员的最后同步时间
     *
     * @param bizInfo 业务集成中心单据
     * @return 各组织的最后同步时间
     */
    private List<Map<Long, Date>> getOrgLastSyncDateList(DynamicObject bizInfo) {
        DynamicObjectCollection collection = bizInfo.getDynamicObjectCollection("entryentity");
        List<Map<Long, Date>> list = new ArrayList<>();
        // Builds one single-key map per entry, in entry order. An org appearing in two entries
        // yields two maps.
        for (DynamicObject d : collection) {
            Map<Long, Date> orgMap = new HashMap<>(2);
            orgMap.put(ErCommonUtils.getPk(d.get("org")), d.getDate("lastsyncstamp"));
            list.add(orgMap);
        }
        return list;
    }


}
