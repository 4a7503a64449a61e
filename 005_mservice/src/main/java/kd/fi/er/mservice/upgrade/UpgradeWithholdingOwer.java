/*
 * Creates the missing applicant rows in t_er_withholdingower for withholding bills that have none.
 * A count query runs first, and the read that follows uses that count to reserve one generated
 * primary key per bill. The read pairs each bill id and applier with its key, and the insert loop
 * writes the rows in batches of BATCH_UPDATE_COUNT.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 预提单申请人升级
 */
public class UpgradeWithholdingOwer implements IUpgradeService {

	/**
	 * One-slot array that carries the count out of the anonymous handler to the list sizing and id
	 * generation below.
	 */
	private static final int[] countnum = new int[1];

	private static final int BATCH_UPDATE_COUNT = 1000;

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration,
                                                   String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setLog("start upgrade UpgradeWithholdingOwer");
		// Counts withholding bills that have no row in the owner table yet; bills already upgraded
		// are left out here and in the read below.
		String countSql="select count(t.fid) as countnum from t_er_withholdingbill t left join t_er_withholdingower o on t.fid = o.fid where o.fid is null";
		DB.query(DBRoute.of("er"), countSql, new ResultSetHandler<Object>() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while (resultSet.next()) {
					countnum[0] = resultSet.getInt("countnum");
				}
				return null;
			}
		});
		final List<Object[]> updateList = new ArrayList<>(countnum[0]);
		DB.query(DBRoute.of("er"), "select  t.fid ,t.fapplierid,o.fid  from t_er_withholdingbill t left join t_er_withholdingower o on t.fid = o.fid where o.fid is null",
			new ResultSetHandler<Object>() {
				@Override
				public Object handle(final ResultSet resultSet) throws Exception {

					int i = 0;

					// Reserves exactly as many ids as were counted, and each result row takes the
					// next one in read order.
					long[] ids = DB.genLongIds("t_er_withholdingbill", countnum[0]);

					while (resultSet.next()) {
						final Long billid = resultSet.getLong("fid");
						final Long fbasedataid = resultSet.getLong("fapplierid");
						updateList.add(new Object[] { ids[i], billid, fbasedataid});
						i++;
					}
					return null;
				}
			});
		String updateSql = "insert into t_er_withholdingower (fpkid,fid,fbasedataid) values (?,?,?)";
		List<Object[]> updateListau = new ArrayList<>(1);
		// Inserts are sent every 1000 rows; for example, 1,250 rows give one batch here and 250
		// for the final insert.
		for (int j = 0; j < updateList.size(); j++) {
			updateListau.add(updateList.get(j));
			if (updateListau.size() >= BATCH_UPDATE_COUNT) {
				DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
				result.setLog("update 1000 record...");
				updateListau.clear();
			}
		}
		if (!updateListau.isEmpty()) { // 最后再执行一次
			DB.executeBatch(DBRoute.of("er"), updateSql, updateListau);
		}

		result.setLog("finish UpgradeWithholdingOwer");
		return result;
	}

}
