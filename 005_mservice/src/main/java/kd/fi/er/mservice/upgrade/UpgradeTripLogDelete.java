/*
 * Sets the enable flag of an archive schema and an archive config, which share one id, and the
 * status of one job and one schedule to "1" in the "sys" database. This happens only when
 * TripCommonUtil.getEnbleServer() returns true. Start and elapsed time are logged, and an
 * UpgradeResult with nothing set is returned.
 */
package kd.fi.er.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class UpgradeTripLogDelete implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpgradeTripLogDelete.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        logger.info("start upgrade UpgradeTripLogDelete");
        long startTime = System.nanoTime();

        //更新归档方案、归档配置、调度作业及调度计划的状态
        if(TripCommonUtil.getEnbleServer()){
            List<Object[]> paramsList1 = new ArrayList<Object[]>(1);
            // This one parameter row serves both the schema and the config update, so both rows
            // are matched by the same id.
            Object[] objects1 = {"1",1691442417959478272L};
            paramsList1.add(objects1);

            List<Object[]> paramsList3 = new ArrayList<Object[]>(1);
            Object[] objects3 = {"1","3=RIX53EGM8C"};
            paramsList3.add(objects3);

            List<Object[]> paramsList4 = new ArrayList<Object[]>(1);
            Object[] objects4 = {"1","3=RIX59G5MEZ"};
            paramsList4.add(objects4);

            String sql1 = "UPDATE t_cbs_archi_schema SET fenable=?  WHERE FId = ?";
            String sql2 = "UPDATE t_cbs_archi_config SET fenable=?  WHERE FId = ?";
            String sql3 = "UPDATE T_SCH_JOB SET fstatus=?  WHERE FId = ?";
            String sql4 = "UPDATE t_sch_schedule SET fstatus=?  WHERE FId = ?";

            DB.executeBatch(DBRoute.of("sys"), sql1, paramsList1);
            DB.executeBatch(DBRoute.of("sys"), sql2, paramsList1);
            // The job and the schedule each get their own single-row list because their ids
            // differ.
            DB.executeBatch(DBRoute.of("sys"), sql3, paramsList3);
            DB.executeBatch(DBRoute.of("sys"), sql4, paramsList4);
        }
        long endTime = System.nanoTime();
        // The elapsed value is in nanoseconds, taken from System.nanoTime.
        logger.info(String.format("end upgrade UpgradeTripLogDelete cost time : %d" , endTime - startTime));
        return result;
    }
}
