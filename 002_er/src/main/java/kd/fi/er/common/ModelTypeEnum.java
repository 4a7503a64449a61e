package kd.fi.er.common;

/**
 * Model types of a form's configuration.
 */
public enum ModelTypeEnum {
    /** 单据 */
    PC_BIll("BillFormModel");

    /**
     * The model type text as the form configuration holds it.
     */
    private String type;

    ModelTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
