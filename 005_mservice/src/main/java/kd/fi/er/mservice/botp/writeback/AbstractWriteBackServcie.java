/*
 * Base for writing payment results back to source bills. A subclass supplies writeBack for one
 * source bill and one target entry, plus the fields to load. getValidateResult sorts the target
 * entries by ascending amount and pairs each entry with each source bill, stopping at the first
 * refusal. Failures are gathered per target bill id in an error map. Before-save and after-save
 * hooks surround the saving of source bills. The er_caswriteback table keeps the last operation
 * applied to each target bill entry, so checkCanWriteBack can refuse a repeat. operateName must be
 * set before sorting, because the comparator reads it.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractWriteBackServcie {

    private static Log logger = LogFactory.getLog(AbstractWriteBackServcie.class);

    /**
     * Holds one of the operate_ names. It is read by the comparator, so it must be non-null before
     * getValidateResult sorts entries whose amounts are non-null.
     */
    private String operateName;

    private String srcEntityName;

    /**
     * Created by the first addErrorCode call. It stays null if no error was recorded, so
     * getErrorCollection can return null.
     */
    private Map<String, Object> errorCollection;

    protected static final String SOURCEPK = "sourcepk";

    protected static final String SOURCEBILLID = "sourcebillid";

    protected static final String ISSUCCESS_AGENT = "e_issuccess";

    protected static final String ISSUCCESS = "issuccess";

    /**
     * These operation names are stored in er_caswriteback. checkCanWriteBack maps the payValidate
     * and cancelPayValidate variants onto payOrSync and cancelPay.
     */
    public static final String operate_payOrSync = "payOrSync";

    public static final String operate_cancelPay = "cancelPay";

    public static final String operate_payValidate = "payValidate";

    public static final String operate_cancelPayValidate = "cancelPayValidate";

    public static final String operate_renote = "renote";

    public static final String operate_refund = "refund";

    protected static final String IS_REFUND = "e_isrefund";

    public static final String operate_cancelRefund = "cancelRefund";

    public static final String operate_cancelRefundValidate = "cancelRefundValidate";

    public static final String operate_cancelRenote = "cancelRenote";

    public static final String operate_cancelRnoteValidate = "cancelRenoteValidate";

    /**
     * Bill type codes written to the record table. getBillType picks cas_agentpaybill for
     * DynamicObject entries and cas_paybill for map entries.
     */
    protected static final String casPayBill = "cas_paybill";

    protected static final String casAgentPayBill = "cas_agentpaybill";

    public String getSrcEntityName() {
        return this.srcEntityName;
    }

    public void setSrcEntityName(String entryName) {
        this.srcEntityName = entryName;
    }

    /**
     * 记录错误信息，同一单据的多条错误信息以分号拼接
     * 
     * @param targetBillId 对应下游生成的单据pkId
     * @param errorCode 错误信息
     */
    protected void addErrorCode(String targetBillId, Object errorCode) {
        if (this.errorCollection == null) {
            this.errorCollection = new HashMap();
        }
        // Example: recording "A" and then "B" for target "100" leaves "A;B" under that key. A
        // different target id gets its own entry.
        errorCode = this.errorCollection.get(targetBillId) == null ? errorCode
                : this.errorCollection.get(targetBillId) + ";" + errorCode;
        this.errorCollection.put(targetBillId, errorCode);
    }

    public Map<String, Object> getErrorCollection() {
        return this.errorCollection;
    }

    public String getOperateName() {
        return this.operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    /**
     * Returns true only when every pairing of target entry and source bill is accepted. An empty
     * input, or an unsupported collection type, records an error under targetPkId and returns
     * false.
     */
    public boolean getValidateResult(DynamicObject[] sourceBills, Collection tarBillEntryCollction,
            Object targetPkId) {
        /**
         * 如果源单或下游分录为空 直接返回false 并在错误收集器记录相应信息
         */
        if (sourceBills.length > 0 && tarBillEntryCollction.size() > 0) {
            /**
             * 先根据金额排序下游单据去匹配上游,以直接下推出账表体行作为传递参数
             */
            if (tarBillEntryCollction instanceof DynamicObjectCollection) {
                /**
                 * 以直接下推出账表体行作为传递参数
                 */
                ((DynamicObjectCollection) tarBillEntryCollction).sort(new ComparatorByAmount());
                // DynamicObject rows are visited in ascending e_amount order. Every source bill is
                // offered each row before the next row. A false from writeBack returns at once,
                // adds no error here, and leaves the later rows unvisited.
                Iterator iterator = tarBillEntryCollction.iterator();
                while (iterator.hasNext()) {
                    DynamicObject tarBillEntry = (DynamicObject) iterator.next();
                    for (DynamicObject sourceBill : sourceBills) {
                        if (!writeBack(sourceBill, tarBillEntry, targetPkId))
                            return false;
                    }
                }
            } else if (tarBillEntryCollction instanceof List) {
                /**
                 * 下游分录直接为map 格式时进入以下流程
                 */
                ((List) tarBillEntryCollction).sort(new ComparatorByAmount());
                // Map rows follow the same loop, ordered by their "amount" key.
                Iterator iterator = tarBillEntryCollction.iterator();
                while (iterator.hasNext()) {
                    Map<String, Object> tarBillEntry = (Map<String, Object>) iterator.next();
                    for (DynamicObject sourceBill : sourceBills) {
                        if (!writeBack(sourceBill, tarBillEntry, targetPkId))
                            return false;
                    }
                }
            } else {
                /**
                 * 参数解析不正确 直接退出校验
                 */
                addErrorCode(String.valueOf(targetPkId), ResManager.loadKDString("参数解析不正确",
                        "AbstractWriteBackServcie_1", "fi-er-mservice", new Object[0]));
                return false;
            }
            return true;
        } else {
            addErrorCode(String.valueOf(targetPkId),
                    ResManager.loadKDString("未找到源单或传递参数对应的下游分录不正确",
                            "AbstractWriteBackServcie_0", "fi-er-mservice", new Object[0]));
            return false;
        }
    }

    /**
     * tarBillEntry is a DynamicObject or a Map, depending on which branch of getValidateResult
     * made the call.
     */
    protected abstract boolean writeBack(DynamicObject sourceBill, Object tarBillEntry,
            Object targetPkId);

    /**
     * Field list used when loading source bills. Subclasses such as ApplyPayBillWriteBackService
     * prepend their own fields to the inherited list.
     */
    public abstract String getSelectFileds();

    /**
     * Does nothing by default. A subclass overrides it to act on source bills before they are
     * saved.
     */
    public void beforeSaveWriteBackResult(DynamicObject[] sourceBills) {}

    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {}


    /**
     * Returns false by default. A subclass that replaces afterSaveWriteBackResult returns true.
     */
    public boolean needOverrideAfterSaveWriteBackResult() {
        return false;
    }

    /**
     * Maps compare by "amount" and DynamicObject rows by "e_amount". A null amount on either side
     * makes the pair compare equal. The order is ascending for every operation.
     */
    class ComparatorByAmount implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            BigDecimal b1 = null;
            BigDecimal b2 = null;
            if (o1 instanceof Map) {
                b1 = (BigDecimal) ((Map) o1).get("amount");
                b2 = (BigDecimal) ((Map) o2).get("amount");
            } else if (o1 instanceof DynamicObject) {
                b1 = ((DynamicObject) o1).getBigDecimal("e_amount");
                b2 = ((DynamicObject) o2).getBigDecimal("e_amount");
            }
            if (b1 != null && b2 != null)
                /**
                 * 支付与其他操作均按照金额从小到大排序
                 */
                if (AbstractWriteBackServcie.this.operateName.equals("payOrSync")
                        || AbstractWriteBackServcie.this.operateName.equals("payValidate"))
                    return b1.compareTo(b2);
                else
                    return b1.compareTo(b2);
            return 0;
        }

    }

    /**
     * 在此增加记录反写中间表方法
     * 
     * @param operatetype 对应AbstractWriteBackServcie中的operate，拓展新的反写再拓展
     * @param targetBillType 下游单据类型编码 {@link AbstractWriteBackServcie#getBillType(Object)}
     * @param targetBillId 下游单据ID
     * @param entryId 下游单据分录ID
     */
    void saveWriteBackRecord(String operatetype, String targetBillType, Long targetBillId,
            Long entryId) {
        // The record is keyed by target bill type, bill id and entry id. A new row gets
        // createtime. An existing row keeps its key fields and only its operation and modifytime
        // change, so the table holds the latest operation for each entry.
        DynamicObject object = getWriteBackStatus(targetBillType, targetBillId, entryId);
        if (object == null) {
            // 不存在则新增
            DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("er_caswriteback");
            object = new DynamicObject(dynamicObjectType);
            object.set("targetbillid", targetBillId);
            object.set("billtype", targetBillType);
            object.set("operatetype", operatetype);
            object.set("targetentryid", entryId);
            object.set("createtime", new Date());

        } else {
            // 存在则覆盖.
            object.set("operatetype", operatetype);
            object.set("modifytime", new Date());
        }
        logger.info("operatetype : {}, billtype:  {}, targetbillid:  {}, targetentryid:  {}",
                operatetype, targetBillType, targetBillId, entryId);
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    /**
     * 检验反写是否在反写表中重复
     */
    boolean checkCanWriteBack(String operatetype, String targetBillType, Long targetBillId,
            Long entryId) {

        // A validate operation checks against the record of the operation it validates, so
        // payValidate after a recorded payOrSync counts as a repeat.
        if ("payValidate".equals(operatetype)) {
            operatetype = "payOrSync";
        } else if ("cancelPayValidate".equals(operatetype)) {
            operatetype = "cancelPay";
        }
        DynamicObject dynamicObject = getWriteBackStatus(targetBillType, targetBillId, entryId);
        if (dynamicObject == null) {
            return true;
        }
        // Only the last recorded operation counts. After payOrSync and then cancelPay, a new
        // payOrSync is allowed again.
        if (operatetype.equals(dynamicObject.getString("operatetype"))) {
            logger.error(String.format(
                    "operatetype: %s, targetbillid: %s, targetentryid: %s ,已反写", operatetype,
                    targetBillId, entryId));
            return false;
        }
        return true;
    }

    private DynamicObject getWriteBackStatus(String targetBillType, Long targetBillId,
            Long entryId) {
        // All three keys must match, so the same entry id under a different bill type is a
        // separate record.
        QFilter[] qFilters = new QFilter[] {new QFilter("targetbillid", "=", targetBillId),
                new QFilter("targetentryid", "=", entryId),
                new QFilter("billtype", "=", targetBillType)};
        String select = "operatetype, targetbillid, modifytime";
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle("er_caswriteback", select, qFilters);
        return dynamicObject;
    }

    String getBillType(Object tarBillEntryInfo) {
        return tarBillEntryInfo instanceof DynamicObject ? casAgentPayBill : casPayBill;
    }

    Long getEntryId(Object tarBillEntryInfo) {
        // A map row must carry "targetentrypk" as a Long, or the cast fails.
        return (Long) (tarBillEntryInfo instanceof DynamicObject
                ? ((DynamicObject) tarBillEntryInfo).getPkValue()
                : ((Map) tarBillEntryInfo).get("targetentrypk"));
    }
}
