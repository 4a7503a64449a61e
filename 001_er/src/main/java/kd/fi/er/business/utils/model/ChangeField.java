/*
 * Lists the tax and amount fields that can change, each with a numeric code string and a label,
 * plus an All entry whose code is empty.
 */
package kd.fi.er.business.utils.model;

public enum ChangeField {
    TAX_AMOUNT("taxamount","1","税额"),
    APPROVE_TAX("approvetax","2","核定税额"),
    DEDUCTIBLE_TAX("deductibletax","3","抵扣税额"),
    EXPEAPPROVE_AMOUNT("expeapproveamount","4","核定金额"),
    ORIENTRYAPP_AMOUNT("orientryappamount","5","核定金额"),
    All("all","","所有");

    ChangeField(String field,String value,String desc){
        this.field = field;
        this.value = value;
        this.desc = desc;
    }
    private String field;
    private String value;
    private String desc;

    public String getDesc() {
        return desc;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans the constants in order, comparing field names; an unknown name, or "all", returns All,
     * and a null name throws because equals is called on it.
     */
    public static ChangeField getChangeField(String field){
        for(ChangeField changeField : ChangeField.values()){
            if(field.equals(changeField.field)){
                return changeField;
            }
        }
        return All;
    }
}
