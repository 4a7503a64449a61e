/*
 * Builds a share-application bill from a trip reimbursement bill. getSelectProperties names the
 * source fields to load, as one comma-joined string. fillFields then fills the share bill in this
 * order: header fields and pending-share rows through setFieldByReimBOTP, then the share-rule
 * header and rule rows, then one source-link row, then the share-detail rows. Each pending-share
 * row merges the expense sub-entries of one trip entry that share currency, tax rate and the
 * offset flag, adding up their amounts with sum. The entityName inherited from the superclass
 * supplies the table id written into the link row.
 */
package kd.fi.er.business.share.befshare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.common.utils.Er;

/**
 * 差旅报销单分摊申请单切单构造器
 */
public class TripReimburseBillBeforeShareBillGenerator extends AbstractBeforeShareBillGenerator{

    /**
     * The entity name passed up here is read again in fillFields, where it picks the table
     * definition whose id goes into the link row. It must therefore name the source reimbursement
     * entity.
     */
    public TripReimburseBillBeforeShareBillGenerator(String entityName) {
        super(entityName);
    }

    /**
     * Returns dotted property paths joined by commas. Unprefixed names are header fields or trip
     * sub-entry fields; prefixed names reach into the trip entry, share-rule and share-detail
     * collections that fillFields reads.
     */
    @Override
    String getSelectProperties() {
        // 需要加载的字段
        List<String> preparePropertys = new ArrayList<>(58);
        // 基本信息
        preparePropertys.add("costcompany");
        preparePropertys.add("costdept");
        preparePropertys.add("iscurrency");
        preparePropertys.add("currency");
        preparePropertys.add("billno");
        // 差旅明细分录
        preparePropertys.add("tripentry.tripexpenseitem");
        preparePropertys.add("tripentry.std_project");
        preparePropertys.add("tripentry.startdate");
        preparePropertys.add("tripentry.expsharedamount");
        // 差旅明细分录，费用分录
        preparePropertys.add("tripentry.entryentity");
        preparePropertys.add("entrycurrency");
        preparePropertys.add("exchangerate");
        preparePropertys.add("orientryamount");
        preparePropertys.add("entryamount");
        preparePropertys.add("orientryappamount");
        preparePropertys.add("entryappamount");
        preparePropertys.add("taxrate");
        preparePropertys.add("taxamount");
        preparePropertys.add("notaxamount");
        preparePropertys.add("comment");
        preparePropertys.add("offset");
        preparePropertys.add("deductibletax");
        preparePropertys.add("invoiceno_entry");
        preparePropertys.add("invoicelink");
        preparePropertys.add("taxclasscode");
        preparePropertys.add("price");
        preparePropertys.add("expsharedamount");
        preparePropertys.add("curprice");
        preparePropertys.add("detailquotetype");
        preparePropertys.add("travelcostcenter");
        preparePropertys.add("approvetax");
        preparePropertys.add("autogenshare");
        preparePropertys.add("company");
        preparePropertys.add("applier");
        preparePropertys.add("org");
        preparePropertys.add("applierpositionstr");
        preparePropertys.add("billno");
        preparePropertys.add("sharerule"); // 分摊规则
        preparePropertys.add("sharemethod"); // 分摊方式
        preparePropertys.add("sharerule_startdate"); //分摊开始日期
        preparePropertys.add("sharerule_enddate");// 分摊结束日期
        // Share-rule row fields. fillFields copies the company, department, cost center, month,
        // project, amount, approved amount and rate fields one to one into the share bill's rule
        // rows.
        preparePropertys.add("expenseentryentity_rule.entrycostcompany_orgrule"); //承担公司
        preparePropertys.add("expenseentryentity_rule.entrycostdept_orgrule"); // 承担部门
        preparePropertys.add("expenseentryentity_rule.entryexpenseitem"); // 费用项目
        preparePropertys.add("expenseentryentity_rule.std_entrycostcenter_crule"); // 费用承担人/组织
        preparePropertys.add("expenseentryentity_rule.entrymonth_monthrule"); // 所属期间
        preparePropertys.add("expenseentryentity_rule.std_project_comrule"); //项目
        preparePropertys.add("expenseentryentity_rule.sharecurrency_comrule"); //分摊币种
        preparePropertys.add("expenseentryentity_rule.shareamount_comrule"); // 分摊金额
        preparePropertys.add("expenseentryentity_rule.shareappamount_comrule"); //核定金额
        preparePropertys.add("expenseentryentity_rule.sharewaitseq_comrule"); //待分摊明细序号
        preparePropertys.add("expenseentryentity_rule.sharewaitid_comrule"); //待分摊明细id
        preparePropertys.add("expenseentryentity_rule.sharerate_comrule"); //分摊比例
        // Share-detail fields carry an sd prefix here; fillFields maps each one to a target field,
        // mostly by dropping that prefix.
        preparePropertys.add("sharedetailentry"); // 费用明细分录
        preparePropertys.add("sharedetailentry.sdexpenseamount");
        preparePropertys.add("sharedetailentry.sdcurrexpenseamount");
        preparePropertys.add("sharedetailentry.sdremark");
        preparePropertys.add("sharedetailentry.sdentrycurrency");
        preparePropertys.add("sharedetailentry.sdorientryamount");
        preparePropertys.add("sharedetailentry.sdstd_entrycostcenter");
        preparePropertys.add("sharedetailentry.lkwaitentryid");
        preparePropertys.add("sharedetailentry.sddeductibletax");
        preparePropertys.add("sharedetailentry.sdinvoicelink");
        preparePropertys.add("sharedetailentry.sdinvoiceno_entry");
        preparePropertys.add("sharedetailentry.sdinvoicetypeitem");
        preparePropertys.add("sharedetailentry.sdserialno_entry");
        preparePropertys.add("sharedetailentry.sdentrycostdept");
        preparePropertys.add("sharedetailentry.sdentrycostcompany");
        preparePropertys.add("sharedetailentry.sdhappendate");
        preparePropertys.add("sharedetailentry.sdexpenseitem");
        preparePropertys.add("sharedetailentry.sdsharerate");
        preparePropertys.add("sharedetailentry.sdprice");
        preparePropertys.add("sharedetailentry.sdcurprice");
        preparePropertys.add("sharedetailentry.sdexpeapproveamount");
        preparePropertys.add("sharedetailentry.sdexpeapprovecurramount");
        preparePropertys.add("sharedetailentry.sdapprovetax");
        preparePropertys.add("sharedetailentry.sdquotetype");
        preparePropertys.add("sharedetailentry.sdexchangerate");
        preparePropertys.add("sharedetailentry.sdairportconstructionfee");
        preparePropertys.add("sharedetailentry.sditemfrom");
        preparePropertys.add("sharedetailentry.sdexpensegoodsname");
        preparePropertys.add("sharedetailentry.sdoffset");
        preparePropertys.add("sharedetailentry.sdtaxamount");
        preparePropertys.add("sharedetailentry.sdtaxrate");
        preparePropertys.add("sharedetailentry.sdtaxclasscode");
        preparePropertys.add("sharedetailentry.sdstd_project");
        preparePropertys.add("sharedetailentry.sdentrymonth");
        preparePropertys.add("sharedetailentry.sdis_special_invoice");
        // Read from trip sub-entries and summed into iteminoutamount_wait on each pending row.
        preparePropertys.add("iteminoutamount");
        // Joined with "," into the one string the caller uses as its select list.
        return Er.join(preparePropertys, ",");
    }

    /**
     * Calls setFieldByReimBOTP first so the pending-share rows exist before the rule, link and
     * detail rows are added. Every addNew here appends to the share bill's collections, so rows
     * already in them are kept and the new rows follow them.
     */
    @Override
    void fillFields(DynamicObject shareBill, DynamicObject reimburseBill) {
        // 填充分摊申请单字段
        this.setFieldByReimBOTP(shareBill, reimburseBill);

        // 分摊规则
        shareBill.set("sharerule", reimburseBill.get("sharerule"));
        // 分摊方式
        shareBill.set("sharemethod", reimburseBill.get("sharemethod"));
        // 分摊开始时间
        shareBill.set("sharerule_startdate", reimburseBill.get("sharerule_startdate"));
        // 分摊结束时间
        shareBill.set("sharerule_enddate", reimburseBill.get("sharerule_enddate"));
        // 分摊规则多级分录
        DynamicObjectCollection shareEntries = shareBill.getDynamicObjectCollection("expenseentryentity_rule");
        // Builds one rule row per source rule row, in the same order. An empty source collection
        // leaves the target rule collection unchanged.
        DynamicObjectCollection srcEntries = reimburseBill.getDynamicObjectCollection("expenseentryentity_rule");
        for (DynamicObject entryentity : srcEntries) {
            DynamicObject shareEntry = shareEntries.addNew();
            shareEntry.set("entrycostcompany_orgrule", entryentity.get("entrycostcompany_orgrule"));
            shareEntry.set("entrycostdept_orgrule", entryentity.get("entrycostdept_orgrule"));
            shareEntry.set("std_entrycostcenter_crule", entryentity.get("std_entrycostcenter_crule"));
            shareEntry.set("entrymonth_monthrule", entryentity.get("entrymonth_monthrule"));
            shareEntry.set("std_project_comrule", entryentity.get("std_project_comrule"));
            shareEntry.set("shareamount_comrule", entryentity.get("shareamount_comrule"));
            shareEntry.set("shareappamount_comrule", entryentity.get("shareappamount_comrule"));
            shareEntry.set("sharerate_comrule", entryentity.get("sharerate_comrule"));
        }

        // 单据头关联多级分录
        DynamicObjectCollection billHeads = shareBill.getDynamicObjectCollection("billhead_lk");
        // The table id of entityName identifies the source table in the link row. A wrong
        // entityName would make the link point at another table.
        Long srcTableId = EntityMetadataCache.loadTableDefine(entityName, entityName).getTableId();
        // Exactly one link row is added per call. Both the bill id and the source id hold the
        // reimbursement bill's primary key, and seq is fixed at 1.
        DynamicObject billHead = billHeads.addNew();
        billHead.set("billhead_lk_stableid", srcTableId);
        billHead.set("billhead_lk_sbillid", reimburseBill.getPkValue());
        billHead.set("billhead_lk_sid", reimburseBill.getPkValue());
        billHead.set("seq", 1);

        // share detail
        DynamicObjectCollection srcShareDetailEntries = reimburseBill.getDynamicObjectCollection("sharedetailentry");
        // Copies each share-detail row into the share bill's expense entries. Names are mapped by
        // dropping the sd prefix, except three: sdstd_entrycostcenter and lkwaitentryid keep their
        // names, and sdquotetype becomes expquotetype.
        DynamicObjectCollection shareDetailEntries = shareBill.getDynamicObjectCollection("expenseentryentity");
        for (DynamicObject srcShareDetailEntry : srcShareDetailEntries) {
            DynamicObject shareDetailEntry = shareDetailEntries.addNew();
            shareDetailEntry.set("expenseamount", srcShareDetailEntry.get("sdexpenseamount"));
            shareDetailEntry.set("currexpenseamount", srcShareDetailEntry.get("sdcurrexpenseamount"));
            shareDetailEntry.set("remark", srcShareDetailEntry.get("sdremark"));
            shareDetailEntry.set("entrycurrency", srcShareDetailEntry.get("sdentrycurrency"));
            shareDetailEntry.set("orientryamount", srcShareDetailEntry.get("sdorientryamount"));
            shareDetailEntry.set("sdstd_entrycostcenter", srcShareDetailEntry.get("sdstd_entrycostcenter"));
            shareDetailEntry.set("lkwaitentryid", srcShareDetailEntry.get("lkwaitentryid"));
            shareDetailEntry.set("deductibletax", srcShareDetailEntry.get("sddeductibletax"));
            shareDetailEntry.set("invoicelink", srcShareDetailEntry.get("sdinvoicelink"));
            shareDetailEntry.set("invoiceno_entry", srcShareDetailEntry.get("sdinvoiceno_entry"));
            shareDetailEntry.set("invoicetypeitem", srcShareDetailEntry.get("sdinvoicetypeitem"));
            shareDetailEntry.set("serialno_entry", srcShareDetailEntry.get("sdserialno_entry"));
            shareDetailEntry.set("entrycostdept", srcShareDetailEntry.get("sdentrycostdept"));
            shareDetailEntry.set("entrycostcompany", srcShareDetailEntry.get("sdentrycostcompany"));
            shareDetailEntry.set("happendate", srcShareDetailEntry.get("sdhappendate"));
            shareDetailEntry.set("expenseitem", srcShareDetailEntry.get("sdexpenseitem"));
            shareDetailEntry.set("sharerate", srcShareDetailEntry.get("sdsharerate"));
            shareDetailEntry.set("price", srcShareDetailEntry.get("sdprice"));
            shareDetailEntry.set("curprice", srcShareDetailEntry.get("sdcurprice"));
            shareDetailEntry.set("expeapproveamount", srcShareDetailEntry.get("sdexpeapproveamount"));
            shareDetailEntry.set("expeapprovecurramount", srcShareDetailEntry.get("sdexpeapprovecurramount"));
            shareDetailEntry.set("approvetax", srcShareDetailEntry.get("sdapprovetax"));
            shareDetailEntry.set("expquotetype", srcShareDetailEntry.get("sdquotetype"));
            shareDetailEntry.set("exchangerate", srcShareDetailEntry.get("sdexchangerate"));
            shareDetailEntry.set("airportconstructionfee", srcShareDetailEntry.get("sdairportconstructionfee"));
            shareDetailEntry.set("itemfrom", srcShareDetailEntry.get("sditemfrom"));
            shareDetailEntry.set("expensegoodsname", srcShareDetailEntry.get("sdexpensegoodsname"));
            shareDetailEntry.set("offset", srcShareDetailEntry.get("sdoffset"));
            shareDetailEntry.set("taxamount", srcShareDetailEntry.get("sdtaxamount"));
            shareDetailEntry.set("taxrate", srcShareDetailEntry.get("sdtaxrate"));
            shareDetailEntry.set("taxclasscode", srcShareDetailEntry.get("sdtaxclasscode"));
            shareDetailEntry.set("std_project", srcShareDetailEntry.get("sdstd_project"));
            shareDetailEntry.set("entrymonth", srcShareDetailEntry.get("sdentrymonth"));
            shareDetailEntry.set("is_special_invoice", srcShareDetailEntry.get("sdis_special_invoice"));
        }
    }

    /**
     * Copies four header fields, then turns every trip entry into one pending-share row per group
     * of its expense sub-entries.
     */
    private void setFieldByReimBOTP(DynamicObject shareBill, DynamicObject reimburseBill) {
        shareBill.set("costcompany", reimburseBill.get("costcompany")); // 费用承担公司
        shareBill.set("costdept", reimburseBill.get("costdept")); // 费用承担部门
        shareBill.set("iscurrency", reimburseBill.get("iscurrency")); // 多币种
        shareBill.set("currency", reimburseBill.get("currency")); // 原币币种

        DynamicObjectCollection tripEntries = reimburseBill.getDynamicObjectCollection("tripentry");
        DynamicObjectCollection waitEntries = shareBill.getDynamicObjectCollection("expenseentryentity_wait");
        // seq is not reset per trip entry, so numbering runs across the whole bill. For example, a
        // first trip entry with two groups gets rows 1 and 2, and a second trip entry with one
        // group gets row 3.
        int seq = 1;
        for (DynamicObject tripEntry : tripEntries) {
            // A trip entry with no sub-entries yields an empty map and adds no pending row.
            DynamicObjectCollection entryentities = tripEntry.getDynamicObjectCollection("entryentity");
            // 按币种、税率、不合规标识分组汇总
            Map<String, List<DynamicObject>> grp = entryentities.stream().collect(Collectors.groupingBy(entry -> {
                Object currencyId = entry.getDynamicObject("entrycurrency").getPkValue();
                Object taxrate = entry.get("taxrate");
                Object offset = entry.get("offset");
                return String.format("%s,%s,%s", currencyId, taxrate, offset);
            }));
            // groupingBy collects into a HashMap by default, so the order of groups within one
            // trip entry does not follow sub-entry order. Their seq numbers therefore follow map
            // iteration order.
            for (Map.Entry<String, List<DynamicObject>> entrySet : grp.entrySet()) {
                List<DynamicObject> entries = entrySet.getValue();
                // The first sub-entry of the group supplies every non-summed value: exchange rate,
                // remark, invoice, tax class, quote type and cost center. These values on the
                // other sub-entries of the group are dropped. Currency, tax rate and offset are
                // equal across the group by the key.
                DynamicObject entryentity = entries.get(0);
                DynamicObject waitEntry = waitEntries.addNew();
                waitEntry.set("seq", seq); // 序号
                // Company and department come from the bill header, so every pending row of the
                // bill carries the same pair.
                waitEntry.set("entrycostcompany_wait", reimburseBill.getDynamicObject("costcompany")); // 费用承担公司
                waitEntry.set("entrycostdept_wait", reimburseBill.getDynamicObject("costdept")); // 费用承担部门
                waitEntry.set("srcbilltype", "er_tripreimbursebill"); // 来源单据类型
                waitEntry.set("sourcebillid", reimburseBill.getPkValue()); // 源单Id
                // Holds the trip entry's id, not a sub-entry's, so all groups from one trip entry
                // share the same sourceentryid.
                waitEntry.set("sourceentryid", tripEntry.getPkValue()); // 源单分录行id
                waitEntry.set("sourcebillno", reimburseBill.get("billno")); // 源单编号
                waitEntry.set("expenseitem_wait", tripEntry.get("tripexpenseitem")); // 费用项目
                waitEntry.set("std_project_wait", tripEntry.get("std_project")); // 项目
                waitEntry.set("happendate_wait", tripEntry.get("startdate")); // 发生日期
                waitEntry.set("entrycurrency_wait", entryentity.get("entrycurrency")); // 费用原币币种
                waitEntry.set("exchangerate_wait", entryentity.get("exchangerate")); // 汇率
                // Amounts are totals over the group. For example, sub-entries with orientryamount
                // 100 and 50 give expenseamount_wait 150.
                waitEntry.set("expenseamount_wait", sum(entries, "orientryamount")); // 原币金额
                waitEntry.set("currexpenseamount_wait", sum(entries, "entryamount")); // 本位币金额
                waitEntry.set("expeapproveamount_wait", sum(entries, "orientryappamount")); // 核定原币金额
                waitEntry.set("expeapprovecurramount_w", sum(entries, "entryappamount")); // 核定本位币金额
                waitEntry.set("taxrate_wait", entryentity.get("taxrate")); // 税率(%)
                waitEntry.set("taxamount_wait", sum(entries, "taxamount")); // 税额
                waitEntry.set("orientryamount_wait", sum(entries, "notaxamount")); // 不含税原币金额
                waitEntry.set("remark_wait", entryentity.get("comment")); // 备注
                waitEntry.set("offset_wait", entryentity.get("offset")); // 不合规
                waitEntry.set("deductibletax_wait", sum(entries, "deductibletax")); // 不可抵扣税额
                waitEntry.set("iteminoutamount_wait", sum(entries, "iteminoutamount")); // 超标金额
                waitEntry.set("invoiceno_entry_wait", entryentity.get("invoiceno_entry")); // 发票号码
                waitEntry.set("invoicelink_wait", entryentity.get("invoicelink")); // 发票关联
                waitEntry.set("taxclasscode_wait", entryentity.get("taxclasscode")); // 税分类编码
                // The unit prices of the group's sub-entries are added, not averaged.
                waitEntry.set("price_wait", sum(entries, "price")); // 单价
                // expsharedamount belongs to the trip entry, so each group row of that trip entry
                // gets the full value.
                waitEntry.set("entrysharedamount", tripEntry.get("expsharedamount")); // 共享金额
                waitEntry.set("curprice_wait", sum(entries, "curprice")); // 本位币单价
                waitEntry.set("expquotetype_wait", entryentity.get("detailquotetype")); // 费用报价分类
                waitEntry.set("std_entrycostcenter_wait", entryentity.get("travelcostcenter")); // 业务成本中心
                waitEntry.set("approvetax_wait", sum(entries, "approvetax")); // 核定税额
                seq++;
            }
        }
    }

    /**
     * Adds the BigDecimal values of prop over the entries and skips nulls. An empty list, or one
     * with only null values, returns BigDecimal.ZERO, never null. For example, 100.00, null and
     * 50.5 give 150.50, because BigDecimal addition keeps the larger scale.
     */
    private BigDecimal sum(List<DynamicObject> entries, String prop) {
        BigDecimal result = BigDecimal.ZERO;
        for (DynamicObject entry : entries) {
            BigDecimal value = entry.getBigDecimal(prop);
            if (value != null) {
                result = result.add(value);
            }
        }
        return result;
    }
}
