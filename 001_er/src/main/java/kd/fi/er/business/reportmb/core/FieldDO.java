package kd.fi.er.business.reportmb.core;

/**
 * 报表字段: the path a field is selected by, the alias it is read back under and the path that
 * filters on it. Fields that stand for the same thing on different bill types (the expense row's
 * cost department, expense item, amount...) share one alias, so the data handlers read every bill
 * type the same way. Base data fields are selected as their id.
 */
public class FieldDO {

    /** 单据编号 */
    public static final FieldDO billnoField = new FieldDO("billno", "billno", "billno");
    /** 单据状态 */
    public static final FieldDO billStatusField = new FieldDO("billstatus", "billstatus", "billstatus");
    /** 申请人 */
    public static final FieldDO applierField = new FieldDO("applier.id", "applier", "applier");
    /** 申请日期 */
    public static final FieldDO dateField = new FieldDO("bizdate", "bizdate", "bizdate");
    /** 币别 */
    public static final FieldDO currencyField = new FieldDO("currency.id", "currency", "currency");
    /** 事由 */
    public static final FieldDO descriptionField = new FieldDO("description", "description", "description");

    /** 费用承担部门: 费用明细 */
    public static final FieldDO orgField = new FieldDO("expenseentryentity.entrycostdept.id", "costdept",
            "expenseentryentity.entrycostdept");
    /** 费用承担部门: 差旅行程 */
    public static final FieldDO trip_orgField = new FieldDO("tripentry.entrycostdept.id", "costdept",
            "tripentry.entrycostdept");
    /** 费用承担部门: 差旅费用明细(表格样式) */
    public static final FieldDO trip_orgField_grid = new FieldDO("tripentry.entryentity.travelcostdept.id", "costdept",
            "tripentry.entryentity.travelcostdept");

    /** 费用项目: 费用明细 */
    public static final FieldDO expenseitemField = new FieldDO("expenseentryentity.expenseitem.id", "expenseitem",
            "expenseentryentity.expenseitem");
    /** 费用项目: 差旅行程 */
    public static final FieldDO trip_expenseitemField = new FieldDO("tripentry.tripexpenseitem.id", "expenseitem",
            "tripentry.tripexpenseitem");
    /** 费用项目: 差旅费用明细(表格样式) */
    public static final FieldDO trip_expenseitemField_grid = new FieldDO("tripentry.entryentity.travelexpenseitem.id",
            "expenseitem", "tripentry.entryentity.travelexpenseitem");
    /** 差旅费用项目 */
    public static final FieldDO trip_tripexpenseitemField = new FieldDO("tripentry.entryentity.expenseitem.id",
            "tripexpenseitem", "tripentry.entryentity.expenseitem");

    /** 报销金额(本位币): 费用明细 */
    public static final FieldDO amountField = new FieldDO("expenseentryentity.currexpenseamount", "amount",
            "expenseentryentity.currexpenseamount");
    /** 报销金额(本位币): 差旅费用明细 */
    public static final FieldDO trip_amountField = new FieldDO("tripentry.entryentity.entryamount", "amount",
            "tripentry.entryentity.entryamount");
    /** 报销金额(本位币): 差旅费用明细(表格样式) */
    public static final FieldDO trip_amountField_grid = new FieldDO("tripentry.entryentity.entryamount", "amount",
            "tripentry.entryentity.entryamount");

    /** 付现金额 */
    public static final FieldDO encashedAmtField = new FieldDO("payamount", "encashamount", "payamount");
    /** 付现金额: 差旅报销 */
    public static final FieldDO trip_encashedAmtField = new FieldDO("encashamount", "encashamount", "encashamount");

    /** 还款日期 */
    public static final FieldDO repayDateField = new FieldDO("repaymentdate", "repaydate", "repaymentdate");
    /** 未还金额(表头) */
    public static final FieldDO balanceAmtField = new FieldDO("balanceamount", "balanceamount", "balanceamount");
    /** 未还金额: 借款明细 */
    public static final FieldDO entry_balanceAmtField = new FieldDO("expenseentryentity.expebalanceamount",
            "entrybalanceamount", "expenseentryentity.expebalanceamount");
    /** 未还金额: 差旅行程 */
    public static final FieldDO trip_entry_balanceAmtField = new FieldDO("tripentry.accbalanceamount",
            "entrybalanceamount", "tripentry.accbalanceamount");

    /**
     * Base data is selected through ".id" but filtered on the plain path. For example,
     * "applier.id" is read back as "applier" and filtered by "applier".
     */
    private final String name;

    /**
     * TableDO.getFieldIndex returns the first field with a matching alias. A table must therefore
     * not hold two fields with the same alias, such as orgField and trip_orgField (both
     * "costdept"), or only the first is read. trip_amountField and trip_amountField_grid are
     * identical in all three strings.
     */
    private final String alias;

    private final String filterKey;

    /**
     * The alias must not be null, because getFieldIndex calls equals on it.
     */
    public FieldDO(String name, String alias, String filterKey) {
        this.name = name;
        this.alias = alias;
        this.filterKey = filterKey;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getFilterKey() {
        return filterKey;
    }
}
