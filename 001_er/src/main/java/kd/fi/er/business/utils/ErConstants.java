package kd.fi.er.business.utils;

import kd.bos.db.DBRoute;

/**
 * 费用常量
 */
public class ErConstants {

    /**
     * 财务云数据库路由
     */
    public static final DBRoute FI_DB_ROUTE = DBRoute.of("fi");

    /**
     * Stands for a cached null, so that a null result is cached and told apart from a missing one.
     */
    public static final Object NULL_OBJECT = new Object();

    /**
     * This class holds constants only. NULL_OBJECT is a plain Object and equals nothing but
     * itself, so compare it by identity.
     */
    private ErConstants() {
    }
}
