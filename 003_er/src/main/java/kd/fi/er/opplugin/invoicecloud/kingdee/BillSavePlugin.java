/*
 * Handles saving a reimbursement bill, with the base class moving its invoices to submitted. A
 * validator rejects the save when invoice-cloud invoices on the bill are already used on other
 * daily, trip or public reimbursement bills, or appear twice within the bill. The lookup across
 * those three bill types is done by queryDumplicateInvoieDOs, which fills DumplicateInvoieDO rows.
 * Before the transaction, each bill already stored in the database is reloaded so the serial
 * numbers dropped by this save can be logged; nothing is changed there.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.InvoiceUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 保存业务单据: 发票状态更新为已提交
 */
public class BillSavePlugin extends BillOpPlugin {
    private static Log logger = LogFactory.getLog(BillSavePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys make sure the fields read by the validator and by the base plugin are loaded
        // with the bill.
        List<String> list = e.getFieldKeys();
        list.add("is_all_einvoice");
        list.add("noinvoice");
        list.add("invoicetype");
        list.add("needimagescan");
        list.add("expenseitem");
        list.add("invoicefrom");
        list.add("billstatus");
        list.add("payamount");
        list.add("encashamount");
        list.add("expenseentryentity");
        list.add("invoiceentry");
        list.add("accountentry");
        list.add("tripentry");
        list.add("tripentry.entryentity");

        list.add("automapinvoice");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extendedDataEntities = getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : extendedDataEntities){
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // Bill types without an invoice entry have nothing to check and are skipped.
                    if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") == null) {
                        continue;
                    }
                    DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                    if (invoiceEntries == null || invoiceEntries.isEmpty()) {
                        continue;
                    }
                    // An entry counts as an invoice-cloud invoice when its type has no invoicefrom
                    // property, or when invoicefrom equals the InvoiceCloud value. Blank serial
                    // numbers are dropped, but repeats are kept so the in-bill duplicate check
                    // further down can see them.
                    List<String> serialNos = invoiceEntries.stream()
                            .filter(invoice -> invoice.getDataEntityType().getProperties().get("invoicefrom") == null ||
                                    (invoice.getDataEntityType().getProperties().get("invoicefrom") != null  &&
                            StringUtils.equals(invoice.getString("invoicefrom"), InvoiceFrom.InvoiceCloud.getValue())))
                            .map(invoice -> invoice.getString("serialno"))
                            .filter(serialNo -> StringUtils.isNotBlank(serialNo))
                            .collect(Collectors.toList());

                    // The ids of every invoice entry, cloud or not, are collected so that matches
                    // which are this bill's own stored rows can be ignored later.
                    Set<Long> invoiceEntryIds = invoiceEntries.stream().map(invoice -> (Long)invoice.getPkValue()).collect(Collectors.toSet());
                    // With no cloud serial numbers, every later check for this bill is skipped,
                    // the in-bill duplicate check included.
                    if (serialNos.isEmpty()) {
                        continue;
                    }

                    DynamicObject costCompanyDO = getInvoiceOrgDO(dataEntity);
                    //校验费用承担公司
                    if(costCompanyDO == null){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请先填写费用承担公司", "BillSavePlugin_0", "fi-er-opplugin", new Object[0]));
                        continue;
                    }
                    /**
                     * 未启用发票云, 还使用发票云的发票导入, 不予提供
                     */
                    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig((Long)costCompanyDO.getPkValue());
                    // No configuration for the company means invoice cloud is not enabled, yet the
                    // bill holds cloud invoices, so the bill is rejected.
                    if (config == null) {
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("该单据有发票云导入的发票，但目前未启用发票云，不允许提交。",
                                        "BillSavePlugin_9", "fi-er-opplugin", new Object[0]));
                        continue;
                    }

                    Boolean reimed = config.getReimedCi();
                    // 发票允许重复报销, 不进行已报销的校验
                    if(reimed != null && reimed){
                        logger.info("当前费用承担公司允许重复报销票, 不进行已报销校验. costCompanyId>>>" + costCompanyDO.getPkValue());
                        continue;
                    }

                    QFilter serialNoFilter = new QFilter("invoiceentry.serialno", "in", serialNos);
                    // Bills whose status is A, D or H are left out of the search, so invoices on
                    // them do not count as used.
                    QFilter excludeBillStatusFilter = new QFilter("billstatus", "not in",
                            Arrays.asList("A",
                                    "D",
                                    "H"));
                    QFilter[] qFilters = new QFilter[] {serialNoFilter, excludeBillStatusFilter};

                    List<DumplicateInvoieDO> allDumpInvoiceDOs = Lists.newArrayList();

                    // The same filters are run against the three reimbursement bill types. Each
                    // query labels its rows with the localized name of that bill type for the
                    // message.
                    List<DumplicateInvoieDO> dumplicateInvoieDOsFromDailyReim =
                            queryDumplicateInvoieDOs("er_dailyreimbursebill",
                            ResManager.loadKDString("费用报销单", "BillSavePlugin_1", "fi-er-opplugin", new Object[0]), qFilters);
                    List<DumplicateInvoieDO> dumplicateInvoieDOsFromTripReim =
                            queryDumplicateInvoieDOs("er_tripreimbursebill",
                            ResManager.loadKDString("差旅报销单", "BillSavePlugin_2", "fi-er-opplugin", new Object[0]), qFilters);
                    List<DumplicateInvoieDO> dumplicateInvoieDOsFromPubReim =
                            queryDumplicateInvoieDOs("er_publicreimbursebill",
                            ResManager.loadKDString("对公报销单", "BillSavePlugin_3", "fi-er-opplugin", new Object[0]), qFilters);

                    allDumpInvoiceDOs.addAll(dumplicateInvoieDOsFromDailyReim);
                    allDumpInvoiceDOs.addAll(dumplicateInvoieDOsFromTripReim);
                    allDumpInvoiceDOs.addAll(dumplicateInvoieDOsFromPubReim);

                    // 当重复发票entryid在当前单据entryid不存在的情况下才提示发票重复
                    List<DumplicateInvoieDO> newAllDumpInvoiceDOs = allDumpInvoiceDOs.stream().filter(v -> !invoiceEntryIds.contains(v.getEntryid())).collect(Collectors.toList());
                    if (!newAllDumpInvoiceDOs.isEmpty()) {
                        String fmt = ResManager.loadKDString("发票(%1$s)已被%2$s(%3$s)引用",
                                "BillSavePlugin_4", "fi-er-opplugin", new Object[0]);
                        // Each remaining match adds its own fatal error, filling invoice number,
                        // bill type name and bill number into the format string, so one invoice
                        // used on two other bills yields two messages.
                        for (DumplicateInvoieDO dumplicateInvoieDO : newAllDumpInvoiceDOs) {
                            String msg = String.format(fmt,
                                    dumplicateInvoieDO.invoiceNo,
                                    dumplicateInvoieDO.billName,
                                    dumplicateInvoieDO.billNo);
                            this.addFatalErrorMessage(extendedDataEntity, msg);
                        }
                    }
                    logger.info("【发票云】提交校验 发票序列号："+ serialNos);
                    //当前单据发票序列号存在重复发票
                    if(serialNos.size() != serialNos.stream().distinct().count()){
                        this.addFatalErrorMessage(extendedDataEntity,ResManager.loadKDString("该单据发票分录存在重复发票，请删除重复发票。", "BillSavePlugin_10", "fi-er-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.submitted;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("保存", "BillSavePlugin_5", "fi-er-opplugin", new Object[0]);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 已存在于数据库中的单据
        Map<Object, DynamicObject> oldEntitiesMap = Stream.of(dataEntities).filter(o -> o.getDataEntityState().getFromDatabase()).collect(Collectors.toMap(DataEntityBase::getPkValue, a -> a));
        Set<Object> pkSet = oldEntitiesMap.keySet();
        if (pkSet.isEmpty()) {
            return;
        }
        // The extra diagnostic logging runs only when exactly one bill is being saved.
        if (dataEntities != null && dataEntities.length == 1) {
            InvoiceUtils.outLogInfo(dataEntities[0]);
            InvoiceUtils.outLogInfo(pkSet, billEntityType);
        }
        // The stored copies are reloaded with just the id, the invoice serial numbers and the
        // invoice-organisation field, so the comparison uses database values rather than the
        // pending edits.
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(billEntityType.getName(), "id,invoiceentry.serialno," + getInvocieOrgName(), new QFilter[]{new QFilter("id", "in", pkSet)});
        Map<Object, DynamicObject> oldBillMap = Arrays.stream(oldBills).collect(Collectors.toMap(DataEntityBase::getPkValue, b -> b));

        for (DynamicObject dataEntity : oldEntitiesMap.values()) {
            DynamicObject oldBill = oldBillMap.get(dataEntity.getLong("id"));
            // A bill with no stored copy found is skipped.
            if (oldBill == null) {
                continue;
            }
            // 打印操作日志
            // 历史存储数据
            boolean hasInvoiceEntry = dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null;
            // When the bill type has no invoice entry, both sets are empty and the difference
            // logged is empty.
            Set<String> oldSerialNos = hasInvoiceEntry ? oldBill.getDynamicObjectCollection("invoiceentry")
                    .stream().map(v -> v.getString("serialno")).collect(Collectors.toSet()) : Collections.emptySet();
            // 保存数据
            Set<String> newSerialNos = hasInvoiceEntry ? dataEntity.getDynamicObjectCollection("invoiceentry")
                    .stream().map(v -> v.getString("serialno")).collect(Collectors.toSet()) : Collections.emptySet();
            // 计算差集
            Set<String> diff = new HashSet<>(oldSerialNos);
            // The difference is the old set minus the new set. Example: old {S1, S2} and new {S2,
            // S3} give {S1}, the serial number this save removes.
            diff.removeAll(newSerialNos);
            logger.info(String.format("数据库保存的旧发票信息是:%s, 即将保存的新数据发票信息:%s, 被删除的发票信息：%s",
                    ObjectUtils.defaultIfNull(oldSerialNos, Collections.emptySet()),
                    ObjectUtils.defaultIfNull(newSerialNos, Collections.emptySet()),
                    diff));
        }
    }

    /**
     * One query row describing where an invoice is already used: the bill type label, that bill's
     * number, the invoice entry id compared against the current bill's entries, and the invoice
     * number shown in the message.
     */
    static class DumplicateInvoieDO {
        private String billName;
        private String billNo;
        private Long entryid;
        private String invoiceNo;

        public String getBillName() {
            return this.billName;
        }

        public void setBillName(String billName) {
            this.billName = billName;
        }

        public String getBillNo() {
            return this.billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public String getInvoiceNo() {
            return this.invoiceNo;
        }

        public void setInvoiceNo(String invoiceNo) {
            this.invoiceNo = invoiceNo;
        }

        public Long getEntryid() {
            return entryid;
        }

        public void setEntryid(Long entryid) {
            this.entryid = entryid;
        }
    }

    /**
     * Reads every invoice-entry row of the given entity that passes the filters and turns it into
     * one DumplicateInvoieDO, tagged with the billName passed in. The data set is closed in the
     * finally block, so it is released even if reading a row throws.
     */
    private static List<DumplicateInvoieDO> queryDumplicateInvoieDOs(String entityName, String billName, QFilter[] qFilters) {
        DataSet dataSet = QueryServiceHelper.queryDataSet(BillSavePlugin.class.getCanonicalName(),
                entityName, "billno, invoiceentry.id entryid, invoiceentry.serialno serialno, invoiceentry.invoiceno invoiceno, invoiceentry.invoicecode invoicecode", qFilters, null);

        List<DumplicateInvoieDO> dumpInvoiceDOs = Lists.newArrayList();
        try {
            for (Row row : dataSet) {
                DumplicateInvoieDO dumplicateInvoieDO = new DumplicateInvoieDO();
                dumplicateInvoieDO.setBillNo(row.getString("billno"));
                dumplicateInvoieDO.setEntryid(row.getLong("entryid"));
                dumplicateInvoieDO.setBillName(billName);
                dumplicateInvoieDO.setInvoiceNo(row.getString("invoiceno"));
                dumpInvoiceDOs.add(dumplicateInvoieDO);
            }
        } finally {
            dataSet.close();
        }
        return dumpInvoiceDOs;
    }
}
