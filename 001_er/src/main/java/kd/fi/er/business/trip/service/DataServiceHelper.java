/*
 * Decides which people to sync. It returns everyone when the last sync time counts as the initial
 * time, and otherwise only the people changed since that time, both through UserDao.
 */
package kd.fi.er.business.trip.service;

import java.util.Set;

import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.model.UserModel;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 商旅集成取数
 */
public class DataServiceHelper {

    private DataServiceHelper() {
    }

    /**
     * 获取上次同步后变更的人员；从未同步过时取全部人员
     *
     * @param lastSyncTime 上次同步时间 yyyy-MM-dd HH:mm:ss
     */
    public static Set<UserModel> getUsers(String lastSyncTime) {
        // The string is first converted to a Date. TripCommonUtil decides what counts as the
        // initial time.
        if (TripCommonUtil.isInitTime(TripCommonUtil.convertToDate(lastSyncTime))) {
            return UserDao.getInstance().getAllPeople();
        }
        return UserDao.getInstance().getChargePeople(lastSyncTime);
    }
}
