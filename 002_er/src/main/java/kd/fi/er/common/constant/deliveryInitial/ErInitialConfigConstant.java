/*
 * Holds the property keys of an initial configuration record, plus two model type strings kept
 * next to the MODEL_TYPE key.
 */
package kd.fi.er.common.constant.deliveryInitial;

public class ErInitialConfigConstant {

    /**
     * entitymeta
     */
    public static final String ENTITY_META = "entitymeta";

    /**
     * 编号
     */
    public static final String NUMBER = "number";

    /**
     * 分组
     */
    public static final String GROUP = "group";

    /**
     * 路径
     */
    public static final String URL = "url";

    /**
     * 描述
     */
    public static final String DESCRIPTION = "description";

    /**
     * 实体类型
     */
    public static final String MODEL_TYPE = "modeltype";

    /**
     * Model type names are written in camel case, unlike the lower-case property keys above.
     */
    public static final String BASE_FORM_MODEL = "BaseFormModel";

    public static final String BILL_FORM_MODEL = "BillFormModel";
}
