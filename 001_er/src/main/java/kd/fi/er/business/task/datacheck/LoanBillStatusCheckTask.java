package kd.fi.er.business.task.datacheck;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.task.datacheck.common.ErDataCheckInfo;
import kd.fi.er.business.task.datacheck.util.ErDataCheckUtil;

public class LoanBillStatusCheckTask implements FIDataCheckTask {

	private final static String TASKNAME = "erCheckLoanbillStatus";

	@Override
	public boolean execute() {
		if (FIDataCheckUtil.isStop()) {
			return false;
		}

		ErDataCheckInfo checkLoanBillStatus = checkLoanBillStatus();
		if (checkLoanBillStatus != null) {
			ErDataCheckUtil.saveResult(TASKNAME, false, checkLoanBillStatus, this);
			return false;
		}
		return true;
	}

	private ErDataCheckInfo checkLoanBillStatus() {
		ErDataCheckInfo dataCheckInfo = null;
		QFilter dateFilter = ErDataCheckUtil.getDateFilter(1);

		QFilter statusFilter = new QFilter("billstatus", QCP.equals, "I");
		QFilter balanceFilter = new QFilter("balanceamount", QCP.large_than, BigDecimal.ZERO);

		String fields = "billno,balanceamount";
		DynamicObjectCollection collection = QueryServiceHelper.query(getEntityName(), fields, new QFilter[]{dateFilter, statusFilter,balanceFilter});

		if (!collection.isEmpty()) {
			// The count passed is the number of offending bills, and each bill then gets one
			// result line.
			dataCheckInfo = new ErDataCheckInfo(getEntityName(), "yichangguanbi", collection.size());
			for (DynamicObject coll : collection) {
				dataCheckInfo.addCheckResult(coll.getString("billno"), String.format("balance has %1s but bill had closed", coll.get("balanceamount")));
			}

		}
		return dataCheckInfo;
	}

	/**
	 * Both the query and the report use this name, so a subclass can override it to apply the same
	 * rule to another entity.
	 */
	protected String getEntityName() {
		return "er_dailyloanbill";
	}
}
