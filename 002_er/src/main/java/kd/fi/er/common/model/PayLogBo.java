/*
 * Carries one payment log record: user, trace id, time, source and target ids, operation, target
 * bill type, step and message. build creates a record and stamps the current time. Chained methods
 * each set one field and return the same object. The setters are private, so outside the class
 * these chained calls are the only way to set a field. Nothing is validated, and any field that is
 * never chained stays null.
 */
package kd.fi.er.common.model;

import java.util.Date;

import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;

/**
 * 付款日志对象
 *
 */
public class PayLogBo {
    private String username;
    private String traceId;
    private Date time;
    private Object sourceId;
    private Object targetId;
    private String op;
    private PayTargeBillType payTargeBillType;
    private PayLogEnum setp;
    private String msg;

    /**
     * The time is taken here at creation, so a record built early keeps that moment unless time()
     * later replaces it.
     */
    public static PayLogBo build(){
        PayLogBo logBo = new PayLogBo();
        logBo.setTime(new Date());
        return logBo;
    }

    /**
     * Each chained method below overwrites its field, so calling one twice keeps only the last
     * value.
     */
    public PayLogBo traceId(String traceId){
        this.setTraceId(traceId);
        return this;
    }

    public PayLogBo time(Date time){
        this.setTime(time);
        return this;
    }

    public PayLogBo sourceId(Object sourceId){
        this.setSourceId(sourceId);
        return this;
    }

    public PayLogBo targetId(Object targetId){
        this.setTargetId(targetId);
        return this;
    }

    public PayLogBo op(String op){
        this.setOp(op);
        return this;
    }

    public PayLogBo payTargeBillType(PayTargeBillType payTargeBillType){
        this.setPayTargeBillType(payTargeBillType);
        return this;
    }

    public PayLogBo setp(PayLogEnum setp){
        this.setSetp(setp);
        return this;
    }

    public PayLogBo msg(String msg){
        this.setMsg(msg);
        return this;
    }

    public PayLogBo username(String username){
        this.setUsername(username);
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    private void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Date getTime() {
        return time;
    }

    private void setTime(Date time) {
        this.time = time;
    }

    public Object getSourceId() {
        return sourceId;
    }

    private void setSourceId(Object sourceId) {
        this.sourceId = sourceId;
    }

    public Object getTargetId() {
        return targetId;
    }

    private void setTargetId(Object targetId) {
        this.targetId = targetId;
    }

    public String getOp() {
        return op;
    }

    private void setOp(String op) {
        this.op = op;
    }

    public PayTargeBillType getPayTargeBillType() {
        return payTargeBillType;
    }

    private void setPayTargeBillType(PayTargeBillType payTargeBillType) {
        this.payTargeBillType = payTargeBillType;
    }

    public PayLogEnum getSetp() {
        return setp;
    }

    private void setSetp(PayLogEnum setp) {
        this.setp = setp;
    }

    public String getUsername() {
        return username;
    }

    private void setUsername(String username) {
        this.username = username;
    }

    public String getMsg() {
        return msg;
    }

    private void setMsg(String msg) {
        this.msg = msg;
    }
}
