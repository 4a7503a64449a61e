/*
 * Sets each project application bill header's counterpart unit and unit type from its first entry
 * row by FSEQ, using two UPDATE statements. A bill with no entries, or whose first entry value is
 * null, gets 0 for the unit and a single space for the type.
 */
package kd.fi.er.mservice.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeProjectUnitData implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpgradeProjectUnitData.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(ResManager.loadKDString("开始升级。。。将立项单单头往来单位改为分录第一行", "UpgradeProjectUnitData_0", "fi-er-mservice"));
        //更新单据头外部往来单位id和往来单位类型
        String updateSql = "UPDATE T_ER_APPLYPROJECTBILL B SET FWLUNIT = CASE WHEN (SELECT COUNT(1) FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ) != 0 AND (SELECT TOP 1 E.FENTRYWLUNIT FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ORDER BY E.FSEQ ) IS NOT NULL THEN (SELECT TOP 1 E.FENTRYWLUNIT FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ORDER BY E.FSEQ ) ELSE 0 END";
        // Example: entries with FSEQ 1 holding unit 500 and FSEQ 2 holding unit 600 set FWLUNIT to
        // 500. If the FSEQ 1 entry's unit is null, FWLUNIT becomes 0.
        DB.update(DBRoute.of("er"), updateSql);

        updateSql = "UPDATE T_ER_APPLYPROJECTBILL B SET FWLTYPE =  CASE WHEN (SELECT COUNT(1) FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ) != 0 AND (SELECT TOP 1 E.FENTRYWLTYPE FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ORDER BY E.FSEQ ) IS NOT NULL THEN (SELECT TOP 1 E.FENTRYWLTYPE FROM T_ER_APPLYPROJECTENTRY E WHERE E.FID = B.FID ORDER BY E.FSEQ ) ELSE ' ' END";
        DB.update(DBRoute.of("er"), updateSql);
        result.setLog(ResManager.loadKDString("历史数据升级完成", "UpgradeProjectUnitData_1", "fi-er-mservice"));
        return result;
    }
}
