/*
 * Mutable record of one exchange with a trip service provider, filled during a sync and turned
 * into a log row by TripSyncLogUtils.saveErrorLog. The constructor stamps the sync time and starts
 * the status at A. In saveErrorLog, the status decides whether the entry is stored. The message,
 * request and response are held as raw objects and rendered to text only when read. clone gives a
 * shallow copy that shares those objects.
 */
package kd.fi.er.business.trip.exception;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.util.Date;

import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 商旅集成同步日志参数：一次与服务商交互的请求、返回、状态(A 成功, B 失败)及关联单据
 */
public class TripSyncLogParam implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String traceid;
    private String server;
    private String function;
    private String status;
    /**
     * Kept as Object so a Throwable or a bean can be held until getMessage renders it.
     */
    private Object message;
    private String requesturl;
    private Object requestdata;
    private Object responsedata;
    private String billno;
    private String billid;
    private Date synctime;

    public TripSyncLogParam(String traceid, String server, String function) {
        this.traceid = traceid;
        this.server = server;
        this.function = function;
        // 新建的日志为成功(A)，失败时改为 B
        this.status = "A";
        this.synctime = new Date();
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public String getServer() {
        return server;
    }

    public String getFunction() {
        return function;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 日志信息文本：异常取堆栈，非文本对象取JSON串
     */
    public String getMessage() {
        // A null message returns null, since casting null to String is allowed.
        if (message == null || message instanceof String) {
            return (String) message;
        }
        if (message instanceof Throwable) {
            return ThrowableHelper.toString((Throwable) message);
        }
        // DisableCircularReferenceDetect writes repeated references in full instead of fastjson
        // $ref markers.
        return JSON.toJSONString(message, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * 设置时的原始信息对象
     */
    public Object getRealMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public String getRequesturl() {
        return requesturl;
    }

    public void setRequesturl(String requesturl) {
        this.requesturl = requesturl;
    }

    public Object getRequestdata() {
        return requestdata;
    }

    public void setRequestdata(Object requestdata) {
        this.requestdata = requestdata;
    }

    public Object getResponsedata() {
        return responsedata;
    }

    public void setResponsedata(Object responsedata) {
        this.responsedata = responsedata;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(Object billno) {
        // Accepts any object: a Long id 100 is stored as "100", and null stays null.
        this.billno = billno == null ? null : billno.toString();
    }

    public String getBillid() {
        return billid;
    }

    public void setBillid(Object billid) {
        // Same conversion as setBillno; ids are kept as text.
        this.billid = billid == null ? null : billid.toString();
    }

    public Date getSynctime() {
        return synctime;
    }

    public void setSynctime(Date synctime) {
        this.synctime = synctime;
    }

    @Override
    public TripSyncLogParam clone() {
        try {
            // Object.clone copies fields shallowly. Because the class is Cloneable, the catch only
            // satisfies the checked exception.
            return (TripSyncLogParam) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
