// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.invoice.param;

import kd.bos.form.FormShowParameter;

public class InvoiceResult {
    private FormShowParameter formShowParameter;
    private Object errorMsg;
    private Object success;
    private Object billId;
    private Object entityId;
    public void setErrorMsg(String msg) {
        this.errorMsg = msg;
    }
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
    public Object getErrorMsg() {
        return errorMsg;
    }
    public Object isSuccess() {
        return success;
    }
    public Object getBillId() {
        return billId;
    }
    public Object getEntityId() {
        return entityId;
    }
    public void setBillId(long id) {
        this.billId = id;
    }
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
    public void setFormShowParameter(FormShowParameter parameter) {
        this.formShowParameter = parameter;
    }
    public void setSuccess(boolean flag) {
        this.success = flag;
    }
}
