/*
 * Holds the form id and property keys of one initialisation progress unit.
 */
package kd.fi.er.common.constant.deliveryInitial;

/**
 * AllProperties joins the four keys in declaration order, giving
 * "baseaccorg,initialgroup,initialconfig,completed"; a new key appears in the list only once it is
 * added to the join.
 */
public class ErInitialProgressUnitConstant {

    /**
     * 费用初始化进度单元
     */
    public static final String FORMID =  "er_progressunit";

    /**
     * 基础组织
     */
    public static final String ACCORG = "baseaccorg";

    /**
     * 初始化分组
     */
    public static final String INITIALGROUP = "initialgroup";
    /**
     * 初始化配置项
     */
    public static final String INITIALCONFIG = "initialconfig";
    /**
     * 是否完成
     */
    public static final String COMPLETED = "completed";

    /**
     * 所有属性，逗号分隔
     */
    public static final String AllProperties = String.join(",",ACCORG,INITIALGROUP,INITIALCONFIG,COMPLETED);
}
