/*
 * Names the three ways a user sync chooses its users.
 */
package kd.fi.er.business.trip.util;

/**
 * 人员同步方式：按指定人员(userList)、按指定部门(orgList)、按变更增量
 */
public enum SyncUserTypeEnum {
    SYNC_BY_USER,
    SYNC_BY_ORG,
    SYNC_BY_INCREMENT
}
