/*
 * Writes invoice operation records into the er_invoicelog log entity through LogORM, one record
 * per call or one per invoice in a batch. Each record carries the current user as "name(id)", the
 * operation name and code from InvoiceOpType, the bill number, the current time and the request
 * trace id. Long text is stored twice: a copy cut to 200 characters in the plain field and the
 * full text in its _tag field. The entity metadata is resolved once and shared by every insert.
 */
package kd.fi.er.business.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logorm.LogORM;
import kd.fi.er.common.model.invoice.InvoiceVO;

public class InvoiceLogUtils {

    /**
     * Looked up once when the class is initialised; every record built below is created from this
     * one type.
     */
    private static final MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_invoicelog");

    /**
     * Builds a single log record without invoice or serial number and inserts it at once. desc and
     * logInfo must not be null, since their length is read before anything is stored.
     */
    public static void insertLog(InvoiceOpType opType, String billNo, String desc, String logInfo) {
        List<DynamicObject> logList = new ArrayList<>();
        RequestContext requestContext = RequestContext.get();
        // The user label joins name and id, so a user named "amy" with id 42 is stored as
        // "amy(42)".
        String userName = requestContext.getUserName() + "(" + requestContext.getCurrUserId() + ")";

        DynamicObject dynamicObject = new DynamicObject(entityType);
        // Each record gets a freshly generated long id as primary key before insertion.
        dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
        dynamicObject.set("username", userName);
        dynamicObject.set("opname", opType.getType());
        // Text of 200 characters or more is cut to its first 200, so a 250-character desc keeps
        // characters 0 to 199; shorter text is stored as is.
        dynamicObject.set("opdesc", desc.length() >= 200 ? desc.substring(0, 200) : desc);
        dynamicObject.set("opdate", new Date());
        dynamicObject.set("optype", opType.getValue());
        dynamicObject.set("billno", billNo);
        dynamicObject.set("loginfo", logInfo.length() >= 200 ? logInfo.substring(0, 200) : logInfo);
        // The untruncated text goes to the _tag field, so nothing is lost by the cut above.
        dynamicObject.set("loginfo_tag", logInfo);
        dynamicObject.set("traceid", RequestContext.get().getTraceId());
        logList.add(dynamicObject);
        LogORM logORM = LogORM.create();
        logORM.insert(logList);
    }

    /**
     * Same as the shorter overload, but also records the invoice number and serial number given by
     * the caller.
     */
    public static void insertLog(InvoiceOpType opType, String billNo, String invoiceNo, String serialNo, String desc, String logInfo) {
        List<DynamicObject> logList = new ArrayList<>();
        RequestContext requestContext = RequestContext.get();
        String userName = requestContext.getUserName() + "(" + requestContext.getCurrUserId() + ")";

        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
        dynamicObject.set("username", userName);
        dynamicObject.set("opname", opType.getType());
        dynamicObject.set("opdesc", desc.length() >= 200 ? desc.substring(0, 200) : desc);
        dynamicObject.set("opdate", new Date());
        dynamicObject.set("optype", opType.getValue());
        dynamicObject.set("billno", billNo);
        dynamicObject.set("invoiceno", invoiceNo);
        dynamicObject.set("serialno", serialNo);
        dynamicObject.set("loginfo", logInfo.length() >= 200 ? logInfo.substring(0, 200) : logInfo);
        dynamicObject.set("loginfo_tag", logInfo);
        dynamicObject.set("traceid", requestContext.getTraceId());
        logList.add(dynamicObject);
        LogORM logORM = LogORM.create();
        logORM.insert(logList);
    }

    /**
     * Writes one record per invoice, all sharing the same user, operation, bill number and desc,
     * and inserts them in a single LogORM call. The invoice's own toString text is used as the log
     * info.
     */
    public static void insertBatchLog(InvoiceOpType opType, String billNo, String desc, List<InvoiceVO> invoiceVo) {
        // Sized to the invoice count because exactly one record is added per element.
        List<DynamicObject> logList = new ArrayList<>(invoiceVo.size());
        RequestContext requestContext = RequestContext.get();
        String userName = requestContext.getUserName() + "(" + requestContext.getCurrUserId() + ")";
        for (InvoiceVO invoice : invoiceVo) {
            DynamicObject dynamicObject = new DynamicObject(entityType);
            dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
            dynamicObject.set("username", userName);
            dynamicObject.set("opname", opType.getType());
            dynamicObject.set("opdesc", desc.length() >= 200 ? desc.substring(0, 200) : desc);
            dynamicObject.set("opdate", new Date());
            dynamicObject.set("optype", opType.getValue());
            dynamicObject.set("billno", billNo);
            dynamicObject.set("invoiceno", invoice.getInvoiceNo());
            dynamicObject.set("serialno", invoice.getSerialNo());
            // The invoice's text form follows the same 200-character rule as logInfo in the
            // single-record methods.
            dynamicObject.set("loginfo", invoice.toString().length() >= 200 ? invoice.toString().substring(0, 200) : invoice.toString());
            dynamicObject.set("loginfo_tag", invoice.toString());
            dynamicObject.set("traceid", requestContext.getTraceId());
            logList.add(dynamicObject);
        }
        LogORM logORM = LogORM.create();
        logORM.insert(logList);
    }

    /**
     * The type string is stored as opname and the value code ("0" to "3") as optype; desc is not
     * read by the methods above.
     */
    public enum InvoiceOpType {
        WEB_REQUEST("网络交互", "0", "网络交互"),
        INVOICE_ORI_INFO("发票原始信息", "1", "发票原始信息"),
        VOUCHER_WRITE_BACK("凭证反写", "2", "凭证反写"),
        SECOND_DEV("二开调用", "3", "二开调用");

        private String type;
        private String value;
        private String desc;

        InvoiceOpType(String type, String value, String desc) {
            this.type = type;
            this.value = value;
            this.desc = desc;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }
    }
}
