/*
 * Records bill data snapshots into the er_datalog entity for trip, daily, public reimbursement,
 * daily loan and prepay bills, and builds the JSON those snapshots contain. insertDataLog filters
 * by bill type and by the configured log level, picks a bill-specific handle to produce the bill
 * JSON, and stores it through LogORM. The public JSON helpers turn header fields, entry rows and
 * nested sub-entry rows into JSON, and all of them format values through one shared field
 * converter. Any failure while logging is caught and written to the application log.
 */
package kd.fi.er.business.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.trace.util.TraceIdUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.ErDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.LoanBillDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.PrePayBillDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.ReimburseBillDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.TripReimburseBillDataLogHandle;

import org.apache.commons.lang3.StringUtils;

public class LogUtils
{
    private static Log logger = LogFactory.getLog(LogUtils.class);

    /**
     * Markers for the plugin stage passed as opdesc; only FORM_IN_BEFORE and OP_IN_AFTER are
     * recorded when the level is not debug.
     */
    public static final String FORM_IN_BEFORE = "form plugin in beforeDoOperation";
    public static final String FORM_IN_AFTER = "form plugin in afterDoOperation";
    public static final String OP_IN_BEFORE = "op plugin in beforeExecuteOperationTransaction";
    public static final String OP_IN_BEGIN = "op plugin in beginOperationTransaction";
    public static final String OP_IN_END = "op plugin in endOperationTransaction";
    public static final String OP_IN_AFTER = "op plugin in afterExecuteOperationTransaction";

    /**
     * Stores one snapshot of the bill if its type and the log level allow it; it never throws,
     * because every exception is caught and logged.
     */
    public static void insertDataLog(DynamicObject dataEntity, String entityId,
                                     String opkey, String opdesc, String formId)
    {
        try
        {
            // Only the five supported bill types pass; anything else returns without touching the
            // configuration.
            if (!(ErEntityTypeUtils.isTripReimburseBill(entityId)
                    || ErEntityTypeUtils.isDailyReimburseBill(entityId)
                    || ErEntityTypeUtils.isPublicReimburseBill(entityId)
                    || ErEntityTypeUtils.isDailyLoanBill(entityId)
                    || ErEntityTypeUtils.isPrePayBill(entityId)))
            {
                return;
            }

            // A missing level is neither "off" nor "debug", so it behaves like a non-debug level
            // and records only the two final-stage markers.
            String dataLogLevel = getDataLogLevel();
            //如果日志总开关关闭，直接结束
            if (StringUtils.equalsIgnoreCase(dataLogLevel, "off"))
            {
                return;
            }

            //日志级别不为debug时，不记录一大堆信息，只记录最后结果信息
            if (!StringUtils.equalsIgnoreCase(dataLogLevel, "debug")
                    && !StringUtils.equalsAny(opdesc, FORM_IN_BEFORE, OP_IN_AFTER))
            {
                return;
            }

            MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_datalog");
            DynamicObject dataLog = new DynamicObject(entityType);
            dataLog.set("username", RequestContext.get().getUserName());
            dataLog.set("opname", opkey);
            dataLog.set("opdesc", opdesc);
            dataLog.set("billno", dataEntity.get("billno"));
            dataLog.set("billentity", entityId);
            dataLog.set("formid", formId);
            dataLog.set("traceid", TraceIdUtil.getCurrentTraceIdString());
            // Without a handle for the entity, nothing is inserted even though the record has been
            // filled in.
            ErDataLogHandle dataLogHandle = getDataLogHandle(entityId);
            if (dataLogHandle == null)
            {
                return;
            }
            JSONObject billJsonObj = dataLogHandle.getbillJsonObj(dataEntity);
            if (billJsonObj != null)
            {
                // The plain field keeps the first 255 characters of the JSON and the _tag field
                // keeps the whole text.
                dataLog.set("largedata", StringUtils.substring(billJsonObj.toString(), 0, 255));
                dataLog.set("largedata_tag", billJsonObj.toString());
            }

            ArrayList<DynamicObject> list = new ArrayList<>();
            list.add(dataLog);
            LogORM logORM = LogORM.create();
            logORM.insert(list);
        }
        catch (Exception e)
        {
            logger.error("插入datalog失败", e);
        }
    }

    /**
     * Daily and public reimbursement bills share one handle; the other three types each get their
     * own, and any other entity yields null. A new handle is created on every call.
     */
    public static ErDataLogHandle getDataLogHandle(String entityId)
    {
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)
                || ErEntityTypeUtils.isPublicReimburseBill(entityId))
        {
            return new ReimburseBillDataLogHandle();
        }
        else if (ErEntityTypeUtils.isTripReimburseBill(entityId))
        {
            return new TripReimburseBillDataLogHandle();
        }
        else if (ErEntityTypeUtils.isDailyLoanBill(entityId))
        {
            return new LoanBillDataLogHandle();
        }
        else if (ErEntityTypeUtils.isPrePayBill(entityId))
        {
            return new PrePayBillDataLogHandle();
        }
        return null;
    }

    /**
     * Each header field is first put with its raw value, then replaced by the converter for
     * decimals, referenced objects and nulls, so other types keep their raw value.
     */
    public static JSONObject getHeadJsonObj(DynamicObject dataEntity, HashSet<String> headFields)
    {
        JSONObject headJsonObj = new JSONObject();
        for (String headField : headFields)
        {
            headJsonObj.put(headField, dataEntity.get(headField));
            setJsonByField(headJsonObj, dataEntity, headField);
        }
        return headJsonObj;
    }

    /**
     * Produces one JSON object per row of the named entry, in row order; an entry with no rows
     * gives an empty array.
     */
    public static JSONArray getEntryJsonObj(DynamicObject dataEntity, String entryName,
                                            HashSet<String> entryFields)
    {
        JSONArray entryJsonArray = new JSONArray();
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(entryName);
        for (DynamicObject rowObject : entryColl)
        {
            JSONObject rowJsonObj = new JSONObject();
            for (String entryfield : entryFields)
            {
                // Unlike the header method, no raw value is put first, so only fields the
                // converter handles appear in the row object.
                setJsonByField(rowJsonObj, rowObject, entryfield);
            }
            entryJsonArray.add(rowJsonObj);
        }
        return entryJsonArray;
    }

    /**
     * For each parent entry row, the parent fields are converted and the rows of its sub-entry are
     * added as an array under the sub-entry's name, giving a two-level structure.
     */
    public static JSONArray getEntryJsonObj(DynamicObject dataEntity,
                                            String parentEntryName,
                                            HashSet<String> parentEntryFields,
                                            String subEntryName,
                                            HashSet<String> subEntryFields)
    {
        JSONArray parentEntryJsonArray = new JSONArray();
        DynamicObjectCollection parentEntryColl = dataEntity.getDynamicObjectCollection(parentEntryName);
        for (DynamicObject parentEntry : parentEntryColl)
        {
            JSONObject parentJsonObj = new JSONObject();
            for (String parentEntryField : parentEntryFields)
            {
                setJsonByField(parentJsonObj, parentEntry, parentEntryField);
            }
            JSONArray subEntryJsonArray = getEntryJsonObj(parentEntry, subEntryName, subEntryFields);
            parentJsonObj.put(subEntryName, subEntryJsonArray);
            parentEntryJsonArray.add(parentJsonObj);
        }
        return parentEntryJsonArray;
    }

    /**
     * Handles three cases: decimals become plain strings without trailing zeros, referenced
     * objects become "id:…,name:…" text, and null is stored as an explicit null; any other type
     * leaves the JSON unchanged.
     */
    private static void setJsonByField(JSONObject jsonObj, DynamicObject dynamicObject, String field)
    {
        Object value = dynamicObject.get(field);
        if (value instanceof BigDecimal)
        {
            // For example 100.00 becomes "100" and 12.50 becomes "12.5", with no scientific
            // notation.
            jsonObj.put(field, ((BigDecimal) value).stripTrailingZeros().toPlainString());
        }
        else if (value instanceof DynamicObject)
        {
            jsonObj.put(field, "id:"
                    + ((DynamicObject) value).get("id")
                    + ",name:" + ((DynamicObject) value).getString("name"));
        }
        else if (value == null)
        {
            jsonObj.put(field, null);
        }
    }

    /**
     * Joins each stack frame's text followed by CRLF, so the result ends with a line break; an
     * empty array gives an empty string.
     */
    public static String LogStackTraceStr(StackTraceElement[] stackTraces)
    {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement stackTrace : stackTraces) {
            sb.append(stackTrace).append("\r\n");
        }
        return sb.toString();
    }

    public static String getDataLogLevel()
    {
        // The value is compared case-insensitively with "off" and "debug" in insertDataLog.
        return ErStdConfig.get("datalog.level");
    }
}
