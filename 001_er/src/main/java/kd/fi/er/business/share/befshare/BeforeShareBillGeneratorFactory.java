/*
 * Chooses the generator by entity name, ignoring case, and passes the name on exactly as given.
 */
package kd.fi.er.business.share.befshare;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class BeforeShareBillGeneratorFactory {

	public static AbstractBeforeShareBillGenerator get(String entityName) {
		if ("er_dailyreimbursebill".equalsIgnoreCase(entityName)) {
			return new DailyReimburseBillBeforeShareBillGenerator(entityName);
		}
		if ("er_tripreimbursebill".equalsIgnoreCase(entityName)) {
			return new TripReimburseBillBeforeShareBillGenerator(entityName);
		}
		if ("er_publicreimbursebill".equalsIgnoreCase(entityName)) {
			return new PublicReimburseBillBeforeShareBillGenerator(entityName);
		}
		// Any other name throws a KDBizException whose localized message includes the name.
		String errMsg = ResManager.loadKDString("实体类型[%1$s]未定义事前分摊单生成实现类。", "BeforeShareBillGeneratorFactory_0",
				"fi-er-business", new Object[0]);
		throw new KDBizException(String.format(errMsg, entityName));
	}
}
