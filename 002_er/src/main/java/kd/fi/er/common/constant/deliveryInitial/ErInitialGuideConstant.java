/*
 * Holds the form id and field keys of the initialisation guide form, which has a group entry and a
 * configuration entry.
 */
package kd.fi.er.common.constant.deliveryInitial;

/**
 * Some strings match other classes here: baseaccorg matches the progress and scheme constants, and
 * entitymeta matches ErInitialConfigConstant.ENTITY_META, though each is declared separately.
 */
public class ErInitialGuideConstant {

    /**
     * 费用初始化向导
     */
    public static final String formId =  "er_initialguide";

    /**
     * 基础组织
     */
    public static final String ACCORG = "baseaccorg";
    /**
     * 初始化方案
     */
    public static final String SCHEME = "initscheme";
    /**
     * 分组分录
     */
    public static final String GROUPENTRY = "entryentity";
    /**
     * 初始化分组
     */
    public static final String GROUPENTRY_INITGROUP = "initgroup";
    /**
     * 配置分录
     */
    public static final String CONFIGENTRY = "subentryentity";
    /**
     * 配置项
     */
    public static final String CONFIGENTRY_CONFIG = "config";
    /**
     * 配置项路径
     */
    public static final String CONFIGENTRY_CONFIGURL = "configurl";
    /**
     * 配置项资源标识
     */
    public static final String CONFIGENTRY_ENTITYMETA = "entitymeta";
    /**
     * 配置项完整度
     */
    public static final String CONFIGENTRY_COMPLETED = "markcomplete";
}
