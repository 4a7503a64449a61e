/*
 * Reply holder for an event code request.
 */
package kd.fi.er.business.invoicecloud.request.bean;

/**
 * 获取 event_code 的回复：errcode 不大于 1000 时 event_code 有效。
 */
public class EventCodeRespBean {

    /**
     * A String, so any numeric comparison first needs a parse, which throws NumberFormatException
     * on null or non-numeric text.
     */
    private String errcode;//错误码
    private String description;//说明
    /**
     * Null until set.
     */
    private String event_code;//事件码

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEvent_code() {
        return event_code;
    }

    public void setEvent_code(String event_code) {
        this.event_code = event_code;
    }}
