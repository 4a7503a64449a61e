/*
 * Lists the expense bill types and ties each one to the array of entity ids passed to its
 * constructor, which callers read through getEntityIds. Most constants carry one id, but
 * TRIPREIMBURSEBILL carries two, so matching an id against a type needs a search of the whole
 * array rather than a check of index 0.
 */
package kd.fi.er.common;

public enum EntityTypeEnum {
    /**
     * 差旅申请单
     */
    TRIPREQBILL(new String[]{"er_tripreqbill"}),
    /**
     * 差旅报销单
     */
    TRIPREIMBURSEBILL(new String[]{"er_tripreimbursebill", "er_tripreimbill_grid"}),
    /**
     * 日常费用申请单
     */
    DAILYAPPLYBILL(new String[]{"er_dailyapplybill"}),
    /**
     * 日常费用借款单
     */
    DAILYLOANBILL(new String[]{"er_dailyloanbill"}),
    /**
     * 日常费用报销单
     */
    DAILYREIMBURSEBILL(new String[]{"er_dailyreimbursebill"}),
    /**
     * 对公报销单
     */
    PUBLICREIMBURSEBILL(new String[]{"er_publicreimbursebill"}),
    /**
     * 还款单
     */
    REPAYMENTBILL(new String[]{"er_repaymentbill"}),
    /**
     * 预付单
     */
    PREPAYBILL(new String[]{"er_prepaybill"}),
    /**
     * 立项申请单
     */
    APPLYPROJECTBILL(new String[]{"er_applyprojectbill"}),
    /**
     * 预提单
     */
    WITHHOLDINGBILL(new String[]{"er_withholdingbill"}),
    /**
     * 费用记录单
     */
    EXPENSERECORDBILL(new String[]{"er_expense_recordbill"}),
    /**
     * 差旅记录信息
     */
    TRIPRECORDBILL(new String[]{"er_trip_recordbill"}),
    /**
     * 费用支付单
     */
    ER_APPLYPAYBILL(new String[]{"er_applypaybill"}),
    /**
     * 报销控制关联单
     */
    REIMCTLAPPLYBILL(new String[]{"er_reimctlapplybill"}),
    /**
     * 报销分摊单
     */
    EXPENSESHAREBILL(new String[]{"er_expensesharebill"}),
    /**
     * 项目支出预算申请单
     */
    COSTESTIMATEBILL(new String[]{"er_costestimatebill"}),
    /**
     * 车辆预申请单
     */
    DAILYVEHICLEBILL(new String[]{"er_dailyvehiclebill"}),
    /**
     * 差旅应付单
     */
    CHECKINGPAYBILL(new String[]{"er_checkingpaybill"}),
    /**
     * 合同申请单
     */
    CONTRACTBILL(new String[]{"er_contractbill"}),
    /**
     * 用餐申请单（非单据体后续单据中的用餐信息&用餐申请流程）
     */
    MEAL_APPLICATION_BILL(new String[]{"er_mealapplication_bill"}),
    /**
     * 账户变更单
     */
    ACCOUNTCHANGEBILL(new String[]{"er_accountchangebill"}),
    /**
     * 供应商变更单
     */
    STAKEHOLDERCHANGEBILL(new String[]{"er_stakeholderchangebill"});

    /**
     * Set only by the constructor and never reassigned here. Its length is 1 for every constant
     * except TRIPREIMBURSEBILL, where it is 2.
     */
    private String[] entityIds;

    private EntityTypeEnum(String[] entityIds) {
        this.entityIds = entityIds;
    }

    /**
     * Returns the array the constant was built with; for example
     * TRIPREIMBURSEBILL.getEntityIds()[1] is "er_tripreimbill_grid". Several of these ids, such as
     * "er_tripreimbursebill", are also held as String constants in FormConstants.
     */
    public String[] getEntityIds() {
        return entityIds;
    }

}
