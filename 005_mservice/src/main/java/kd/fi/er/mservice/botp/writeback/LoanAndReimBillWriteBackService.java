/*
 * Writes cashier payment results back onto an upstream loan or reimbursement bill. A payment
 * arrives either as an agent-pay entry DynamicObject or as a pay-bill Map. writeBack turns either
 * shape into an amount, a success flag, a source entry id and a refund amount.
 * writeBackStatusAndAmount then finds the matching accountentry row and validates it with
 * isWriteBack. It updates the caspayentry summary through setSrcPayEntry, recomputes the row's
 * amounts and status in writeBackEntryAmount, and derives the head billstatus in
 * writeBackBillAmount. The operation name from getOperateName picks forward or reverse handling at
 * every step, and rejections go to addErrorCode keyed by target id instead of being thrown.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.FieldNameHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.botp.AbstractPayBillSynService;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 描述： 借款单、报销单生成付款单之后反写（收款信息） 出纳集成
 */
public class LoanAndReimBillWriteBackService extends AbstractWriteBackServcie {

	private static final Log logger = LogFactory.getLog(LoanAndReimBillWriteBackService.class);

	/**
	 * Payload and field keys. writeBack also uses some of the same keys as inline literals, so a
	 * renamed key must change in both places.
	 */
	protected static final String AGENT_PAY_BILL_AMOUNT = "e_amount";

	protected static final String AGENT_REFUND_BILL_AMOUNT = "e_refundamt";

	protected static final String PAY_REFUND_BILL_AMOUNT = "refundamt";

	protected static final String SOURCE_BILL_ID = "sourceentryid";
	private static final String SOURCEENTRYPK = "sourceentrypk";
	private static final String ORIAMOUNT = "amount";
	private static final String TARGETPK = "targetpk";
	protected static final String PAYEDAMOUNT = "payedamount";

	protected static final String NOT_PAYAMOUNT = "notpayamount";

	/**
	 * For each bill, sets head_paydate to the latest caspayentry targetpaydate, or to the current
	 * time when there is none. Then, only when the bill type has a repaymentdate property, the
	 * company pk is non-null and the company's repayment-date-base parameter returns 1, it
	 * recomputes repaymentdate from the bill.
	 */
	private void setHeadProperties(DynamicObject... bills) {
		// 入账日期取最后一笔分录的付款日期
		if (bills.length > 0) {
			for (DynamicObject bill : bills) {
				Date payDate = (Date) this.getLastDate(bill);
				// getLastDate returns null both for an empty caspayentry and when every row's date
				// is null, and both cases fall back to now.
				payDate = payDate != null ? payDate : new Date();
				bill.set("head_paydate", payDate);
				// 还款日期计算时间按系统参数，
				if (bill.getDynamicObjectType().getProperty("repaymentdate") == null) {

					continue;
				}
				Long companyId = ErCommonUtils.getPk(bill.get("company"));
				if (companyId == null) {
					continue;
				}
				if (1 == SystemParamterUtil.getRepaymentDateBase(companyId.longValue())) {
					bill.set("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(bill));
				}

			}

		}

	}

	/**
	 * Builds the common inputs from one of two payload shapes. A DynamicObject entry sets
	 * isNeedSumHead to true, so the dp amounts are summed later, and its refund amount counts only
	 * when e_isrefund is set. A Map payload sets isNeedSumHead to false, always sets isRefund to
	 * true, and reads the refund from refundamt, which may be absent.
	 */
	@Override
	protected boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId) {

		BigDecimal refundAmount = BigDecimal.ZERO;

		Object srcEntryMapPkId;

		Boolean isSuccess;

		BigDecimal amount;

		Boolean isNeedSumHead;

		Boolean isRefund;

		// 传入的付款信息实体数据
		if (tarBillEntryInfo instanceof DynamicObject) {
			DynamicObject tarBillEntry = (DynamicObject) tarBillEntryInfo;
			amount = tarBillEntry.getBigDecimal("e_amount");
			// Parsing through String.valueOf means a missing flag becomes "null", which
			// Boolean.valueOf turns into false.
			isSuccess = Boolean.valueOf(String.valueOf(tarBillEntry.get("e_issuccess")));
			srcEntryMapPkId = tarBillEntry.get("sourceentryid");
			isRefund = tarBillEntry.getBoolean("e_isrefund");
			if (isRefund) {
				// 更新退款金额
				refundAmount = tarBillEntry.getBigDecimal("e_refundamt");
				// Cancel-refund negates the refund. Later, rollBackAmount = -refundAmount and
				// buildedamount -= refundAmount. A refund of 100 therefore lowers paid and builded
				// amounts by 100, and cancelling it raises both by 100.
				if (isAboutCancelRefund()) {
					refundAmount = refundAmount.negate();
				}
			}
			// 需汇总
			isNeedSumHead = Boolean.TRUE;
		} else {
			// 传入的付款信息Map结构
			Map<String, Object> tarBillEntry = (Map<String, Object>) tarBillEntryInfo;
			srcEntryMapPkId = tarBillEntry.get(SOURCEENTRYPK);
			isSuccess = Boolean.valueOf(String.valueOf(tarBillEntry.get("issuccess")));
			amount = (BigDecimal) tarBillEntry.get(ORIAMOUNT);
			// 无需汇总
			isNeedSumHead = Boolean.FALSE;

			isRefund = true;
			refundAmount = (BigDecimal) tarBillEntry.get(PAY_REFUND_BILL_AMOUNT);
		}

		// Head dates are set after the entry write-back whatever its result, because
		// setHeadProperties reads the caspayentry rows that setSrcPayEntry may have just changed.
		boolean isWriteSucess = this.writeBackStatusAndAmount(sourceBill, srcEntryMapPkId, targetPkId, amount,
				isSuccess, tarBillEntryInfo, isNeedSumHead, isRefund, refundAmount);

		// 付款日期，还款日期这些头字段的反写

		this.setHeadProperties(sourceBill);

		return isWriteSucess;

	}

	/**
	 * 反写分录单据状态、各个收付金额
	 *
	 * @param sourceBill
	 *            : 上游单据对象
	 * @param srcEntryMapPkId
	 *            : 上游单据分录ID
	 * @param targetPkId
	 *            ： 下游单据ID
	 * @param amount
	 *            :付款金额
	 * @param isSuccess
	 *            :是否成功
	 * @param tarBillEntryInfo
	 *            :下游信息
	 * @param isNeedSumHead
	 *            :是否需汇总
	 * @param isRefund
	 *            是否是退款
	 * @param refundAmount
	 *            退款金额
	 */
	private boolean writeBackStatusAndAmount(DynamicObject sourceBill, Object srcEntryMapPkId, Object targetPkId,
			BigDecimal amount, Boolean isSuccess, Object tarBillEntryInfo, Boolean isNeedSumHead, Boolean isRefund,
			BigDecimal refundAmount) {
		DynamicObjectCollection accEntryCollection = sourceBill.getDynamicObjectCollection("accountentry");
		// A one-element array lets the forEach lambda record failures. It starts true, so a source
		// entry id that matches no accountentry row makes the method return true without changing
		// anything.
		boolean[] isWriteSuccess = new boolean[] { true };
		// 上游单据根据分录ID确定唯一分录
		accEntryCollection.stream().filter((v) -> {
			// Matching uses equals, so the payload id must have the same boxed type as the entry
			// pk.
			return v.getPkValue().equals(srcEntryMapPkId);
		}).forEach((accountInfo) -> {
			// 本地校验是否重复反写
			boolean check = checkCanWriteBack(getOperateName(), getBillType(tarBillEntryInfo), (Long) targetPkId,
					getEntryId(tarBillEntryInfo));
			// A target bill and entry already recorded for this operation is skipped without
			// marking failure, so repeated calls leave the amounts unchanged.
			if (!check) {
				LoanAndReimBillWriteBackService.logger.info("出纳集成,已经反写过，不再反写，目标单：{}， 分录：{} ", targetPkId,
						SerializationUtils.toJsonString(tarBillEntryInfo));
				return;
			}
			// 判断是否发生反写
			boolean isWrite = this.isWriteBack(sourceBill, targetPkId, getOperateName(), accountInfo,
					amount, isSuccess, isRefund, refundAmount);
			// Any entry rejected by isWriteBack turns the overall result false.
			isWriteSuccess[0] = isWriteSuccess[0] && isWrite;
			if (!isWrite) {
				LoanAndReimBillWriteBackService.logger.info("出纳集成,不进行反写，目标单：{}， 分录：{} ", targetPkId,
						SerializationUtils.toJsonString(tarBillEntryInfo));
				return;
			}

			// 处理各个计算金额

			BigDecimal rollBackAmount = amount;

			String operateName = this.getOperateName();

			// 退款或者退票
			boolean aboutRefund = operateName.equalsIgnoreCase("renote") || operateName.equalsIgnoreCase("refund")
					|| operateName.equalsIgnoreCase("cancelRefund") || operateName.equalsIgnoreCase("cancelRenote");

			// Sign of the amount applied to oriaccpayedamount. Pay keeps amount as is. cancelPay
			// negates it. Refund and renote ignore amount and use -refundAmount, and they also
			// move buildedamount by refundAmount. Example: a refund of 200 gives -200, so the
			// cumulative paid amount drops by 200.
			if ((aboutRefund && isRefund) || operateName.equalsIgnoreCase("cancelPay")
					|| operateName.equalsIgnoreCase("cancelPayValidate")) {
				rollBackAmount = rollBackAmount.negate();
				// 退款，退票直接用退款金额处理
				if (aboutRefund) {
					rollBackAmount = refundAmount.negate();
					this.writeBackBuildAmount(accountInfo, refundAmount);
				}
			}
			// The status is read before writeBackEntryAmount overwrites it, so the cancel-pay test
			// below sees the pre-change value.
			String entryStatus = accountInfo.getString("billstatusfield");
			logger.info("operateName: {}, entryStatus: {}, isSuccess: {}, aboutRefund: {}, isRefund : {}", operateName,
					entryStatus, isSuccess, aboutRefund, isRefund);

			// Amounts are written only in these cases: refund-type operations with a refund
			// payload; cancel-pay with a failure flag on a row in status G or F; pay with a
			// success flag. A failed payOrSync passes isWriteBack but changes nothing here.
			if ((aboutRefund && isRefund)
					|| ((operateName.equalsIgnoreCase("cancelPay") || operateName.equalsIgnoreCase("cancelPayValidate"))
							&& !isSuccess && (entryStatus.equals(ErBillStatusEnum.G.name())
									|| entryStatus.equals(ErBillStatusEnum.F.name())))
					|| ((operateName.equalsIgnoreCase("payOrSync") || operateName.equalsIgnoreCase("payValidate"))
							&& isSuccess)) {
				logger.info("出纳集成,进入反写赋值逻辑");
				// 进入赋值计算逻辑
				this.setSrcPayEntry(sourceBill, this.getPayEntryInfo(tarBillEntryInfo), isNeedSumHead, isSuccess);

				// 日志 开始分配分录
				String msg = formatAccentryLog(accountInfo);
				// The log entries before and after record the row's amount fields, so a trace
				// shows the exact delta applied.
				PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId())
						.sourceId(sourceBill.getPkValue()).targetId(targetPkId).op(this.getOperateName())
						.payTargeBillType(tarBillEntryInfo instanceof DynamicObject ? PayTargeBillType.CAS_AGENTPAYBILL
								: PayTargeBillType.CAS_PAYBILL)
						.setp(PayLogEnum.ASSIGN_ENTRY).msg(msg);
				AbstractPayBillSynService.writeLog(logBo);

				// Passing a null local amount makes writeBackEntryAmount derive the local paid
				// amount from the entry's exchange rate.
				this.writeBackEntryAmount(accountInfo, rollBackAmount, null);

				// 日志 分录反写完成
				msg = formatAccentryLog(accountInfo);
				logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(sourceBill.getPkValue())
						.targetId(targetPkId).op(this.getOperateName())
						.payTargeBillType(tarBillEntryInfo instanceof DynamicObject ? PayTargeBillType.CAS_AGENTPAYBILL
								: PayTargeBillType.CAS_PAYBILL)
						.setp(PayLogEnum.ASSIGN_ENTRY).msg(msg);
				AbstractPayBillSynService.writeLog(logBo);

				// After a successful pay, checks the sum of every row's accpayedamount against the
				// head cash field. Example: cash 1000.00 and a summed 1000.15 exceed it by 0.15,
				// which is over 0.1, so an error is added and the result turns false. That skips
				// the head status and the write-back record, while the row values set above stay
				// on the object.
				if (StringUtils.equalsAnyIgnoreCase(operateName, new CharSequence[] { "payOrSync", "payValidate" })) {
					String entryName = this.getSrcEntityName();
					String encashAmtField = FieldNameHelper.getBillHeadInstance(entryName).encashAmtField;

					BigDecimal payAmount = this.getTotalPayedAndNotPayAmount(accEntryCollection)
							.get("payedamount");
					BigDecimal enCashAmount = sourceBill.getBigDecimal(encashAmtField);
					DynamicObject currency = sourceBill.getDynamicObject("currency");
					int precision = currency.getInt("amtprecision");
					String currencySign = currency.getString("sign");

					if (payAmount.subtract(enCashAmount).compareTo(new BigDecimal("0.1")) > 0) {
						this.addErrorCode(String.valueOf(targetPkId),
								String.format(ResManager.loadKDString(
										"单据%1$s加上此次付款，单据累计已付金额%2$s， 单据付现金额为%3$s,误差较大，付款失败。",
										"LoanAndReimBillWriteBackService_11", "fi-er-mservice", new
										Object[0]),
										sourceBill.getString("billno"),
										StringUtils.joinWith(null, new Object[] { currencySign,
												payAmount.setScale(precision) }),
										StringUtils.joinWith(null, new Object[] { currencySign,
												enCashAmount.setScale(precision) })));
						isWriteSuccess[0] = false;
					}
				}

				logger.error("出纳反写单头状态开始>>>>>>>>>>" + isWriteSuccess[0]);

				// 反写单据头
				if (isWriteSuccess[0]) {
					// 日志 开始分配单据
					msg = this.formaLog(sourceBill, this.billHeadLogFileds());
					logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId())
							.sourceId(sourceBill.getPkValue()).targetId(targetPkId).op(this.getOperateName())
							.payTargeBillType(tarBillEntryInfo instanceof DynamicObject ? PayTargeBillType.CAS_AGENTPAYBILL
									: PayTargeBillType.CAS_PAYBILL)
							.setp(PayLogEnum.ASSIGN_BILL).msg(msg);
					AbstractPayBillSynService.writeLog(logBo);

					// Runs only while every step so far succeeded, so the head status never
					// reflects a rejected payment.
					this.writeBackBillAmount(sourceBill, amount, accEntryCollection);
					msg = this.formaLog(sourceBill, this.billHeadLogFileds());
					logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId())
							.sourceId(sourceBill.getPkValue()).targetId(targetPkId).op(this.getOperateName())
							.payTargeBillType(tarBillEntryInfo instanceof DynamicObject ? PayTargeBillType.CAS_AGENTPAYBILL
									: PayTargeBillType.CAS_PAYBILL)
							.setp(PayLogEnum.ASSIGN_BILL).msg(msg);
					AbstractPayBillSynService.writeLog(logBo);
				}

				// Next, a write-back record is saved only for the listed operations. The validate
				// variants are not recorded, so checkCanWriteBack does not block their repeats.
				logger.error("出纳反写单头状态结束>>>>>>>>>>");

				// 本地数据记录
				if (isWriteSuccess[0] && Arrays
						.asList(new String[] { "payOrSync", "renote", "refund", "cancelPay", "cancelRefund",
								"cancelRenote", })
						.contains(getOperateName())) {
					// 付款业务
					saveWriteBackRecord(this.getOperateName(), this.getBillType(tarBillEntryInfo),
							(Long) targetPkId, this.getEntryId(tarBillEntryInfo));
				}

			}

		});
		return isWriteSuccess[0];

	}

	/**
	 * Per-operation precheck. It returns false, usually adding an error code, when applying the
	 * payload would break the row's limits. Refund and renote are not checked here and return true
	 * on both branches. Unlisted operations also return true.
	 */
	private boolean isWriteBack(DynamicObject srcBill, Object targetPk, String operateName, DynamicObject accountInfo,
			BigDecimal amount, Boolean isSuccess, Boolean isRefund, BigDecimal refundAmount) {
		boolean flag = true;

		String entryStatus = accountInfo.getString("billstatusfield");

		Object srcBillPk = srcBill.getPkValue();

		switch (operateName) {
		case "payOrSync":
		case "payValidate":
			// 数据已经付完了，不再处理
			if (entryStatus.equals(ErBillStatusEnum.G.name())) {
				// A row already in status G is skipped silently, with no error code.
				return false;
			}
			BigDecimal accpayedamount = BigDecimal.ZERO;
			// 分录没有审批金额字段时取收款金额
			if (accountInfo.getDataEntityType().getProperties().containsKey("accapproveamount")) {
				accpayedamount = accountInfo.getBigDecimal("accapproveamount");
			} else {
				accpayedamount = accountInfo.getBigDecimal("orireceiveamount");
			}
			// 确定金额不够处理金额
			if (isSuccess) {
				if (accountInfo.getBigDecimal("oriaccpayedamount").add(amount).compareTo(accpayedamount) > 0) {
					flag = false;
					addErrorCode(String.valueOf(targetPk),
							String.format("%1$s%2$s%3$s%4$s",
									ResManager.loadKDString("对应ID为", "LoanAndReimBillWriteBackService_1", "fi-er-mservice",
											new Object[0]),
									srcBillPk,
									ResManager.loadKDString("的上游单据收款信息的已付金额不能大于收款信息的收款金额",
											"LoanAndReimBillWriteBackService_4", "fi-er-mservice", new Object[0]),
									accountInfo.getBigDecimal("orireceiveamount")));
				}
			}

			break;
		case "renote":
		case "refund":
			if (!isRefund) {
				return flag;
			}
			break;
		case "cancelPay":
		case "cancelPayValidate":
			// Checked only for a row in G or F with a failure flag. Example: receive 1000, not
			// paid 300, cancelling 800 gives 1100, over 1000, so it is rejected. Otherwise the
			// target must appear in caspayentry.
			if ((entryStatus.equals(ErBillStatusEnum.G.name()) || entryStatus.equals(ErBillStatusEnum.F.name()))
					&& !isSuccess) {

				BigDecimal oriaccnotpayamount = accountInfo.getBigDecimal("oriaccnotpayamount");
				BigDecimal receiveamount = accountInfo.getBigDecimal("orireceiveamount");
				// 取消金额对应支付金额过大，直接不处理
				if (oriaccnotpayamount.add(amount).compareTo(receiveamount) > 0) {
					flag = false;
					addErrorCode(String.valueOf(targetPk),
							String.format("%1$s%2$s%3$s%4$s",
									ResManager.loadKDString("对应ID为", "LoanAndReimBillWriteBackService_1", "fi-er-mservice",
											new Object[0]),
									srcBillPk,
									ResManager.loadKDString("的上游单据收款信息的未付金额不能大于收款金额",
											"LoanAndReimBillWriteBackService_5", "fi-er-mservice", new Object[0]),
									accountInfo.getBigDecimal("orireceiveamount")));
					break;
				}

				// 付款信息分录中须存在该下游单据
				flag = flag && this.isCancePay(this.getSrcEntityName(), srcBill, targetPk);
			}

			break;
		case "cancelRefund":
		case "cancelRefundValidate":
		case "cancelRenote":
		case "cancelRenoteValidate":
			// Cancel-refund needs status E or F, plus enough not-paid amount and enough unbuilt
			// amount (orireceiveamount - buildedamount) to absorb |refund|. Example: receive 1000,
			// builded 950, refund -100 leaves 50, less than 100, so it is rejected.
			if (!(entryStatus.equals(ErBillStatusEnum.E.name()) || entryStatus.equals(ErBillStatusEnum.F.name()))
					|| accountInfo.getBigDecimal("oriaccnotpayamount").compareTo(refundAmount.abs()) < 0
					|| accountInfo.getBigDecimal("orireceiveamount")
							.subtract(accountInfo.getBigDecimal("buildedamount"))
							.compareTo(refundAmount.abs()) < 0) {
				flag = false;
				addErrorCode(String.valueOf(targetPk),
						String.format("%1$s%2$s%3$s",
								ResManager.loadKDString("超过上游单据", "LoanAndReimBillWriteBackService_7", "fi-er-mservice",
										new Object[0]),
								srcBill.getString("billno"),
								ResManager.loadKDString("未付金额或已出单金额，不能取消退款退票。",
										"LoanAndReimBillWriteBackService_8", "fi-er-mservice", new Object[0])));
			}
			break;
		default:
			break;
		}
		return flag;
	}

	/**
	 * Returns the largest targetpaydate among caspayentry rows, or null when there are no rows.
	 */
	private Object getLastDate(DynamicObject bill) {
		DynamicObjectCollection payEntreis = bill.getDynamicObjectCollection("caspayentry");
		Optional<DynamicObject> max = payEntreis.stream().max(new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				// Null dates count as epoch 0, so they sort earliest and never win over a real
				// date. The long difference is reduced to a sign instead of cast to int, which
				// could overflow.
				long result = this.getDate(o1, "targetpaydate") - this.getDate(o2, "targetpaydate");
				if (result > 0L) {
					return 1;
				}

				return result == 0L ? 0 : -1;
			}

			long getDate(DynamicObject o, String propertyName) {
				return o.getDate(propertyName) == null ? 0L : o.getDate(propertyName).getTime();
			}
		});
		if (max.isPresent()) {
			return max.get().getDate("targetpaydate");
		}

		return null;
	}

	/**
	 * Subtracts from the row's buildedamount. A positive refund lowers it and the negated
	 * cancel-refund amount raises it back.
	 */
	protected void writeBackBuildAmount(DynamicObject sourceBillEntry, BigDecimal amount) {
		// 已生成单据金额反写
		sourceBillEntry.set("buildedamount", sourceBillEntry.getBigDecimal("buildedamount").subtract(amount));
	}

	/**
	 * 根据分录状态反写单据头状态
	 *
	 * @param sourceBill
	 *            : 上游单据对象
	 * @param amount
	 *            ： 反写金额（原币金额）
	 * @param collection
	 *            : 上游单据收款信息分录
	 */
	protected void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount,
			DynamicObjectCollection collection) {
		try {

			// With one row, the head simply copies that row's status.
			if (collection.size() == 1) {
				sourceBill.set("billstatus", collection.get(0).get("billstatusfield"));
			}
			if (collection.size() > 1) {

				// With several rows, only rows with a local receiveamount above zero vote. One
				// distinct non-empty status is copied to the head, and mixed statuses such as {G,
				// E} set F. When no row votes, or the collection is empty, the head status is left
				// unchanged.
				Set<String> entrySet = collection.stream()
						.filter((v) -> BigDecimal.ZERO.compareTo(v.getBigDecimal("receiveamount")) < 0)
						.map((v) -> v.getString("billstatusfield")).collect(Collectors.toSet());

				if (!entrySet.isEmpty()) {
					String status = entrySet.iterator().next();
					logger.error(".>>>>>>writeBackBillAmount1>>>>>>>>>set bill status:" + status);
					if (entrySet.size() == 1 && StringUtils.isNotEmpty(status)) {
						sourceBill.set("billstatus", status);
					} else {
						sourceBill.set("billstatus", "F");
						logger.error(">>>>>>writeBackBillAmount2>>>>>>>>set bill status:F");
					}

				}
			}
		} catch (Exception e) {
			// Logged and rethrown, so callers still see the failure.
			logger.error("出纳集成,", e);
			throw e;
		}

	}

	/**
	 * 反写分录金额及付款核销状态
	 *
	 * @param sourceBillEntry
	 *            : 上游单据分录对象
	 * @param amount
	 *            ： 反写金额（原币金额）
	 * @param curAmount
	 *            ： 反写金额折算本位币金额
	 */
	protected void writeBackEntryAmount(DynamicObject sourceBillEntry, BigDecimal amount, BigDecimal curAmount) {
		// 累计实付金额
		BigDecimal oriPayedAmount = sourceBillEntry.getBigDecimal("oriaccpayedamount").add(amount);
		// Accumulates the signed amount, so reversals pass a negative value. The target used below
		// is accapproveamount with accapprovecurramount when present, else orireceiveamount with
		// receiveamount.
		sourceBillEntry.set("oriaccpayedamount", oriPayedAmount);
		// 应付原币金额
		BigDecimal accpayedamount = BigDecimal.ZERO;
		// 应付本位币金额
		BigDecimal receiveamount = BigDecimal.ZERO;
		// 分录没有审批金额字段时取收款金额
		if (sourceBillEntry.getDataEntityType().getProperties().containsKey("accapproveamount")) {
			accpayedamount = sourceBillEntry.getBigDecimal("accapproveamount");
			// 本位币金额
			receiveamount = sourceBillEntry.getBigDecimal("accapprovecurramount");
		} else {
			accpayedamount = sourceBillEntry.getBigDecimal("orireceiveamount");
			// 本位币金额
			receiveamount = sourceBillEntry.getBigDecimal("receiveamount");
		}

		// Once the cumulative original amount hits the target exactly, the local target is copied
		// as is, so no exchange-rate rounding remains on a fully paid row.
		if (oriPayedAmount.compareTo(accpayedamount) == 0) {
			// 本次付款，和收款原币金额相等，直接将分录本位币赋值
			sourceBillEntry.set("accpayedamount", receiveamount);
		} else {
			if (curAmount == null) {
				// 本位币金额按分录汇率计算
				BigDecimal payedAmount = BigDecimal.ZERO;

				// Quote type "0" multiplies by the rate, and any other value divides by it,
				// rounded HALF_UP to the field's precision. Example: 100 paid at rate 7.1 with
				// type "0" gives 710.00.
				if (StringUtils.equals("0", sourceBillEntry.getString("accquotetype"))) {
					payedAmount = sourceBillEntry.getBigDecimal("oriaccpayedamount")
							.multiply(sourceBillEntry.getBigDecimal("accexchangerate"))
							.setScale(AmountUtils.getAmountFieldPrecision(sourceBillEntry, "accpayedamount"),
									RoundingMode.HALF_UP);
				} else {
					payedAmount = sourceBillEntry.getBigDecimal("oriaccpayedamount").divide(
							sourceBillEntry.getBigDecimal("accexchangerate"),
							AmountUtils.getAmountFieldPrecision(sourceBillEntry, "accpayedamount"),
							RoundingMode.HALF_UP);
				}

				sourceBillEntry.set("accpayedamount", payedAmount);
			} else {
				// 有本位币金额,直接加本位币金额
				sourceBillEntry.set("accpayedamount", sourceBillEntry.getBigDecimal("accpayedamount").add(curAmount));
			}

		}

		// 本次余额
		sourceBillEntry.set("oriaccbalamount", sourceBillEntry.getBigDecimal("oriaccpayedamount"));
		// The balance fields just mirror the new cumulative paid values.
		sourceBillEntry.set("accbalamount", sourceBillEntry.getBigDecimal("accpayedamount"));
		// 未付款金额，以应收为基准
		sourceBillEntry.set("oriaccnotpayamount",
				accpayedamount.subtract(sourceBillEntry.getBigDecimal("oriaccpayedamount")));
		// The not-paid local amount is the original not-paid amount converted like above. Example:
		// type "1", 300.00 at rate 7.1 gives 42.25, keeping the dividend's scale of two.
		BigDecimal notPayAmount = BigDecimal.ZERO;
		if (StringUtils.equals("0", sourceBillEntry.getString("accquotetype"))) {
			notPayAmount = sourceBillEntry.getBigDecimal("oriaccnotpayamount")
					.multiply(sourceBillEntry.getBigDecimal("accexchangerate"));
		} else {
			// Only the dividing branch swaps a zero rate for one, which avoids division by zero.
			BigDecimal accexchangerate = sourceBillEntry.getBigDecimal("accexchangerate").compareTo(BigDecimal.ZERO) == 0
					? BigDecimal.ONE
					: sourceBillEntry.getBigDecimal("accexchangerate");
			notPayAmount = sourceBillEntry.getBigDecimal("oriaccnotpayamount").divide(accexchangerate,
					RoundingMode.HALF_UP);
		}
		sourceBillEntry.set("accnotpayamount", notPayAmount);

		logger.error(">.......writeBackEntryAmount.......oriaccpayedamount:." + sourceBillEntry.getBigDecimal("oriaccpayedamount") + ".."
				+ "accpayedamount:" + accpayedamount);

		// Status follows the cumulative amount. Equal to the target gives G. Otherwise,
		// buildedamount at or below zero gives E and above zero gives F. Example: target 1000,
		// paid 600, builded 200 gives F.
		if (sourceBillEntry.getBigDecimal("oriaccpayedamount").compareTo(accpayedamount) == 0) {
			// 款项结清
			sourceBillEntry.set("billstatusfield", "G");

			logger.error(">.......writeBackEntryAmount........set.billstatusfield :G");

		} else {
			if (sourceBillEntry.getBigDecimal("buildedamount").compareTo(BigDecimal.ZERO) <= 0) {
				// 款项未结清，已生成单据金额小于等于0
				sourceBillEntry.set("billstatusfield", "E");

				logger.error(">.......writeBackEntryAmount........set.billstatusfield :E");
			} else {
				// 款项未结清，已生成单据部分
				sourceBillEntry.set("billstatusfield", "F");
				logger.error(">.......writeBackEntryAmount........set.billstatusfield :F");
			}
		}

	}

	/**
	 * Walks caspayentry for a row whose targetbillid equals targetPk. It adds an error and returns
	 * false when none is found, including an empty collection.
	 */
	protected boolean isCancePay(String srcEntityName, DynamicObject srcBill, Object targetPk) {
		DynamicObjectCollection payEntryCollection = srcBill.getDynamicObjectCollection("caspayentry");
		Iterator iterator = payEntryCollection.iterator();

		DynamicObject payEntry;
		do {
			if (!iterator.hasNext()) {
				this.addErrorCode(String.valueOf(targetPk),
						ResManager.loadKDString("对应上游单据还未付款不能取消付款或退票处理，请检查数据",
								"LoanAndReimBillWriteBackService_0", "fi-er-mservice", new Object[0]));
				return false;
			}

			payEntry = (DynamicObject) iterator.next();
		} while (!targetPk.equals(payEntry.getLong("targetbillid")));

		return true;
	}

	/**
	 * Sums accpayedamount and accnotpayamount over all rows into a map keyed by the PAYEDAMOUNT
	 * and NOT_PAYAMOUNT strings.
	 */
	protected Map<String, BigDecimal> getTotalPayedAndNotPayAmount(DynamicObjectCollection collection) {
		BigDecimal billPayedAmount = BigDecimal.ZERO;
		BigDecimal billNotPayedAmount = BigDecimal.ZERO;
		Iterator iterator = collection.iterator();

		while (iterator.hasNext()) {
			DynamicObject dyObject = (DynamicObject) iterator.next();
			billPayedAmount = billPayedAmount.add(dyObject.getBigDecimal("accpayedamount"));
			billNotPayedAmount = billNotPayedAmount.add(dyObject.getBigDecimal("accnotpayamount"));
		}

		Map<String, BigDecimal> result = new HashMap();
		result.put("payedamount", billPayedAmount);
		result.put("notpayamount", billNotPayedAmount);
		return result;
	}

	@Override
	public String getSelectFileds() {

		Character split = ',';
		StringBuilder sBuffer = new StringBuilder();
		// Builds one comma-separated list of the head, accountentry and caspayentry property names
		// this class reads or writes. The first block ends with a separator so the second literal
		// joins cleanly.
		sBuffer.append("dpcurrency").append(split).append("dpcurrency").append(split).append("dpexchangerate")
				.append(split).append("dpamt").append(split).append("dplocalamt").append(split).append("agreedrate")
				.append(split).append("lossamt").append(split).append("fee").append(split).append("feecurrency")
				.append(split).append("head_paydate").append(split).append("receiveamount").append(split)
				.append("modifytime").append(split);

		// 单据头及分录相关字段
		sBuffer.append("id,applier,currency," + "billstatus," + "notpayamount," + "buildedamount," + "oriaccpayedamount," + "accexchangerate,"
				+ "accountcurrency," + "accquotetype," + "accpayedamount," + "oriaccbalamount," + "accbalamount,"
				+ "oriaccnotpayamount," + "accnotpayamount," + "orireceiveamount," + "billstatusfield,"
				+ "caspayentry.seq," + "targetbillno," + "targetbizdate," + "targetpaydate," + "targetpayorg,"
				+ "targetopenorg," + "targetpayacct," + "targetpayacctid," + "targetpaybank," + "targetcurrency,"
				+ "targetexchange," + "targetpayamt," + "targetlocalamount," + "targetentrustorg," + "targetsettletype,"
				+ "targetbillid,billno,approveamount");

		return sBuffer.toString();

	}

	/**
	 * 更新上游单据付款金额、实收金额、付款状态、未收金额等..
	 *
	 * @param srcObj
	 *            上游单据对象
	 * @param payEntryInfo
	 *            当前传入的本次付款/撤销付款、线上/线下收款、退款退票/退款退票撤销 信息分录数据
	 * @param isSuccess
	 *            显示本次付款是否成功
	 * @param isNeedSumHead
	 *            汇总头部字段
	 */
	private void setSrcPayEntry(DynamicObject srcObj, Map<String, Object> payEntryInfo, Boolean isNeedSumHead,
			Boolean isSuccess) {

		// Updates the caspayentry summary, then renumbers seq from 1 so it stays contiguous after
		// rows are added or removed.
		logger.info("出纳集成,反写上游付款信息分录:" + SerializationUtils.toJsonString(payEntryInfo));

		DynamicObjectCollection payEntryCollection = srcObj.getDynamicObjectCollection("caspayentry");

		String operateName = this.getOperateName();

		// Forward means adding amounts: successful pay, cancel-refund and cancel-renote. Reverse
		// covers refund, renote and cancel-pay. A failed pay, an empty payload or any other
		// operation leaves isForward null and returns early.
		Boolean isForward = null;
		if (payEntryInfo != null && payEntryInfo.size() > 0) {
			if ((operateName.equalsIgnoreCase("payOrSync") || operateName.equalsIgnoreCase("payValidate"))
					&& isSuccess) {
				isForward = true;
			} else if (operateName.equalsIgnoreCase("refund") || operateName.equalsIgnoreCase("renote")
					|| operateName.equalsIgnoreCase("cancelPay") || operateName.equalsIgnoreCase("cancelPayValidate")) {
				isForward = false;
			} else if (operateName.equalsIgnoreCase("cancelRefund") || operateName.equalsIgnoreCase("cancelRenote")) {

				isForward = true;

			}
		}
		if (isForward == null) {
			return;
		}

		sumPayCollection(payEntryCollection, payEntryInfo, isNeedSumHead, isForward);

		if (payEntryCollection == null || payEntryCollection.size() <= 0) {
			return;
		}
		int i = 0;
		while (i < payEntryCollection.size()) {
			DynamicObject payEntry = payEntryCollection.get(i);

			payEntry.set("seq", Integer.valueOf(++i));
		}
	}

	/**
	 * Works on the first row for the payload's targetbillid. Forward adds to it or appends a new
	 * row. Reverse subtracts from it, or does nothing when the row is missing. Afterwards, rows of
	 * that target whose targetpayamt is zero or less are removed. Example: paying 500 then
	 * cancelling 500 deletes the row.
	 */
	private void sumPayCollection(DynamicObjectCollection payEntryCollection, Map<String, Object> payEntryInfo,
			Boolean isNeedSumHead, Boolean isForward) {
		Object entryBillId = payEntryInfo.get("targetbillid");

		Optional<DynamicObject> findFirst = payEntryCollection.stream()
				.filter((v) -> v.get("targetbillid").equals(entryBillId)).findFirst();
		if (findFirst.isPresent()) {
			DynamicObject payentry = findFirst.get();
			if (isNeedSumHead.booleanValue()) {
				sumAmount(payentry, isForward, payEntryInfo, "targetpayamt", "targetlocalamount", "dpamt",
						"dplocalamt");
			} else {
				sumAmount(payentry, isForward, payEntryInfo, "targetpayamt", "targetlocalamount");
			}
		} else if (isForward.booleanValue()) {
			this.addPayEntryCollection(payEntryInfo, payEntryCollection);
		}
		Iterator<DynamicObject> iterator = payEntryCollection.iterator();

		while (iterator.hasNext()) {
			DynamicObject payEntry = iterator.next();
			Long targetBillId = payEntry.getLong("targetbillid");
			BigDecimal targetPayAmount = payEntry.getBigDecimal("targetpayamt");
			// Both ids are compared as Long values, so a payload id held as a String still matches
			// here.
			if (targetBillId.compareTo(Long.valueOf(String.valueOf(payEntryInfo.get("targetbillid")))) == 0
					&& targetPayAmount.compareTo(BigDecimal.ZERO) <= 0) {
				iterator.remove();
			}
		}
	}

	/**
	 * Copies every payload key into a new caspayentry row except e_refundamt. Date strings are
	 * parsed with "yyyy-MM-dd HH:mm:ss", and a parse failure is logged and leaves that date unset.
	 */
	private void addPayEntryCollection(Map<String, Object> payEntryInfo, DynamicObjectCollection payEntryCollection) {
		DynamicObjectType entryType = payEntryCollection.getDynamicObjectType();
		DynamicObject entry = new DynamicObject(entryType);
		for (Map.Entry<String, Object> entryinfo : payEntryInfo.entrySet()) {
			if (entryinfo.getKey().equals("e_refundamt")) {
				continue;
			}
			if (Arrays.asList(new String[] { "targetbizdate", "targetpaydate" }).contains(entryinfo.getKey())
					&& (entryinfo.getValue() instanceof String)) {
				LoanAndReimBillWriteBackService.logger.info("字段： {}， 值：{}, 是否日期： {}", entryinfo.getKey(), entryinfo.getValue(),
						entryinfo.getValue() instanceof String);
				try {
					entry.set(entryinfo.getKey(), DateUtils.parseDate(entryinfo.getValue().toString(),
							new String[] { "yyyy-MM-dd HH:mm:ss" }));
				} catch (Exception ex) {
					LoanAndReimBillWriteBackService.logger.error(ex.getMessage(), ex);
				}
				continue;
			}
			entry.set(entryinfo.getKey(), entryinfo.getValue());
		}

		payEntryCollection.add(entry);
	}

	/**
	 * Applies the payload to an existing row. A forward cancel-refund adds |e_refundamt| to
	 * targetpayamt and recomputes the local amount. Other forward cases add each named field.
	 * Whatever the direction, targetpaydate is then overwritten from the payload.
	 */
	private void sumAmount(DynamicObject payentry, Boolean isForward, Map<String, Object> payEntryInfo,
			String... fields) {
		if (isForward.booleanValue()) {
			Object cancelRefundObject = payEntryInfo.get("e_refundamt");
			if (isAboutCancelRefund() && cancelRefundObject != null) {
				// 取消退款退票：只恢复退款部分
				BigDecimal targetPayAmount = payentry.getBigDecimal("targetpayamt")
						.add(((BigDecimal) cancelRefundObject).abs());
				payentry.set("targetpayamt", targetPayAmount);
				payentry.set("targetlocalamount", targetPayAmount.multiply(payentry.getBigDecimal("targetexchange")));
			} else {
				for (String field : fields) {
					payentry.set(field, payentry.getBigDecimal(field).add((BigDecimal) payEntryInfo.get(field)));
				}
			}
		} else {
			// Reverse mode skips the dp amounts and sets the two target amounts once from the
			// refund's sign. Positive: payload targetpayamt minus refund, so 1000 - 200 at rate 7
			// gives 800 and 5600. Negative: the row amount minus it. Absent or zero: subtract the
			// payload's value from each.
			boolean hasCaculated = false;

			for (String field : fields) {
				if (!"targetpayamt".equals(field) && !"targetlocalamount".equals(field)) {
					if (StringUtils.equalsIgnoreCase(field, "dpamt")
							|| StringUtils.equalsIgnoreCase(field, "dplocalamt")) {
						continue;
					}
				} else if (hasCaculated) {
					continue;
				} else {
					Object refundAmountObject = payEntryInfo.get("e_refundamt");
					BigDecimal refundAmount = null;
					// 退款
					if (refundAmountObject != null
							&& (refundAmount = (BigDecimal) refundAmountObject).compareTo(BigDecimal.ZERO) > 0) {
						BigDecimal oriTargetPayAmount = (BigDecimal) payEntryInfo.get("targetpayamt");
						BigDecimal targetExchangeRate = payentry.getBigDecimal("targetexchange");
						BigDecimal targetPayAmount = oriTargetPayAmount.subtract(refundAmount);
						payentry.set("targetpayamt", targetPayAmount);
						payentry.set("targetlocalamount", targetPayAmount.multiply(targetExchangeRate));
						hasCaculated = true;
						continue;
					} else if (refundAmountObject != null
							&& (refundAmount = (BigDecimal) refundAmountObject).compareTo(BigDecimal.ZERO) < 0) {
						BigDecimal oriTargetPayAmount = payentry.getBigDecimal("targetpayamt");
						BigDecimal targetExchangeRate = payentry.getBigDecimal("targetexchange");
						BigDecimal targetPayAmount = oriTargetPayAmount.subtract(refundAmount);
						payentry.set("targetpayamt", targetPayAmount);
						payentry.set("targetlocalamount", targetPayAmount.multiply(targetExchangeRate));
						hasCaculated = true;
						continue;
					}
				}
				payentry.set(field, payentry.getBigDecimal(field).subtract((BigDecimal) payEntryInfo.get(field)));
			}
		}

		logger.info("targetpaydate， 值：{}, 是否日期： {}", payEntryInfo.get("targetpaydate"),
				payEntryInfo.get("targetpaydate") instanceof String);
		if (payEntryInfo.get("targetpaydate") instanceof String) {
			try {
				payentry.set("targetpaydate", DateUtils.parseDate((String) payEntryInfo.get("targetpaydate"),
						new String[] { "yyyy-MM-dd HH:mm:ss" }));
			} catch (Exception ex) {
				LoanAndReimBillWriteBackService.logger.error(ex.getMessage(), ex);
			}
		} else {
			payentry.set("targetpaydate", payEntryInfo.get("targetpaydate"));
		}

	}

	/**
	 * Maps either payload shape onto caspayentry field keys. The agent entry reads head values
	 * through getParent. Its refund is included only when the property exists and e_isrefund is
	 * set, and the dp amounts come from e_dpamt only when isdiffcur is set. The Map shape uses
	 * *_id keys for references and includes refundamt whenever the key exists.
	 */
	private Map<String, Object> getPayEntryInfo(Object paramInfo) {
		Map<String, Object> resultMap = new HashMap(32);
		// 代理付款单
		if (paramInfo instanceof DynamicObject) {
			DynamicObject agentEntry = (DynamicObject) paramInfo;
			DynamicObject agentHead = (DynamicObject) agentEntry.getParent();

			resultMap.put("targetbillno", agentHead.get("billno"));
			resultMap.put("targetbizdate", agentHead.get("bizdate"));
			resultMap.put("targetpaydate", agentHead.get("paytime"));
			resultMap.put("targetpayorg", agentHead.get("org"));
			resultMap.put("targetopenorg", agentHead.get("openorg"));
			resultMap.put("targetpayacct", agentHead.get("payeracctbank.bankaccountnumber"));
			resultMap.put("targetpayacctid", agentHead.get("payeracctbank"));
			resultMap.put("targetpaybank", agentHead.get("payerbank"));
			resultMap.put("targetcurrency", agentHead.get("currency"));
			resultMap.put("targetexchange", agentHead.get("exchangerate"));
			resultMap.put("targetentrustorg", agentHead.get("delegorg"));
			resultMap.put("targetsettletype", agentHead.get("settletype"));
			resultMap.put("targetbillid", agentHead.getPkValue());
			resultMap.put("targetpayamt", agentEntry.get("e_amount")); // 本次付款
			resultMap.put("targetlocalamount", agentEntry.get("e_localamt")); // 本次付款本位币
			if (agentEntry.getDynamicObjectType().getProperties().get("e_refundamt") != null) {
				// 退款时用到的 退款金额
				if (agentEntry.getBoolean("e_isrefund")) {
					resultMap.put("e_refundamt", agentEntry.get("e_refundamt")); // 本次退款金额
				}
			}

			// 多汇率
			resultMap.put("dpcurrency", agentHead.get("dpcurrency")); // 付款币别
			BigDecimal dpexchangerate = agentHead.getBigDecimal("dpexchangerate");
			resultMap.put("dpexchangerate", dpexchangerate); // 付款汇率
			BigDecimal agreedrate = agentHead.getBigDecimal("agreedrate");
			resultMap.put("agreedrate", agreedrate); // 约定汇率
			boolean isdiffcur = agentHead.getBoolean("isdiffcur");
			// 多币种
			if (isdiffcur) {
				resultMap.put("dpamt", agentEntry.get("e_dpamt")); // 付款币金额
				resultMap.put("dplocalamt", agentEntry.get("e_dplocalamt")); // 本位币金额(计划汇率)
			} else {
				resultMap.put("dpamt", agentEntry.get("e_amount")); // 付款币金额
				resultMap.put("dplocalamt", agentEntry.get("e_localamt")); // 本位币金额(计划汇率)
			}
			resultMap.put("lossamt", agentHead.get("lossamt")); // 汇兑损益
			resultMap.put("fee", agentHead.get("fee")); // 手续费
			resultMap.put("feecurrency", agentHead.get("feecurrency")); // 手续费币种

		} else if (paramInfo instanceof Map) {
			// 付款单
			Map<String, Object> paramMap = (Map<String, Object>) paramInfo;
			resultMap.putIfAbsent("targetbillno", paramMap.get("targetbillno"));
			resultMap.putIfAbsent("targetbizdate", paramMap.get("bizdate"));
			resultMap.putIfAbsent("targetpaydate", paramMap.get("paydate"));
			resultMap.putIfAbsent("targetpayorg_id", paramMap.get("org"));
			resultMap.putIfAbsent("targetopenorg_id", paramMap.get("openorg"));
			resultMap.putIfAbsent("targetpayacct", paramMap.get("payeracctbankno"));
			resultMap.putIfAbsent("targetpayacctid_id", paramMap.get("payeracctbank"));
			resultMap.putIfAbsent("targetpaybank_id", paramMap.get("payerbank"));
			resultMap.putIfAbsent("targetcurrency_id", paramMap.get("currencypk"));
			resultMap.putIfAbsent("targetexchange", paramMap.get("exchangerate"));
			resultMap.putIfAbsent("targetentrustorg_id", paramMap.get("entrustorg"));
			resultMap.putIfAbsent("targetsettletype_id", paramMap.get("settletype"));
			if (paramMap.containsKey("refundamt")) {
				resultMap.putIfAbsent("e_refundamt", paramMap.get("refundamt"));
			}
			resultMap.putIfAbsent("targetbillid", paramMap.get("targetpk"));
			// 金额
			BigDecimal localPayAmount = (BigDecimal) paramMap.get("localamt");
			BigDecimal payAmount = (BigDecimal) paramMap.get("amount");
			resultMap.put("targetpayamt", payAmount);
			resultMap.put("targetlocalamount", localPayAmount);

			// 多汇率
			resultMap.put("dpcurrency", paramMap.get("dpcurrency")); // 付款币别
			Object dpexchangerate = paramMap.get("dpexchangerate");
			resultMap.put("dpexchangerate", dpexchangerate); // 付款汇率
			Object agreedrate = paramMap.get("agreedrate");
			resultMap.put("agreedrate", agreedrate); // 约定汇率
			resultMap.put("dpamt", paramMap.get("dpamt")); // 付款币金额
			resultMap.put("dplocalamt", paramMap.get("dplocalamt")); // 本位币金额(计划汇率)
			resultMap.put("lossamt", paramMap.get("lossamt")); // 汇兑损益
			resultMap.put("fee", paramMap.get("fee")); // 手续费
			resultMap.put("feecurrency", paramMap.get("feecurrency")); // 手续费币种
		}

		return resultMap;
	}

	/**
	 * Only the two exact cancel operations count; their Validate variants do not.
	 */
	private Boolean isAboutCancelRefund() {
		String operateName = this.getOperateName();
		return (operateName.equalsIgnoreCase("cancelRefund") || operateName.equalsIgnoreCase("cancelRenote"));
	}

	/**
	 * Snapshot of the row's amount and status fields, used for the before and after pay logs.
	 */
	private String formatAccentryLog(DynamicObject accentry) {
		List<String> list = new ArrayList<String>();
		list.add("oriaccpayedamount");
		list.add("accpayedamount");
		list.add("oriaccnotpayamount");
		list.add("accnotpayamount");
		list.add("oriaccbalamount");
		list.add("accbalamount");
		list.add("billstatusfield");
		return this.formaLog(accentry, list);
	}

	/**
	 * Appends "field: value" for each field, with no separator between pairs.
	 */
	private String formaLog(DynamicObject sourceBill, List<String> fields) {
		StringBuilder sb = new StringBuilder();
		for (String field : fields) {
			sb.append(field).append(": ").append(sourceBill.get(field));
		}
		return sb.toString();
	}

	List<String> billHeadLogFileds() {
		List<String> list = new ArrayList<String>(1);
		list.add("billstatus");
		return list;
	}

	/**
	 * Stores each bill's current billstatus in the option under "caswber" followed by the bill pk.
	 */
	void setVariables(OperateOption option, DynamicObject[] sourceBills) {
		for (DynamicObject d : sourceBills) {
			option.setVariableValue("caswber" + String.valueOf(d.getPkValue()), d.getString("billstatus"));
		}
	}
}
