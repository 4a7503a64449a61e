/*
 * Extends the daily loan write-back for payment application bills, adding result fields to load
 * and an after-save step. After the source bills are saved, that step runs the wbsourcebill
 * operation on them. On success it collects the recsrcbillid values of their accountentry rows,
 * keeps those that exist as public reimbursement bills, and runs wbsourcebill on those as well,
 * only logging that second result. On failure it records an error under the first bill id and
 * throws with the serialized operation result.
 */
package kd.fi.er.mservice.botp.writeback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ApplyPayBillWriteBackService extends DailyLoanBillWriteBackService {
	private static Log logger = LogFactory.getLog(ApplyPayBillWriteBackService.class);

	public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
		Object[] pKids = Arrays.stream(sourceBills).map(v -> v.getPkValue())
				.toArray(Object[]::new);
		logger.info("出纳集成,付款申请单反写合同付款条目开始,付款申请单ids:" + Arrays.toString(pKids));
		OperateOption option = OperateOption.create();
		setVariables(option, sourceBills);
		OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill", "er_applypaybill",
				sourceBills, option);
		// The set merges ids that several rows share, so each upstream bill is queried once.
		Set<Object> recsrcbillid = new HashSet<>();
		if (operationResult.isSuccess()) {
			Arrays.stream(sourceBills).forEach(data -> {
				DynamicObjectCollection accountentry = data.getDynamicObjectCollection("accountentry");
				recsrcbillid.addAll(accountentry.stream().map(v -> v.get("recsrcbillid")).collect(Collectors.toSet()));
			});
			// The query keeps only ids that exist as er_publicreimbursebill, so upstream bills of
			// other types drop out here.
			DynamicObjectCollection pubColl = QueryServiceHelper.query("er_publicreimbursebill", "id", new QFilter[] {
					new QFilter("id", "in", recsrcbillid)});
			if (pubColl.size() > 0) {
				Object[] pubids = pubColl.stream().map(v -> v.get("id")).toArray(Object[]::new);
				OperateOption operateOption = OperateOption.create();
				operationResult = OperationServiceHelper.executeOperate("wbsourcebill", "er_publicreimbursebill",
						pubids, operateOption);
				// A failure here is only logged; it does not fail the write-back or stop the
				// success path.
				if (operationResult.isSuccess()) {
					logger.info("出纳集成,对公报销单反写费用合同台账成功！");
				} else {
					ValidateResultCollection validateResult = operationResult.getValidateResult();
					logger.info("出纳集成,对公报销单反写费用合同台账失败,原因:" + validateResult.getMessage());
				}
			}
			logger.info("出纳集成,付款申请单反写合同付款条目成功!");
			logger.info("出纳集成,付款申请单反写合同付款条目结束!");
			return;
		}
		// Only the first source bill's id is used as the error key, even when several bills were
		// processed.
		addErrorCode(String.valueOf(pKids[0]),
				String.format(
						ResManager.loadKDString("反写上游单据%1$s失败。", "AbstractWriteBackServcie_2", "fi-er-mservice", new Object[0]),
						new Object[] {pKids[0]}));
		ValidateResultCollection validateResult = operationResult.getValidateResult();
		logger.info("出纳集成,付款申请单反写合同付款条目失败,原因:" + validateResult.getMessage());
		String msg = ResManager.loadKDString("出纳集成，反写上游单据失败：", "PublicReimBillWriteBackService_0", "fi-er-mservice",
				new Object[0]);
		throw new KDBizException(msg + SerializationUtils.toJsonString(operationResult));
	}

	public String getSelectFileds() {
		// The subclass fields are joined to the inherited list with a comma, so the parent's list
		// must be non-empty.
		return "balanceamount,payamount,recsrcbillid,recsrcbilltype,accapproveamount,accapprovecurramount," +
				super.getSelectFileds();
	}

	/**
	 * Returns true, so callers that check this flag treat the afterSaveWriteBackResult above as
	 * overridden.
	 */
	public boolean needOverrideAfterSaveWriteBackResult() {
		return true;
	}
}
