/*
 * Converts selected checking bills into a corporate payment bill through the BOTP conversion
 * plugin events. beforeBuildRowCondition blocks the push when any selected bill is unbalanced, not
 * in status C, or already linked to a pay bill. afterBuildQueryParemeter loads the source fields
 * that are later read through the field-property map, and afterFieldMapping fills the applier from
 * the current user. afterCreateLink then discards the mapped entry rows and rebuilds them, giving
 * each source bill up to one ticket row and one service-fee row, each with a link row back to its
 * bill. Subclasses change the refund test, the operation type written on each row and, for planes,
 * the queried fields.
 */
package kd.fi.er.business.trip.botp;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * 核算单转换生成支付单
 *
 */
public class CheckingBillBOTPCheckingPay extends AbstractConvertPlugIn {
    // 支付单分录
    protected static final String CHECKINGENTRY = "entryentity";
    // 核算单分录关联关系
    protected static final String CHECKINGENTRY_LK = "entryentity_lk";

    /**
     * Collects the primary keys of the rows picked in the list, so the check below runs only
     * against the user's selection.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        List<Object> pkLists = selectedRows
                .stream()
                .map(v -> v.getPrimaryKeyValue())
                .collect(Collectors.toList());
        // 1.过滤未结清/非审批状态/已转支付的记录
        String selectProperties = "id, ordernum, billstatus, isbalance, paybillnum, paybillid";
        // Selected bills that are not balanced, not in status C, or that carry a non-zero
        // paybillid are the ones that may not be pushed; only their ids are needed to know whether
        // any exist.
        QFilter filter = new QFilter("isbalance", "!=", "1");
        filter.or("billstatus", "!=", "C");
        filter.or("paybillid", "!=", 0);
        filter.and("id", "in", pkLists);
        DynamicObjectCollection srcData =
                QueryServiceHelper.query(this.getSrcMainType().getName(), selectProperties, new QFilter[] {filter});
        // One offending row is enough: the custom filter billstatus = '-1' is then added for the
        // whole selection instead of removing just that row.
        if (srcData != null && srcData.size() > 0) {
            e.setCustFilterDesc(ResManager.loadKDString("无", "CheckingBillBOTPCheckingPay_0", "fi-er-business"));
            e.setCustFilterExpression(" billstatus = '-1' ");
            QFilter fil = new QFilter("billstatus", "=", "-1");
            e.getCustQFilters().add(fil);
        }
    }

    /**
     * Adds source fields that afterCreateLink and setTicketNum read through e.getFldProperties();
     * any field read there must be added here so that it is queried.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField("formid"); // 核算单类型
        e.addSrcField("id");
        e.addSrcField("settledept");
        e.addSrcField("sourcebookedid"); // 预订人
        e.addSrcField("totalamount"); // 单据金额
        e.addSrcField("servicefee");
        e.addSrcField("serviceamounttax");
        e.addSrcField("servicedeductrate");
        e.addSrcField("orderamounttax");
        e.addSrcField("orderdeductrate");
        e.addSrcField("orderstatus");
        e.addSrcField("paybillnum");
        e.addSrcField("appliercompany");
        e.addSrcField("applierdept");
        e.addSrcField("applier");
        e.addSrcField("ticketnum"); // 机票号
        e.addSrcField("checkingbillnum"); // 单据号
        e.addSrcField("trainticketnum"); // 火车单号
    }

    /**
     * Overwrites the applier, applier company and applier department of every generated pay bill
     * with the current user and that user's default organization, whatever the source bills hold.
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        BillEntityType targetEntityType = (BillEntityType)this.getTgtMainType();
        String targetEntityNumber = targetEntityType.getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // 申请人字段
            Long userId = CommonServiceHelper.getCurrentUserID();
            // The map's company entry is cast to Long, while its org entry is a DynamicObject
            // whose primary key becomes the department id.
            Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(userId); // 获取默认主组织
            Long appliercompanyId = (Long)userMap.get("company");
            Long applierdeptId = (Long)((DynamicObject)userMap.get("org")).getPkValue();
            targetBill.set("applier_id", userId);
            targetBill.set("appliercompany_id", appliercompanyId);
            targetBill.set("applierdept_id", applierdeptId);
        }
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);

        // The entry type is resolved once so that new rows are created with the pay bill's entry
        // schema.
        EntryType checkingEntryType = (EntryType)this.getTgtMainType().getAllEntities().get(CHECKINGENTRY);
        Map<String, DynamicProperty> propMap = e.getFldProperties();
        // 获取单据体;
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObjectCollection checkingEntrys = targetBill.getDynamicObjectCollection(CHECKINGENTRY);
            // Rows are rebuilt only when the conversion produced at least one mapped entry; an
            // empty or missing collection leaves the bill untouched.
            if (checkingEntrys != null && checkingEntrys.size() >= 1) {
                // The mapped rows are dropped because each source bill is re-expanded below into
                // separate ticket and service-fee rows.
                checkingEntrys.clear();
                // ConvertSource holds the source rows merged into this target bill; they are
                // processed in order, so entry seq values run across all of them.
                List<DynamicObject> srcRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
                // 按核算单重建分录及其关联维度
                for (DynamicObject srcRow : srcRows) {
                    String formid = String.valueOf(propMap.get("formid").getValue(srcRow));
                    // The table id of the source form named by formid goes into each link row, so
                    // the pay entry points back to the right checking bill table.
                    Long sourceTableId = EntityMetadataCache.loadTableDefine(formid, formid).getTableId();
                    // 核算单id、核算单单号
                    Long billid = srcRow.getLong("id");
                    String billNo = srcRow.getString("billno");
                    Long costOrg = (Long)propMap.get("settledept").getValue(srcRow);
                    Long bookUser = (Long)propMap.get("sourcebookedid").getValue(srcRow);
                    BigDecimal totalAmount = (BigDecimal)propMap.get("totalamount").getValue(srcRow);
                    // 服务费
                    BigDecimal servicefee = (BigDecimal)propMap.get("servicefee").getValue(srcRow);
                    BigDecimal servicefeeRate = (BigDecimal)propMap.get("servicedeductrate").getValue(srcRow);
                    BigDecimal servicefeeTax = (BigDecimal)propMap.get("serviceamounttax").getValue(srcRow);
                    // Amounts split into two parts, e.g. totalamount 500 with servicefee 20 and
                    // serviceamounttax 1.2 gives a service row of 20 (18.8 excluding tax) and a
                    // ticket amount of 480.
                    BigDecimal servicefeeNotTax = servicefee.subtract(servicefeeTax);
                    // 机票
                    BigDecimal ticketAmount = totalAmount.subtract(servicefee);
                    // For a refunded ticket the ticket tax rate and tax are forced to zero, so the
                    // whole ticket amount counts as excluding tax; the base isRefound returns
                    // false, and only an override can report a refund.
                    boolean refoundTickets = this.isRefound(propMap, srcRow);
                    BigDecimal ticketRate = refoundTickets ? BigDecimal.ZERO : (BigDecimal)propMap.get("orderdeductrate").getValue(srcRow);
                    BigDecimal ticketTax = refoundTickets ? BigDecimal.ZERO : (BigDecimal)propMap.get("orderamounttax").getValue(srcRow);
                    // Continuing the example, an orderamounttax of 30 gives 500 - 20 - 30 = 450
                    // excluding tax, while a refunded ticket keeps 480.
                    BigDecimal ticketNotTax = totalAmount.subtract(servicefee).subtract(ticketTax);

                    Object checkingBillNum = propMap.get("checkingbillnum").getValue(srcRow); // 核算单号
                    // 预订费用行
                    if (ticketAmount.compareTo(BigDecimal.ZERO) != 0) {
                        // A ticket row is made only when the ticket part is non-zero, so a bill
                        // whose total equals its service fee yields just a service row.
                        DynamicObject checkingRowTicket = new DynamicObject(checkingEntryType);
                        // seq continues from the current row count: a first bill with both parts
                        // gets 1 and 2, and the next bill starts at 3.
                        checkingRowTicket.set("seq", checkingEntrys.size() + 1);
                        checkingRowTicket.set("checkingbillid", billid);
                        checkingRowTicket.set("checkingbillnum", billNo);
                        checkingRowTicket.set("dept_id", costOrg);
                        checkingRowTicket.set("user_id", bookUser);
                        checkingRowTicket.set("serviceitem", "TICKET");
                        checkingRowTicket.set("actentryamount", ticketAmount);
                        checkingRowTicket.set("taxrate", ticketRate);
                        checkingRowTicket.set("taxamount", ticketTax);
                        checkingRowTicket.set("notaxoriamount", ticketNotTax);
                        checkingRowTicket.set("entry_operationtype", this.perationtype(propMap, srcRow));
                        checkingRowTicket.set("checkingbillno", checkingBillNum);

                        // The ticket number and travelbill flag are set only on ticket rows, never
                        // on service-fee rows.
                        setTicketNum(propMap, srcRow, checkingRowTicket);

                        // 核算单分录关联维度
                        this.buildLkEntry(sourceTableId, billid, checkingRowTicket);

                        checkingEntrys.add(checkingRowTicket);
                    }
                    // 服务费
                    if (servicefee.compareTo(BigDecimal.ZERO) != 0) {
                        // A service row is added only for a non-zero fee, so a bill with a zero
                        // ticket part and a zero fee adds no row at all.
                        DynamicObject checkingRowService = new DynamicObject(checkingEntryType);
                        checkingRowService.set("seq", checkingEntrys.size() + 1);
                        checkingRowService.set("checkingbillid", billid);
                        checkingRowService.set("checkingbillnum", billNo);
                        checkingRowService.set("dept_id", costOrg);
                        checkingRowService.set("user_id", bookUser);
                        checkingRowService.set("serviceitem", "SERVICE");
                        checkingRowService.set("actentryamount", servicefee);
                        checkingRowService.set("taxrate", servicefeeRate);
                        checkingRowService.set("taxamount", servicefeeTax);
                        checkingRowService.set("notaxoriamount", servicefeeNotTax);
                        checkingRowService.set("entry_operationtype", this.perationtype(propMap, srcRow));
                        checkingRowService.set("checkingbillno", checkingBillNum);

                        // 核算单分录关联维度
                        this.buildLkEntry(sourceTableId, billid, checkingRowService);

                        checkingEntrys.add(checkingRowService);
                    }
                }
            }
        }
    }

    /**
     * Marks the ticket row as a travel bill and copies its ticket number for plane bills in status
     * UNUSED, USED or CHANGED, and for train bills whose orderstatus is not 3; other forms leave
     * both fields untouched.
     */
    private void setTicketNum(Map<String, DynamicProperty> propMap, DynamicObject srcRow, DynamicObject checkingRowTicket) {
        // The formid test comes first, so ticketstatus, which only the plane subclass adds to the
        // query, is read only for plane bills.
        if ("er_planecheckingbill".equals(propMap.get("formid").getValue(srcRow)) &&
                Arrays.asList(new String[] {"UNUSED", "USED", "CHANGED"}).contains(propMap.get("ticketstatus").getValue(srcRow))){
            checkingRowTicket.set("travelbill", true);
            checkingRowTicket.set("ticketnum", propMap.get("ticketnum").getValue(srcRow));
        }
        // Train bills take their number from trainticketnum rather than ticketnum.
        if ("er_traincheckingbill".equals(propMap.get("formid").getValue(srcRow)) &&
            !"3".equals(propMap.get("orderstatus").getValue(srcRow))){
            checkingRowTicket.set("travelbill", true);
            checkingRowTicket.set("ticketnum", propMap.get("trainticketnum").getValue(srcRow));
        }
    }

    /**机票是否退款*/
    protected boolean isRefound(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        // 其他类型核算单机票退款无效
        return false;
    }

    /**操作类型*/
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        // 其他操作类型默认为空
        return null;
    }

    /** 核算单关联维度创建 */
    protected void buildLkEntry(Long sourceTableId, Long billid, DynamicObject checkingRow) {
        // Adds one link row to the entry's own link collection, setting both the source bill id
        // and the source id to billid; seq is fixed at 1 because each rebuilt row is new and gets
        // a single link.
        DynamicObjectCollection checkingRowTicketLinkRows = checkingRow.getDynamicObjectCollection(CHECKINGENTRY_LK);
        DynamicObject offLinkRow = new DynamicObject(checkingRowTicketLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", 1);
        offLinkRow.set("entryentity_lk_stableid", sourceTableId);
        offLinkRow.set("entryentity_lk_sbillid", billid);
        offLinkRow.set("entryentity_lk_sid", billid);
        checkingRowTicketLinkRows.add(offLinkRow);
    }
}
