/*
 * Loads reimbursement levels for a set of users, keyed by user and then by company, into a map
 * that getUserComReimLevelMap exposes. Two queries run. One picks user ids from
 * er_reimbursesetting that pass the auditstatus and enable filters. The other picks user, company
 * and reimburselevel rows from er_reimbursesetting_rel, limited to the given users and companies.
 * An inner join on id and user keeps only those relation rows whose user passed the first query.
 */
package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserComReimLevelObj {
    private static final Log logger = LogFactory.getLog(UserComReimLevelObj.class);

    Map<Long,Map<Long,Object>> userComReimLevelMap = new HashMap<>(0);

    public void initialUserReimLevel(Set<Long> userIds,Set<Long> orgids ){
        QFilter q1 = new QFilter("id", "in", userIds)
                .and("auditstatus", "=", 'C')
                .and("enable", "=", '1');
        QFilter q2 = new QFilter("user", "in", userIds).and("company", "in", orgids);

        // Both source datasets and the joined one are opened in try-with-resources, so they are
        // closed even if iteration throws.
        try (DataSet user = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId1", "er_reimbursesetting", "id", new QFilter[] { q1 }, "id");
                DataSet reim = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId2", "er_reimbursesetting_rel", "user,reimburselevel,company", new QFilter[] { q2 }, "user");) {
            try (
                    DataSet finish = user.join(reim).on("id", "user")
                            .select(new String[]{"user","company", "reimburselevel"}).finish();) {
                for (Row row : finish) {
                    Long user1 = row.getLong("user");
                    long company = row.getLong("company");
                    Object reimburselevelObj = row.get("reimburselevel");
                    // Rows for the same user and company overwrite each other, and the last one
                    // read is kept. For example, rows (1001, 200, A) and (1001, 300, B) give
                    // {1001: {200: A, 300: B}}.
                    userComReimLevelMap.computeIfAbsent(user1,k -> new HashMap<>())
                            .put(company,reimburselevelObj);
                }
            }
        }
    }

    public Map<Long, Map<Long, Object>> getUserComReimLevelMap() {
        return userComReimLevelMap;
    }

    public void setUserComReimLevelMap(Map<Long, Map<Long, Object>> userComReimLevelMap) {
        this.userComReimLevelMap = userComReimLevelMap;
    }

    public void printContains(){
        if(userComReimLevelMap != null && !userComReimLevelMap.isEmpty()){
            userComReimLevelMap.entrySet().stream().forEach(e ->{
                e.getValue().entrySet().stream().forEach(ev -> {
                    StringBuilder  containsBuilder = new StringBuilder(" userComReimLevelMap contains : ");
                        containsBuilder.append(" user ").append(e.getKey());
                        containsBuilder.append(" company ").append(ev.getKey());
                        containsBuilder.append(" level ").append(ev.getValue().toString());
                    logger.info(containsBuilder.toString());
                });
            });
        }else{
            logger.info(" userComReimLevelMap contains is empty");
        }
    }
}
