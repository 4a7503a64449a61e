/*
 * Holds the form id and property keys of the initialisation progress record.
 */
package kd.fi.er.common.constant.deliveryInitial;

/**
 * AllProperties joins the four keys at class initialisation into
 * "baseaccorg,initialscheme,totalprogress,completedtime", so editing a key updates the list too.
 */
public class ErInitialProgressConstant {

    /**
     * 费用初始化进度
     */
    public static final String FORMID =  "er_initialprogress";

    /**
     * 基础组织
     */
    public static final String ACCTORG = "baseaccorg";

    /**
     * 初始方案
     */
    public static final String INITIALSCHEME = "initialscheme";
    /**
     * 完成初始化总进度
     */
    public static final String TOTALPROGRESS = "totalprogress";
    /**
     * 完成时间
     */
    public static final String COMPLETEDTIME = "completedtime";


    /**
     * 所有属性，逗号分隔
     */
    public static final String AllProperties = String.join(",",ACCTORG,INITIALSCHEME,TOTALPROGRESS,COMPLETEDTIME);
}
