// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** An operation of a form: its key, the entity it acts on and its options. */
public abstract class AbstractOperate {
    private String operateKey;
    private String operateName;
    private String entityId;
    private String type;
    private OperateOption option = OperateOption.create();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        return new kd.bos.dataentity.entity.LocaleString(operateName == null ? operateKey : operateName);
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The kind of operation (save, submit, audit...): the operation key unless set. */
    public String getType() {
        return type == null ? operateKey : type;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
