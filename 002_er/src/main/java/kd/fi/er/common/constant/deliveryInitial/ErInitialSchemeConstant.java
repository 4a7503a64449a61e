package kd.fi.er.common.constant.deliveryInitial;

/**
 * 初始化方案常量
 */
public class ErInitialSchemeConstant {

    /**
     * 初始化方案
     */
    public static final String FORMID =  "er_initialscheme";
    /**
     * 基础核算组织
     */
    public static final String BASE_ACC_ORG = "baseaccorg";
    /**
     * 初始化方案编号
     */
    public static final String NUMBER = "number";
    /**
     * 初始化方案名称
     */
    public static final String NAME = "name";
    /**
     * 管控策略
     */
    public static final String CTRL_STRATEGY = "ctrlstrategy";
    /**
     * 启用：是否启用此方案
     */
    public static final String ENABLE = "enable";
    /**
     * 分组分录
     */
    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * 配置分录
     */
    public static final String SUB_ENTRY_ENTITY = "subentryentity";

    /**
     * 初始化分组
     */
    public static final String INIT_GROUP = "initgroup";
    /**
     * 初始化配置
     */
    public static final String INIT_CONFIG = "initconfig";
    /**
     * 可使用组织
     */
    public static final String USE_ORG = "useorg";

}
