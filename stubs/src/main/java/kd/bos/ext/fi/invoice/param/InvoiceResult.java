// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.invoice.param;

import kd.bos.form.FormShowParameter;

public class InvoiceResult {
    public void setErrorMsg(String msg) {
    }
    public FormShowParameter getFormShowParameter() {
        return null;
    }
    public Object getErrorMsg() {
        return null;
    }
    public Object isSuccess() {
        return null;
    }
    public Object getBillId() {
        return null;
    }
    public Object getEntityId() {
        return null;
    }
    public void setBillId(long id) {
    }
    public void setEntityId(String entityId) {
    }
    public void setFormShowParameter(FormShowParameter parameter) {
    }
    public void setSuccess(boolean flag) {
    }
}
