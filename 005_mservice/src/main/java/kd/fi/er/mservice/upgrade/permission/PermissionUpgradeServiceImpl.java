/*
 * Copies permission grants in the sys database. Every user and dimension that holds a base
 * permission item on a source entity and app is given new items on a target entity and app.
 * addPermItemsByExistPermItem reads the grants with QUERY_GRANTS and builds each
 * user-dimension-item combination. It drops the combinations that exists finds through
 * QUERY_EXIST, then inserts the rest in one INSERT_GRANT batch.
 */
package kd.fi.er.mservice.upgrade.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 权限项升级：以已有权限项为基准补充新权限项
 */
public class PermissionUpgradeServiceImpl {

    private static Log logger = LogFactory.getLog(PermissionUpgradeServiceImpl.class);

    private static final String QUERY_GRANTS = "SELECT fuserid, fdimid FROM t_perm_userpermdetail"
            + " WHERE fpermitemid = ? AND fentitytypeid = ? AND fbizappid = ?";

    /**
     * Its placeholders follow the same order as INSERT_GRANT, so one parameter array serves both
     * the check and the insert.
     */
    private static final String QUERY_EXIST = "SELECT count(1) num FROM t_perm_userpermdetail"
            + " WHERE fuserid = ? AND fdimid = ? AND fentitytypeid = ? AND fbizappid = ? AND fpermitemid = ?";

    private static final String INSERT_GRANT = "INSERT INTO t_perm_userpermdetail"
            + " (fuserid, fdimid, fentitytypeid, fbizappid, fpermitemid) VALUES (?, ?, ?, ?, ?)";

    /**
     * 在源单据、源应用上拥有已有权限项的用户及维度，在目标单据、目标应用上补充新权限项（已有的不重复添加）
     *
     * @param existPermItemId 基准权限项id
     * @param srcEntityNum 源单据
     * @param srcAppId 源应用id
     * @param targetEntityNum 目标单据
     * @param targetAppId 目标应用id
     * @param newPermItemIds 新权限项id
     */
    public void addPermItemsByExistPermItem(String existPermItemId, String srcEntityNum, String srcAppId,
            String targetEntityNum, String targetAppId, List<String> newPermItemIds) {
        // Null or empty new items end the call before any query is run.
        if (newPermItemIds == null || newPermItemIds.isEmpty()) {
            return;
        }
        List<Object[]> grants = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet(PermissionUpgradeServiceImpl.class.getName(), DBRoute.of("sys"),
                QUERY_GRANTS, new Object[]{existPermItemId, srcEntityNum, srcAppId})) {
            for (Row row : ds) {
                grants.add(new Object[]{row.get("fuserid"), row.get("fdimid")});
            }
        }
        // The capacity is grants times items, the most rows that can be inserted; for example, 3
        // grants and 2 items give up to 6.
        List<Object[]> params = new ArrayList<>(grants.size() * newPermItemIds.size());
        for (Object[] grant : grants) {
            for (String newPermItemId : newPermItemIds) {
                Object[] param = new Object[]{grant[0], grant[1], targetEntityNum, targetAppId, newPermItemId};
                // Each combination is checked against the table before the batch, so a grant that
                // is already present is skipped.
                if (!exists(param)) {
                    params.add(param);
                }
            }
        }
        logger.info(String.format("权限升级：%s 补充权限项 %s 条", targetEntityNum, params.size()));
        // The batch is skipped when nothing is missing, for example when no user holds the base
        // item.
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of("sys"), INSERT_GRANT, params);
        }
    }

    private boolean exists(Object[] param) {
        try (DataSet ds = DB.queryDataSet(PermissionUpgradeServiceImpl.class.getName(), DBRoute.of("sys"),
                QUERY_EXIST, param)) {
            for (Row row : ds) {
                // The count query yields one row, and a num above zero means the grant exists.
                return row.getInteger("num") > 0;
            }
        }
        // This line is reached only if the query returns no row.
        return false;
    }
}
