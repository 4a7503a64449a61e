/*
 * Turns a daily reimbursement bill into a before-share bill. The header cost fields are copied,
 * and each expense row becomes a row waiting to be shared. Those rows get fresh ids, and each
 * copied share-rule row is pointed at the new id of the row it referred to. The source link is
 * added, and ShareBillService.buildDoneEntry is called last. The field list loads every field that
 * these copies read.
 */
package kd.fi.er.business.share.befshare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.business.share.ShareBillService;
import kd.fi.er.common.utils.Er;

public class DailyReimburseBillBeforeShareBillGenerator extends AbstractBeforeShareBillGenerator {

	public DailyReimburseBillBeforeShareBillGenerator(String entityName) {
		super(entityName);
	}

	/**
	 * Er.join joins the names with commas, for example "autogenshare,company,applier,...", and
	 * load takes that string. The initial capacity of 58 is only a size hint, because the list
	 * grows as needed. Header fields here cover what setDefaultValue, fillFields and
	 * setFieldByDailyReimBOTP read.
	 */
	@Override
	String getSelectProperties() {
		// 分摊主表字段
		List<String> preparePropertys = new ArrayList<>(58);
		// The base class sets autogenshare and saves it after a successful share bill save, so it
		// has to be loaded.
		preparePropertys.add("autogenshare");
		preparePropertys.add("company"); // 报销公司
		preparePropertys.add("applier"); // 报销人
		preparePropertys.add("org"); // 申请人所在部门
		preparePropertys.add("applierpositionstr"); // 申请人岗位
		preparePropertys.add("costcompany"); // 费用承担公司
		preparePropertys.add("costdept"); // 费用承担部门
		preparePropertys.add("iscurrency"); // 是否外币交易
		preparePropertys.add("currency"); // 报销币种
		preparePropertys.add("billno"); // 源单编号
		preparePropertys.add("sharerule");// 分摊规则
		preparePropertys.add("sharemethod");// 分摊方式
		preparePropertys.add("sharerule_startdate");// 分摊规则生效日期
		preparePropertys.add("sharerule_enddate");// 分摊规则失效日期
		// -----------------------------------------------------------
		// 日常报销单费用页签
		preparePropertys.add("expenseentryentity");
		// Each of these expense row fields is read by its plain name in setFieldByDailyReimBOTP
		// and copied into a wait row.
		preparePropertys.add("expenseentryentity.expenseitem");
		preparePropertys.add("expenseentryentity.std_project");
		preparePropertys.add("expenseentryentity.happendate");
		preparePropertys.add("expenseentryentity.entrycurrency");
		preparePropertys.add("expenseentryentity.exchangerate");
		preparePropertys.add("expenseentryentity.expenseamount");
		preparePropertys.add("expenseentryentity.currexpenseamount");
		preparePropertys.add("expenseentryentity.expeapproveamount");
		preparePropertys.add("expenseentryentity.expeapprovecurramount");
		preparePropertys.add("expenseentryentity.taxrate");
		preparePropertys.add("expenseentryentity.taxamount");
		preparePropertys.add("expenseentryentity.orientryamount");
		preparePropertys.add("expenseentryentity.remark");
		preparePropertys.add("expenseentryentity.is_special_invoice");
		preparePropertys.add("expenseentryentity.offset");
		preparePropertys.add("expenseentryentity.deductibletax");
		preparePropertys.add("expenseentryentity.invoiceno_entry");
		preparePropertys.add("expenseentryentity.invoicelink");
		preparePropertys.add("expenseentryentity.serialno_entry");
		preparePropertys.add("expenseentryentity.invoicetypeitem");
		preparePropertys.add("expenseentryentity.expensegoodsname");
		preparePropertys.add("expenseentryentity.taxclasscode");
		preparePropertys.add("expenseentryentity.airportconstructionfee");
		preparePropertys.add("expenseentryentity.itemfrom");
		preparePropertys.add("expenseentryentity.price");
		preparePropertys.add("expenseentryentity.expsharedamount");
		preparePropertys.add("expenseentryentity.curprice");
		preparePropertys.add("expenseentryentity.expquotetype");
		preparePropertys.add("expenseentryentity.std_entrycostcenter");
		preparePropertys.add("expenseentryentity.approvetax");
		// 日常报销单组织策略的分摊方案
		preparePropertys.add("expenseentryentity_rule");
		// These rule row fields are copied one for one into the share bill's rule rows in
		// fillFields.
		preparePropertys.add("expenseentryentity_rule.entrycostcompany_orgrule");
		preparePropertys.add("expenseentryentity_rule.entrycostdept_orgrule");
		preparePropertys.add("expenseentryentity_rule.entryexpenseitem");
		preparePropertys.add("expenseentryentity_rule.std_entrycostcenter_crule");// 归集成本中心
		preparePropertys.add("expenseentryentity_rule.entrymonth_monthrule");

		preparePropertys.add("expenseentryentity_rule.std_project_comrule");
		preparePropertys.add("expenseentryentity_rule.sharecurrency_comrule");
		preparePropertys.add("expenseentryentity_rule.shareamount_comrule");
		preparePropertys.add("expenseentryentity_rule.shareappamount_comrule");
		preparePropertys.add("expenseentryentity_rule.sharewaitseq_comrule");
		// Holds the id of the source expense row that the rule applies to, and fillFields remaps
		// it to the new wait row id.
		preparePropertys.add("expenseentryentity_rule.sharewaitid_comrule");
		preparePropertys.add("expenseentryentity_rule.sharerate_comrule");
		// This name carries the "expenseentryentity." prefix, as setFieldByDailyReimBOTP reads
		// iteminoutamount from each expense row.
		preparePropertys.add("expenseentryentity.iteminoutamount");
		return Er.join(preparePropertys, ",");
	}

	/**
	 * Order matters here: setFieldByDailyReimBOTP has to add the wait rows first, because the id
	 * loop below numbers exactly those rows.
	 */
	@Override
	void fillFields(DynamicObject shareBill, DynamicObject dailyReimburseBill) {
		// 来源日常报销单的BOTP规则字段
		setFieldByDailyReimBOTP(shareBill, dailyReimburseBill);
		shareBill.set("sharerule", dailyReimburseBill.get("sharerule"));
		shareBill.set("sharemethod", dailyReimburseBill.get("sharemethod"));
		shareBill.set("sharerule_startdate", dailyReimburseBill.get("sharerule_startdate"));
		shareBill.set("sharerule_enddate", dailyReimburseBill.get("sharerule_enddate"));

		// 重新生成待分摊不含税费用的ID
		DynamicObjectCollection waitEntries = shareBill.getDynamicObjectCollection("expenseentryentity_wait");
		int waitSize = waitEntries.size();
		// One new id is generated per wait row, and the loop hands them out in row order.
		long[] waitIds = DB.genLongIds("t_er_expensesharewait", waitSize);
		int i = 0;
		// Maps each source expense row id to the new id of its wait row. For example, if source
		// row 1001 gets wait id 5001, a rule row whose sharewaitid_comrule is 1001 is written with
		// 5001.
		Map<Long, Long> srcEntryIdAndId = new HashMap<>();
		for (DynamicObject waitEntry : waitEntries) {
			long waitId = waitIds[i];
			waitEntry.set("id", waitId);
			srcEntryIdAndId.put(waitEntry.getLong("sourceentryid"), waitId);
			i++;
		}

		// 组织策略分摊方案
		DynamicObjectCollection shareEntries = shareBill.getDynamicObjectCollection("expenseentryentity_rule");
		DynamicObjectCollection srcEntries = dailyReimburseBill.getDynamicObjectCollection("expenseentryentity_rule");
		// Adds one rule row per source rule row, in the same order, with every field copied as is
		// except the wait-row reference.
		for (DynamicObject srcEntry : srcEntries) {
			DynamicObject shareEntry = shareEntries.addNew();
			shareEntry.set("entrycostcompany_orgrule", srcEntry.get("entrycostcompany_orgrule"));
			shareEntry.set("entrycostdept_orgrule", srcEntry.get("entrycostdept_orgrule"));
			shareEntry.set("entryexpenseitem", srcEntry.get("entryexpenseitem"));
			shareEntry.set("std_entrycostcenter_crule", srcEntry.get("std_entrycostcenter_crule"));
			shareEntry.set("entrymonth_monthrule", srcEntry.get("entrymonth_monthrule"));
			shareEntry.set("std_project_comrule", srcEntry.get("std_project_comrule"));
			shareEntry.set("sharecurrency_comrule", srcEntry.get("sharecurrency_comrule"));
			shareEntry.set("shareamount_comrule", srcEntry.get("shareamount_comrule"));
			shareEntry.set("shareappamount_comrule", srcEntry.get("shareappamount_comrule"));
			shareEntry.set("sharewaitseq_comrule", srcEntry.get("sharewaitseq_comrule"));
			Long oldWaitId = srcEntry.getLong("sharewaitid_comrule");
			// If the old id matches no copied expense row, the map lookup returns null and the
			// reference is set to null.
			shareEntry.set("sharewaitid_comrule", srcEntryIdAndId.get(oldWaitId));
			shareEntry.set("sharerate_comrule", srcEntry.get("sharerate_comrule"));
		}

		// 源单信息
		DynamicObjectCollection billHeads = shareBill.getDynamicObjectCollection("billhead_lk");
		// The link row records the main table id of the daily reimbursement bill, along with the
		// source bill's primary key as both bill id and source id, as the single row with seq 1.
		Long srcTableId = EntityMetadataCache.loadTableDefine("er_dailyreimbursebill", "er_dailyreimbursebill")
				.getTableId();
		DynamicObject billHead = billHeads.addNew();
		billHead.set("billhead_lk_stableid", srcTableId);
		billHead.set("billhead_lk_sbillid", dailyReimburseBill.getPkValue());
		billHead.set("billhead_lk_sid", dailyReimburseBill.getPkValue());
		billHead.set("seq", 1);

		// 直接done掉
		ShareBillService.buildDoneEntry(shareBill);
	}

	/**
	 * Copies four header fields and then one wait row per source expense row, in order. Most
	 * values keep their name plus a _wait suffix, but a few target names differ:
	 * expeapprovecurramount_w, airportconstructionfee_w, and entrysharedamount, which is filled
	 * from expsharedamount. A bill with no expense rows gets no wait rows, so fillFields then
	 * generates no ids.
	 */
	private void setFieldByDailyReimBOTP(DynamicObject shareBill, DynamicObject reimburseBill) {
		shareBill.set("costcompany", reimburseBill.get("costcompany"));
		shareBill.set("costdept", reimburseBill.get("costdept"));
		shareBill.set("iscurrency", reimburseBill.get("iscurrency"));
		shareBill.set("currency", reimburseBill.get("currency"));

		// 源单编号
		String sourceBillNo = reimburseBill.getString("billno");
		// BOTP 来源日常报销单的 不含税费用页签数据 到 不含税费用页签数据
		DynamicObjectCollection srcEntries = reimburseBill.getDynamicObjectCollection("expenseentryentity");// 源不含税费用页签
		DynamicObjectCollection waitEntries = shareBill.getDynamicObjectCollection("expenseentryentity_wait");// 目标待分摊单不含税费用页签
		for (DynamicObject srcEntry : srcEntries) {
			DynamicObject waitEntry = waitEntries.addNew();
			// Every wait row takes the cost company and cost department from the bill header, not
			// from its own expense row.
			waitEntry.set("entrycostcompany_wait", reimburseBill.getDynamicObject("costcompany"));
			waitEntry.set("entrycostdept_wait", reimburseBill.getDynamicObject("costdept"));
			waitEntry.set("sourcebillno", sourceBillNo);
			waitEntry.set("expenseitem_wait", srcEntry.get("expenseitem"));
			waitEntry.set("std_project_wait", srcEntry.get("std_project"));
			waitEntry.set("happendate_wait", srcEntry.get("happendate"));
			waitEntry.set("entrycurrency_wait", srcEntry.get("entrycurrency"));
			waitEntry.set("exchangerate_wait", srcEntry.get("exchangerate"));
			waitEntry.set("expenseamount_wait", srcEntry.get("expenseamount"));
			waitEntry.set("currexpenseamount_wait", srcEntry.get("currexpenseamount"));
			waitEntry.set("expeapproveamount_wait", srcEntry.get("expeapproveamount"));
			waitEntry.set("expeapprovecurramount_w", srcEntry.get("expeapprovecurramount"));
			waitEntry.set("taxrate_wait", srcEntry.get("taxrate"));
			waitEntry.set("taxamount_wait", srcEntry.get("taxamount"));
			waitEntry.set("orientryamount_wait", srcEntry.get("orientryamount"));
			waitEntry.set("remark_wait", srcEntry.get("remark"));
			waitEntry.set("is_special_invoice_wait", srcEntry.get("is_special_invoice"));
			waitEntry.set("offset_wait", srcEntry.get("offset"));
			waitEntry.set("deductibletax_wait", srcEntry.get("deductibletax"));
			waitEntry.set("iteminoutamount_wait", srcEntry.get("iteminoutamount"));
			waitEntry.set("invoiceno_entry_wait", srcEntry.get("invoiceno_entry"));
			waitEntry.set("invoicelink_wait", srcEntry.get("invoicelink"));
			waitEntry.set("serialno_entry_wait", srcEntry.get("serialno_entry"));
			waitEntry.set("invoicetypeitem_wait", srcEntry.get("invoicetypeitem"));
			waitEntry.set("expensegoodsname_wait", srcEntry.get("expensegoodsname"));
			waitEntry.set("taxclasscode_wait", srcEntry.get("taxclasscode"));
			waitEntry.set("airportconstructionfee_w", srcEntry.get("airportconstructionfee"));
			waitEntry.set("itemfrom_wait", srcEntry.get("itemfrom"));
			waitEntry.set("price_wait", srcEntry.get("price"));
			waitEntry.set("entrysharedamount", srcEntry.get("expsharedamount"));
			waitEntry.set("curprice_wait", srcEntry.get("curprice"));
			waitEntry.set("expquotetype_wait", srcEntry.get("expquotetype"));
			waitEntry.set("std_entrycostcenter_wait", srcEntry.get("std_entrycostcenter"));
			waitEntry.set("approvetax_wait", srcEntry.get("approvetax"));
			// The source bill type is the same constant on every row, and the source bill id is
			// the same header key.
			waitEntry.set("srcbilltype", "er_dailyreimbursebill");
			waitEntry.set("sourcebillid", reimburseBill.getPkValue());
			// The source row key written here is the value fillFields uses to match rule rows to
			// their new wait row ids.
			waitEntry.set("sourceentryid", srcEntry.getPkValue());
		}
	}
}
