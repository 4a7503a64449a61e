/*
 * Declares string keys for trip reimbursement bill fields, mostly header fields used for operation
 * write-back and fields of the trip expense entry. It also defines an enum mapping the two
 * settlement types to the codes "1" and "2". TRIPORIAPPROVEAMOUNT's value is "tripapporiamount",
 * with its words in a different order from the name.
 */
package kd.fi.er.common.constant;

/**
 * ErTripReimburseBillConstant
 */
public class ErTripReimburseBillConstant {
    //行程报销单--表头--原币申请金额（用于操作回写）
    public static final String TRIPORIAPPROVEAMOUNT = "tripapporiamount";
    //行程报销单--表头--单据类型 1-行程费用单；2-出差类的费用单
    public static final String BILLKIND = "billkind";
    //行程报销单--表头--费用项目字段（用于操作回写）
    public static final String HEADEXPENSEITEM = "headexpenseitem";
    //行程报销单--表头--项目字段（用于操作回写）
    public static final String HEADPROJECT = "headproject";
    //行程报销单--表头--是否多职能节点：(用于操作回写)
    public static final String ISMULTIEXPITEM = "ismultiexpitem";
    //行程报销单--表头--费用日期：(用于操作回写)
     public static final String HEADHAPPENDATE = "headhappendate";
    //行程报销单--表头--北京出差开始日期：(用于操作回写)
    public static final String TRIPHAPPENDATE = "triphappendate";
    //行程报销单--行程费用录入--费用项目
    public static final String TRAVELEXPENSEITEM = "travelexpenseitem";
    //行程报销单--行程费用录入--成本公司
    public static final String TRAVELCOSTCOMPANY = "travelcostcompany";
    //行程报销单--行程费用录入--成本部门
    public static final String TRAVELCOSTDEPT = "travelcostdept";
    //行程报销单--行程费用录入--费用日期
    public static final String TRAVELHAPPENDATE = "travelhappendate";
    //行程报销单--行程费用录入--报销部门（委托人申请）
    public static final String TRAVELQUOTACTLDEPT = "travelquotactldept";
    //行程报销单--行程费用录入--成本中心（委托人申请）
    public static final String TRAVELCOSTCENTER = "travelcostcenter";
    //行程报销单--费用录入--差旅结算方式
    public static enum SettlementType{
        /** 现金结报*/
        CashSettlement("1"),
        /** 月结挂账(冲招行)*/
        MonthlySettlement("2");
        /**
         * This stores the code of each settlement type: "1" for cash settlement and "2" for
         * monthly settlement. No lookup runs from a code back to its constant, so callers compare
         * getValue() results.
         */
        private String value;
        //构造函数，枚举类型只能为私有
        SettlementType(String value){
            this.value = value;
        }
        public String getValue(){
            return value;
        }


    }

}
