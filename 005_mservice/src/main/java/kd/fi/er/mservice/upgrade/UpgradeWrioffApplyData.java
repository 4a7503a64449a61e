/*
 * Fills the applied cost company and project on two write-off-application entry tables from the
 * daily application detail each entry points to through FSOURCEAPPLYENTRYID. Two single UPDATE
 * statements run in order, one per table. Neither has a WHERE clause, so every row in each table
 * is rewritten.
 */
package kd.fi.er.mservice.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 冲申请分录历史数据升级：从申请单明细回填费用承担公司和项目
 */
public class UpgradeWrioffApplyData implements IUpgradeService {

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration,
                                                   String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		result.setLog(ResManager.loadKDString("开始升级。。。冲申请分录历史数据", "UpgradeWrioffApplyData_0", "fi-er-mservice",new Object[0]));
		// For each row, if no detail matches the source entry id, both columns become 0; otherwise
		// the cost company and project of the first matching detail are copied.
		String updateSql = "UPDATE T_ER_PUBREIMWRIOFFAPPLY A " +
				"SET FAPPLYCOSTCOMPANY = CASE WHEN (SELECT COUNT(1)  FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) = 0 THEN 0 ELSE  " +
				"(SELECT TOP 1 E.FENTRYCOSTCOMPANYID  FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) END," +
				"FAPPLYPROJECT =CASE WHEN (SELECT COUNT(1) FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) = 0 " +
				"THEN 0 ELSE(SELECT TOP 1 E.FPROJECTID FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) END";
		DB.update(DBRoute.of("er"), updateSql);

		// The same rule is applied to the second table, so running the upgrade again writes the
		// same values as long as the detail rows are unchanged.
		updateSql = "UPDATE T_ER_WRITEOFFAPPLY A " +
				"SET FAPPLYCOSTCOMPANY =" +
				" CASE WHEN (SELECT COUNT(1) FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) = 0 THEN 0 ELSE (SELECT TOP 1 E.FENTRYCOSTCOMPANYID FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) END," +
				"FAPPLYPROJECT =CASE WHEN (SELECT COUNT(1) FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) = 0 THEN 0 ELSE (SELECT TOP 1 E.FPROJECTID FROM T_ER_DAILYAPPLYDETAIL E WHERE A.FSOURCEAPPLYENTRYID = E.FDETAILID ) END";
		DB.update(DBRoute.of("er"), updateSql);

		result.setLog(ResManager.loadKDString("历史数据升级完成", "UpgradeProjectUnitData_1", "fi-er-mservice",new Object[0]));
		return result;
	}

}
