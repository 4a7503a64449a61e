/*
 * Writes cashier receipt bill (cas_recbill) operations back to expense repayment bills. execute
 * receives a map holding billType, operate and dataEntities. When the receipts have tracked source
 * bills, each source is loaded as a repayment bill and its linked receipts are fetched through
 * getCurrentReceiveBills. updateReceiveEntrys then rebuilds or strips the bill's receipt detail
 * and receipt entry rows, and all bills are saved in one batch. When no tracked source exists, the
 * first receipt's first entry is read for a repayment id marked by source entry id -1, and that
 * bill is reset on cancel or marked G on receiving.
 */
package kd.fi.er.mservice.botp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.RepaymentAssociateUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.mservice.bill.ICasBillWriteBackService;

/**
 * Holds no state apart from the logger, so each execute call works only on the map it is given.
 */
public class CasBillWriteBackService implements ICasBillWriteBackService {
	private static Log logger = LogFactory.getLog(CasBillWriteBackService.class);

	@Override
	public Map<String, Object> execute(Object param) {
		// The param must be a Map, or this cast throws ClassCastException; every path ends by
		// returning null, so callers get no result map.
		Map<String, Object> map = (Map<String, Object>) param;
		logger.info("出纳集成,收款单反写还款单,cas_recbill writeback :" + map);
		Object billType = map.get("billType");
		// Any other billType makes the call do nothing beyond the log line above.
		if ("cas_recbill".equals(billType)) {
			// 保存反写还款单
			String operate = (String) map.get("operate");
			// Collects each receipt's primary key; dataEntities must be a DynamicObject array and
			// each key must be a Long for these casts to hold.
			Long[] recbillIds = Stream.of((DynamicObject[]) map.get("dataEntities"))
					.map((v) -> (Long) v.getPkValue())
					.collect(Collectors.toList())
					.toArray(new Long[] {});
			Set<Long> allSourceBillPs = new HashSet<>();

			// findSourceBills groups source ids by entity name; all groups are merged into one
			// set, so a repayment bill referenced by several receipts is loaded and saved once.
			Map<String, HashSet<Long>> findSourceBills = BFTrackerServiceHelper.findSourceBills("cas_recbill",
					recbillIds);
			findSourceBills.values().stream().forEach(v -> allSourceBillPs.addAll(v));

			if (!allSourceBillPs.isEmpty()) {
				// 加载拉单后的还款单
				DynamicObjectType dt = MetadataServiceHelper.getDataEntityType("er_repaymentbill");
				// All source ids are loaded with the er_repaymentbill type, so every tracked
				// source of a receipt is treated as a repayment bill.
				DynamicObject[] repaymentbills = BusinessDataServiceHelper.load(allSourceBillPs.toArray(), dt);
				List<DynamicObject> saveList = new ArrayList<>();
				for (DynamicObject repaymentbill : repaymentbills) {
					// 当前所有源单为该还款单的收款单
					DynamicObject[] casRecbill = getCurrentReceiveBills((Long) repaymentbill.getPkValue());
					if ("receivingrec".equals(operate)) {
						// Status becomes G only when the actual received total equals the approved
						// amount, the bill is not already G, and no linked receipt has a status
						// other than D; e.g. totals 100 and 100 with linked receipts in statuses D
						// and C leave the status unchanged.
						if (repaymentbill.getBigDecimal("totalactrecamt").compareTo(repaymentbill.getBigDecimal("approveamount")) == 0
								&& !ErBillStatusEnum.G.toString().equals(repaymentbill.get("billstatus"))
								&& Arrays.stream(casRecbill) // 存在未撤销的収款单
								.filter((e) -> !"D".equals(e.getString("billstatus")))
								.count() < 1L)
						{
							// 已收全
							repaymentbill.set("billstatus", ErBillStatusEnum.G.toString());
						}
						// Runs whether or not the status changed, so detail and entry rows are
						// refreshed on every receiving writeback.
						updateReceiveEntrys(repaymentbill, casRecbill, true);
						saveList.add(repaymentbill);
					} else if("cancelrec".equals(operate)) {
						// Cancel sets status F unconditionally and strips the rows of every
						// currently linked receipt.
						repaymentbill.set("billstatus", "F");
						updateReceiveEntrys(repaymentbill,casRecbill,false);
						saveList.add(repaymentbill);
					}
				}

				// saveList stays empty when operate matches neither value; then only a log line is
				// written.
				if (!saveList.isEmpty()) {
					SaveServiceHelper.save(saveList.toArray(new DynamicObject[0])); // 保存还款单
					logger.info("出纳集成,收款单反写还款单,saveListids : " + saveList.stream()
							.map((v) -> (v.getLong("id")))
							.collect(Collectors.toList()));
				} else {
					logger.info("出纳集成,收款单反写还款单,saveList.size == 0");
				}
			}
			// 外部单据反写收款单

			if (allSourceBillPs.isEmpty()) {
				// Only the first data entity and its first entry are examined on this path; other
				// receipts in the call are not read.
				DynamicObject[] dynamicObjects = (DynamicObject[]) map.get("dataEntities");
				long type = 0;
				long sourcebillId = 0;
				if (dynamicObjects != null && dynamicObjects.length > 0) {
					DynamicObjectCollection entrys = dynamicObjects[0].getDynamicObjectCollection("entry");
					if (!entrys.isEmpty()) {
						// 第一条e_sourcebillentryid==-1的收款单的e_sourcebillid为还款单id
						type = entrys.get(0).getLong("e_sourcebillentryid");
						sourcebillId = entrys.get(0).getLong("e_sourcebillid");
						if ("cancelrec".equals(operate)) {
							//撤销收款单 清空源单信息
							for(int i = 0 ; i<entrys.size() ;i++ ) {
								// 源单为0，源单编号为空 ，源单类型为空，源单行id为0
								entrys.get(i).set("e_sourcebillid", 0);
								entrys.get(i).set("e_corebillno","");
								entrys.get(i).set("e_corebilltype","");
								entrys.get(i).set("e_sourcebillentryid",0);
							}
							// Saves just the first receipt, whose source fields were cleared in
							// memory above.
							SaveServiceHelper.save(new DynamicObject[]{dynamicObjects[0]});
						}
					}
				}
				// Only a source entry id of -1 marks a receipt generated from a repayment bill;
				// with no entries type stays 0 and nothing further happens.
				if(type == -1) {
					// 还款生成的收款单
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(sourcebillId, "er_repaymentbill");
					if ("cancelrec".equals(operate)) {
						if(dynamicObject != null) {
							// Cancel returns the repayment bill to status A and undoes its receipt
							// link data.
							dynamicObject.set("billstatus",ErBillStatusEnum.A.toString());
							// 删除关联信息
							// 删除收款分录
							DynamicObjectCollection receiveEntrys = dynamicObject.getDynamicObjectCollection("recentry");
							if(!receiveEntrys.isEmpty()) {
								for(int i = 0;i<receiveEntrys.size();i++) {
									// 收款单id
									DynamicObject casbill = BusinessDataServiceHelper.loadSingleFromCache(receiveEntrys.get(i).getLong("recbillid"),"cas_recbill");
									if(casbill!=null) {
										DynamicObjectCollection entrys = casbill.getDynamicObjectCollection("entry");
										if(!entrys.isEmpty()) {
											for(DynamicObject entry:entrys) {
												entry.set("e_sourcebillid",0);
												entry.set("e_corebillno","");
												entry.set("e_corebilltype","");
												entry.set("e_sourcebillentryid",0);
											}
											SaveServiceHelper.save(new DynamicObject[]{casbill});
										}
									}
								}
								// 删除所有收款分录
								receiveEntrys.removeIf((e) -> e.getLong("recbillid")!=0);
							}
							// 还款明细分录 orirecamount、recamount 值清零
							DynamicObjectCollection repaymententryCollectoin = dynamicObject.getDynamicObjectCollection("repaymententry");
							if(!repaymententryCollectoin.isEmpty()) {
								for(int i = 0;i<repaymententryCollectoin.size();i++) {
									// Received amounts on each repayment detail row are reset to
									// zero in both currencies.
									repaymententryCollectoin.get(i).set("orirecamount", BigDecimal.ZERO);
									repaymententryCollectoin.get(i).set("recamount",BigDecimal.ZERO);
								}

							}
							// 实际收款金额清零，未实际收款金额还原为金额
							dynamicObject.set("totalactrecamt", BigDecimal.ZERO);
							// The outstanding total is reset to the full amount, e.g. amount 500
							// with 300 received becomes 0 received and 500 outstanding.
							BigDecimal totalnotactrecamt = dynamicObject.getBigDecimal("amount");
							dynamicObject.set("totalnotactrecamt",totalnotactrecamt);
							SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
						}
					} else if ("receivingrec".equals(operate) && dynamicObject != null) {
						// 实际收款金额对账
						if (dynamicObject.getBigDecimal("totalactrecamt").compareTo(dynamicObject.getBigDecimal("approveamount")) == 0
								&& !ErBillStatusEnum.G.toString().equals(dynamicObject.get("billstatus"))) {
							dynamicObject.set("billstatus", ErBillStatusEnum.G.toString());
							SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取当前所有源单为该还款单的收款单
	 * @param rePaymentBillId
	 * @return
	 */
	private DynamicObject[] getCurrentReceiveBills(Long rePaymentBillId) {
		// Looks up the targets of this single repayment bill and keeps only the cas_recbill group.
		Map<String, HashSet<Long>> targetBillMap = BFTrackerServiceHelper.findTargetBills("er_repaymentbill",
								new Long[]{rePaymentBillId});
		HashSet<Long> targetBillIdSet = targetBillMap.get("cas_recbill");
		// Only these fields are loaded; addReceiveEntryDetail and addReceiveEntry read from this
		// partial object.
		String selectFields = "id,billstatus,entry.id, entry.e_actamt,entry.e_localamt, entry.e_sourcebillid, payeracctbank,accountbank.id,accountcash.id,billno,bizdate,receivingtype,payeebank,accountbank,accountcash,currency,exchangerate,actrecamt,localamt,approveamount";

		QFilter qFilter = new QFilter("id", "in", targetBillIdSet);
		return BusinessDataServiceHelper.load("cas_recbill", selectFields, new QFilter[]{qFilter});
	}

	/**
	 * 构建还款单的 收款明细和收款分录
	 * @param repaymentbill
	 * @param casRecbills
	 */
	private void updateReceiveEntrys(DynamicObject repaymentbill, DynamicObject[] casRecbills,boolean isUpdate) {
		DynamicObjectCollection recEntryDetails = repaymentbill.getDynamicObjectCollection("recentrydetail");
		// 收款明细分别从收款单上取值并回写到还款单相应字段上
		for (DynamicObject receiveBill : casRecbills) {
			DynamicObjectCollection casEntryCollection = receiveBill.getDynamicObjectCollection("entry");
			if (isUpdate) {
				// 先清除明细
				recEntryDetails.removeIf((e) -> receiveBill.get("id").equals(e.get("casid")));
				for (DynamicObject casEntry : casEntryCollection) {
					// 回写到还款单:从收款单明细取值
					if (casEntry.get("e_sourcebillid").equals(repaymentbill.getPkValue())) {
						// 构造一个分录，没有copy,引用指向
						DynamicObject recEntryDetail = recEntryDetails.addNew();
						// 收款明细分录
						addReceiveEntryDetail(receiveBill, casEntry, recEntryDetail);
					}
				}
				// 收款分录
				removeReceiveEntry(repaymentbill, (Long) receiveBill.getPkValue());
				addReceiveEntry(repaymentbill, receiveBill, (Long) receiveBill.getPkValue());
			} else {
				// 先清除明细
				recEntryDetails.removeIf((e) -> receiveBill.get("id").equals(e.get("casid")));
				// 收款分录
				removeReceiveEntry(repaymentbill, (Long) receiveBill.getPkValue());
			}

		}
	}

	/**
	 * 添加收款明细分录
	 * @param receiveBill
	 * @param casEntry
	 * @param recEntryDetail
	 */
	private void addReceiveEntryDetail(DynamicObject receiveBill, DynamicObject casEntry, DynamicObject recEntryDetail) {
		// Header values come from the receipt and amounts from the single receipt entry; casid and
		// casentryid record the source receipt and entry, and the removeIf in updateReceiveEntrys
		// matches on casid.
		recEntryDetail.set("casbillno", receiveBill.get("billno"));
		recEntryDetail.set("casbizdate", receiveBill.get("bizdate"));
		recEntryDetail.set("casreceivingtype_id", ErCommonUtils.getPk(receiveBill.get("receivingtype")));
		recEntryDetail.set("cascurrency_id", ErCommonUtils.getPk(receiveBill.get("currency")));
		recEntryDetail.set("casexchangerate", receiveBill.get("exchangerate"));
		recEntryDetail.set("caseactamt",casEntry.get("e_actamt"));// 收款分录的e_actamt
		recEntryDetail.set("caselocalamt",casEntry.get("e_localamt"));// 收款分录的e_localamt
		recEntryDetail.set("casid", receiveBill.getPkValue());
		recEntryDetail.set("casentryid", casEntry.getPkValue());
		recEntryDetail.set("cascashaccount_id", receiveBill.get("accountcash.id"));
		recEntryDetail.set("casbankaccount_id", receiveBill.get("accountbank.id"));
		recEntryDetail.set("casbank", ErCommonUtils.getPk(receiveBill.get("payeebank")));
		// Account number and name come from the bank account when one is set, otherwise from the
		// cash account; with neither, both stay unset.
		if (receiveBill.get("accountbank.id") != null) {
			recEntryDetail.set("accountnumber", receiveBill.get("accountbank.number"));
			recEntryDetail.set("bankaccountname", receiveBill.getString("accountbank.name"));
		} else if (receiveBill.get("accountcash.id") != null) {
			recEntryDetail.set("accountnumber", receiveBill.get("accountcash.number"));
			recEntryDetail.set("bankaccountname", receiveBill.getString("accountcash.name"));
		}
	}

	/**
	 * 添加收款分录
	 * @param repaymentbill
	 * @param receiveBill
	 * @param receiveBillId
	 */
	private void addReceiveEntry(DynamicObject repaymentbill, DynamicObject receiveBill, Long receiveBillId) {
		// 关联方式为2时不处理
		if (repaymentbill != null && !"2".equals(repaymentbill.get("buildrelationway"))) {
			DynamicObjectCollection receiveEntrys = repaymentbill.getDynamicObjectCollection("recentry");
			// 填写收款分录:源单为收款单的id
			List<Object> receiveBillList = Lists.newArrayList(receiveBill);

			// fillRecEntry takes lists, so the single receipt and its id are wrapped in
			// one-element lists.
			RepaymentAssociateUtil.fillRecEntry(receiveEntrys, receiveBillList, Collections.singletonList(receiveBillId));
		}
	}

	/**
	 * Deletes the repayment bill's receipt entry rows whose recbillid equals the given receipt id;
	 * a null repayment bill or relation way "2" leaves the rows untouched.
	 */
	private void removeReceiveEntry(DynamicObject repaymentbill, Long receiveBillId) {
		if (repaymentbill != null && !"2".equals(repaymentbill.get("buildrelationway"))) {
			DynamicObjectCollection receiveEntrys = repaymentbill.getDynamicObjectCollection("recentry");
			// 先删除本源单收款分录
			receiveEntrys.removeIf((e) -> receiveBillId.equals(e.getLong("recbillid")));
		}
	}
}
