/*
 * Checks, before an expense or loan bill operation goes ahead, that the bill's required entry
 * collections are filled in, and logs how many rows each entry collection holds.
 * onPreparePropertys loads every field the checks read. The inner validator reports missing payee
 * rows, an empty main entry, empty write-off rows and missing invoice rows through
 * addErrorMessage. beginOperationTransaction logs the row count of each entry collection. Both
 * paths use isReimburseBill to map the bill's entity name to one of five field maps, and skip any
 * bill type with no map.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单分录必录校验
 */
public class ErReimEntryNotNullCheckOp extends AbstractOperationServicePlugIn {

    /**
     * These four constants are the role keys inside each field map in recorder; the value stored
     * under a key is the real field name on that bill type.
     */
    private static final String PAYAMOUNT = "payamount";
    private static final String WRITEOFFAMOUNT = "writeoffamount";
    private static final String WRITEOFF_ENTITY_ID = "writeoffEntityId";
    private static final String ENTRY_ENTITY_ID = "entryEntityId";

    private static final Log logger = LogFactory.getLog(ErReimEntryNotNullCheckOp.class);
    private String BILLSTATUS = "billstatus";
    /**
     * 报销单的实付金额
     */
    private String TRIP_PAYAMOUNT = "encashamount";
    // 费用明细分录
    private String EXPENSEENTRYENTITY = "expenseentryentity";
    // 行程分录
    private String TRIPENTRY = "tripentry";
    // 行程分录-子单据体
    private String TRIPDETAILENTRY = "tripentry.entryentity";
    // 收款明细分录
    private String ACCOUNTENTRY = "accountentry";

    /**
     * Maps bill kind codes 1 to 5 to a role-to-field map, filled once in the static block;
     * isReimburseBill picks the code, and code 0 has no entry, so it yields null.
     */
    private static Map<Integer, Map<String, String>> recorder;

    /**
     * 适用于：日常费用报销单、对公报销单
     */
    static {
        // For daily and public reimbursement bills, the payee check reads payamount, the write-off
        // check reads totalaccloanamount and the write-off rows come from writeoffmoney.
        HashMap<String, String> ReimIdRecord = new HashMap<>();
        ReimIdRecord.put(ENTRY_ENTITY_ID, "expenseentryentity");
        ReimIdRecord.put("payamount", "payamount");
        ReimIdRecord.put("writeoffamount", "totalaccloanamount");
        ReimIdRecord.put("writeoffEntityId", "writeoffmoney");

        /**
         * 差旅费报销单	分录实体标识:tripentry 实付金额:encashamount  冲借款分录: clearloanentry 冲借款金额:checkloanamount
         */
        HashMap<String, String> TripReimIdRecord = new HashMap<>();
        // For trip reimbursement, the same roles map to trip fields, so the amount check reads
        // encashamount instead of payamount.
        TripReimIdRecord.put(ENTRY_ENTITY_ID, "tripentry");
        TripReimIdRecord.put("payamount", "encashamount");
        // 冲借款分录
        TripReimIdRecord.put("writeoffEntityId", "clearloanentry");
        // 冲借款金额
        TripReimIdRecord.put("writeoffamount", "checkloanamount");;

        // 日常费用借款单、预付款单
        HashMap<String, String> loanRecord = new HashMap<>();
        // The loan and prepayment map has no write-off keys, so write-off lookups on these bills
        // get null field names.
        loanRecord.put("entryEntityId", "expenseentryentity");
        loanRecord.put("payamount", "approveamount");

        // 出差申请单
        HashMap<String, String> tripReqRecord = new HashMap<>();
        tripReqRecord.put("entryEntityId", "tripentry");
        tripReqRecord.put("payamount", "approveamount");
        // Only this map has an isloan key; when it is present, an empty payee collection is an
        // error only if the bill's isloan flag is true.
        tripReqRecord.put("isloan", "isloan");

        // 日常费用申请单、项目费用申请单
        HashMap<String, String> applyRecord = new HashMap<>();
        applyRecord.put("entryEntityId", "expenseentryentity");

        recorder = new HashMap<>();
        recorder.put(1,ReimIdRecord);
        recorder.put(2,TripReimIdRecord);
        recorder.put(3,loanRecord);
        recorder.put(4,tripReqRecord);
        recorder.put(5,applyRecord);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The plugin is shared by several bill types, so this list holds every field that any of
        // the five maps, the invoice check or the logging reads.
        List<String> list = e.getFieldKeys();
        // 申请金额
        list.add("approveamount");
        // 单据状态
        list.add(BILLSTATUS);
        // 实付金额
        list.add("payamount");
        // 实付金额
        list.add("encashamount");
        list.add(TRIP_PAYAMOUNT);
        // 费用明细分录
        list.add(EXPENSEENTRYENTITY);
        // 收款明细分录
        list.add(ACCOUNTENTRY);
        // 行程分录
        list.add(TRIPENTRY);
        // 行程分录-子单据体
        list.add(TRIPDETAILENTRY);
        // 已核销总金额
        list.add("totalaccloanamount");
        // 核销明细
        list.add("writeoffmoney");
        // 冲借款分录
        list.add("clearloanentry");
        // 冲借款金额
        list.add("checkloanamount");
        // 费用来源
        list.add("itemfrom");
        // 发票抬头电子分录
        list.add("invoiceentry");
        // 发票明细电子分录
        list.add("invoiceitementry");
        // 是否借款
        list.add("isloan");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ErReimEntryNotNullValidator());
    }

    /**
     * 日志记录
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 业务插件，被多个单据使用，只适用于指定单据
        DynamicObject[] bills = e.getDataEntities();
        // Only bills whose type maps to a code from 1 to 5 are logged; all other bill types pass
        // through silently.
        for (DynamicObject bill : bills) {
            Map<String, String> reimburseBill = isReimburseBill(bill.getDataEntityType().getName());
            if (reimburseBill != null) {
                recordEntryCount(e.getOperationKey(), bill);
            }
        }
    }

    /**
     * 记录各分录行数日志
     * @param operateKey
     * @param dataEntity
     */
    private void recordEntryCount(String operateKey, DynamicObject dataEntity) {
        // Builds one log line per bill, for example "ek:[tripentry]:c{2};ek:[accountentry]:c{0};",
        // with one segment per entry-type property on the bill's type.
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();
        StringBuilder sb = new StringBuilder();
        sb.append("单据标识：").append(dataEntity.getDataEntityType().getName()).append(",pk:").append(dataEntity.getPkValue())
                .append("。调用：").append(operateKey);
        sb.append(",校验信息：");
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty iDataEntityProperty = properties.get(i);
            // 分录属性
            if (iDataEntityProperty instanceof EntryProp) {
                sb.append("ek:[").append(iDataEntityProperty.getName()).append("]:c{")
                        .append(((DynamicObjectCollection) iDataEntityProperty.getValue(dataEntity)).size())
                        .append("};");
            }
        }
        logger.info(sb.toString());
    }

    /**
     * 判断是否是报销单
     * @param entityId
     * @return 不在适用单据范围内时返回 null
     */
    private Map<String,String> isReimburseBill(String entityId) {
        // 默认是null
        int i = 0;
        // The branches are tried in order and the first match sets the code; if none matches, i
        // stays 0, which recorder lacks, so callers get null and skip the bill.
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            i = 1;
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            i = 2;
        } else if (ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)) {
            i = 3;
        } else if (ErEntityTypeUtils.isTripReqBill(entityId)) {
            i = 4;
        } else if (ErEntityTypeUtils.isDailyApplyBill(entityId) || ErEntityTypeUtils.isApplyProjectBill(entityId)) {
            i = 5;
        }
        return recorder.get(i);
    }

    /**
     * 内部校验类
     * 针对报销、借款及申请类单据
     */
    class ErReimEntryNotNullValidator extends AbstractValidator {

        /**
         * 校验
         * @param extendedDataEntity
         * @return 是否存在校验错误
         */
        private boolean entrysValidate(ExtendedDataEntity extendedDataEntity) {
            // Each failed check sets stop to true but does not end the method, so one bill can
            // gather several error messages before the result is returned.
            boolean stop = false;
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 获取单据标识
            String entityId = dataEntity.getDataEntityType().getName();
            // 操作类型
            String operateType = getOperateType();
            // Delete, unaudit and unsubmit operations skip every check, whatever the bill type.
            if (StringUtils.equalsAny(operateType, "delete", "unaudit", "unsubmit")) {
                return false;
            }
            // 保存操作且单据状态为 A、D 时不校验
            if (StringUtils.equals(getOperateKey(), "save") && isSkipStatus(dataEntity)) {
                // On save, a bill whose status is A or D is not checked, so unfinished drafts can
                // still be saved.
                return false;
            } else {
                Map<String,String> reimburseBill = isReimburseBill(entityId);
                if (reimburseBill == null) {
                    return false;
                } else {
                    // 实付金额（payamount）
                    String payAmountField = reimburseBill.get(PAYAMOUNT);
                    // 实付金额不为零时，才校验收款明细
                    if (payAmountField != null) {
                        // The amount field depends on the bill type, for example encashamount on a
                        // trip reimbursement or approveamount on a loan bill.
                        BigDecimal payamount = dataEntity.getBigDecimal(payAmountField);
                        // A zero amount skips the payee check; for example, an amount of 100 with
                        // no accountentry rows on a daily reimbursement gives the receipt-info
                        // error.
                        if (BigDecimal.ZERO.compareTo(payamount) != 0) {
                            DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection(ACCOUNTENTRY);
                            if (accountentry == null || accountentry.isEmpty()) {
                                // When the map has no isloan key the condition is always true; for
                                // trip requests, the error is raised only when the bill is marked
                                // as a loan.
                                if (reimburseBill.get("isloan")==null || dataEntity.getBoolean("isloan")) {
                                    String receiptInfo = ResManager.loadKDString("收款信息", "ErReimEntryNotNullCheckOp_2", "fi-er-opplugin");
                                    addErrorMessage(extendedDataEntity,
                                            String.format(ResManager.loadKDString("%1$s失败：%2$s为空。", "ErReimEntryNotNullCheckOp_1", "fi-er-opplugin"),
                                                    getOperationName(),receiptInfo));
                                    stop = true;
                                }
                            }
                        }
                    }
                    // The main entry is required for every supported bill type; the same
                    // collection is reused later by the invoice-source scan.
                    DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection(reimburseBill.get(ENTRY_ENTITY_ID));
                    if (entryentity == null || entryentity.isEmpty()) {
                        // The message uses the property's localized display name rather than its
                        // key, so the user sees the entry's label.
                        String entry_zh_CN = dataEntity.getDataEntityType().getProperties().get(reimburseBill.get(ENTRY_ENTITY_ID))
                                .getDisplayName().getLocaleValue();
                        addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("%1$s失败：%2$s为空。",
                                        "ErReimEntryNotNullCheckOp_1", "fi-er-opplugin"), getOperationName(), entry_zh_CN));
                        stop = true;
                    }

                    // 判断单据中是否存在核销分录，若存在，需要做特殊处理
                    if (dataEntity.getDynamicObjectType().getProperty(reimburseBill.get(WRITEOFF_ENTITY_ID))!=null){
                        BigDecimal writeoffamount = dataEntity.getBigDecimal(reimburseBill.get(WRITEOFFAMOUNT));
                        // Only a positive write-off amount demands write-off rows; zero or a
                        // negative amount skips the check.
                        if (writeoffamount.compareTo(BigDecimal.ZERO) > 0){
                            DynamicObjectCollection writeOffMoneyCollection = dataEntity.getDynamicObjectCollection(reimburseBill.get(WRITEOFF_ENTITY_ID));
                            if (writeOffMoneyCollection.isEmpty()){
                                String entry_zh_CN = dataEntity.getDataEntityType().getProperties().get(reimburseBill.get(WRITEOFF_ENTITY_ID))
                                        .getDisplayName().getLocaleValue();
                                addErrorMessage(extendedDataEntity,
                                        String.format(ResManager.loadKDString("%1$s失败：%2$s为空,若页面上不为空，请稍后重试",
                                                "ErReimEntryNotNullCheckOp_3", "fi-er-opplugin"), getOperationName(), entry_zh_CN));
                                stop = true;
                            }
                        }
                    }
                    // 单据中不存在发票抬头分录,不需要检查
                    if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") == null){
                        // Bill types without invoiceentry return the result of the earlier checks
                        // here, because the invoice-source scan needs that entry's label.
                        return stop;
                    }
                    DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
                    DynamicObjectCollection invoiceItemEntry = dataEntity.getDynamicObjectCollection("invoiceitementry");
                    // 发票不为空直接跳过
                    if (!invoiceEntry.isEmpty() && !invoiceItemEntry.isEmpty()){
                        return stop;
                    }
                    // 主单或其它单据的费用明细分录为空直接跳过
                    if (entryentity == null || entryentity.isEmpty()){
                        // With no main rows there is nothing to scan; the empty-entry error has
                        // already been recorded above.
                        return stop;
                    }
                    for (int i = 0; i < entryentity.size(); i++) {
                        // Trip entries hold a child collection named entryentity, and its rows
                        // carry itemfrom. The break leaves only the inner loop, so each trip row
                        // can add its own message.
                        if (entryentity.getDynamicObjectType().getProperty("entryentity") != null){
                            DynamicObjectCollection expenseEntry = entryentity.get(i).getDynamicObjectCollection("entryentity");
                            for (int j = 0; j < expenseEntry.size(); j++) {
                                if (fromInvoiceCloud(expenseEntry.get(j), extendedDataEntity)) {
                                    stop = true;
                                    break;
                                }
                            }
                        } else if (fromInvoiceCloud(entryentity.get(i), extendedDataEntity)){
                            stop = true;
                            break;
                        }
                    }
                }
            }
            return stop;
        }

        /**
         * 是否来源于平台发票
         */
        private boolean fromInvoiceCloud(DynamicObject entry, ExtendedDataEntity extendedDataEntity) {
            // A row counts as invoice-sourced when its itemfrom string equals the InvoiceCloud
            // value; the message then names the invoiceentry label, because those invoice rows are
            // the ones that are missing.
            boolean fromInvoiceCloud = ItemFrom.InvoiceCloud.getValue().equals(entry.getString("itemfrom"));
            if (fromInvoiceCloud){
                String entry_zh_CN = extendedDataEntity.getDataEntity().getDataEntityType().getProperties().
                        get("invoiceentry").getDisplayName().getLocaleValue();
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s失败：%2$s为空,若页面上不为空，请稍后重试",
                        "ErReimEntryNotNullCheckOp_3", "fi-er-opplugin"),getOperationName(),entry_zh_CN));
            }
            return fromInvoiceCloud;
        }

        /**
         * 单据状态为 A 或 D 时保存操作跳过校验
         * @param dataEntity  单据
         * @return boolean
         */
        private boolean isSkipStatus(DynamicObject dataEntity) {
            // isSkipStatus is called only by the save branch in entrysValidate.
            String billStatus = dataEntity.getString(BILLSTATUS);
            return StringUtils.equalsAny(billStatus, "A", "D");
        }

        @Override
        public void validate() {
            // 获取实体数据
            ExtendedDataEntity[] extendedDataEntities = getDataEntities();
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                // Errors reach the platform through the addErrorMessage calls inside
                // entrysValidate.
                entrysValidate(extendedDataEntity);
            }
        }
    }
}
