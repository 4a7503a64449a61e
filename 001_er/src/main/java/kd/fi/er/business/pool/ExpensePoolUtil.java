/*
 * Refreshes a trip reimbursement bill after expense lines are brought in from the expense pool,
 * either pushed from the pool list card or drawn. The refresh recomputes each detail row's
 * exchange rate, local amount, applied amounts and tax split, then sums the rows into the bill
 * amount. It then copies totals into the first trip entry and sets up the account entry and the
 * pay and receive amounts. The order matters because the trip-entry pass reads the "amount" that
 * the detail pass writes. The file also holds standalone helpers that build multi-basedata
 * collections, filter and validate expense items, and copy dates by expense item attribute.
 */
package kd.fi.er.business.pool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static helpers; the two form-id constants are the only fields, and only
 * isExpensePoolPush reads them.
 */
public class ExpensePoolUtil {

    // 差旅报销单卡片的标识
    private static final String TRIP_REIMBURSE_BILL_GRID_MB = "er_tripreim_grid_mb";

    // 费用池列表填单卡片的标识
    private static final String EXPENSE_POOL_SELECT_LIST_MB = "er_expense_list_card_mb";

    /**
     * 推式出单后，对信息重新刷新
     */
    public static void afterPushRefreshBillInfo(IFormView view) {
        // Bills not pushed from the pool card keep their values untouched.
        if (!isExpensePoolPush(view)) {
            return;
        }
        IDataModel model = view.getModel();
        // 重新计算汇率带出当前汇率
        expensePoolPushHandleDetailEntryAmount(view);
        // 刷新总金额
        expensePoolPushHandleTripEntryAmount(model);
        // 初始化对私还款分录
        expensePoolPushInitAccEntry(view);
    }

    /**
     * Same three steps as afterPushRefreshBillInfo but without the origin check, so the caller
     * decides when it applies.
     */
    public static void afterDrawRefreshBillInfo(IFormView view) {
        IDataModel model = view.getModel();
        // 重新计算汇率带出当前汇率
        expensePoolPushHandleDetailEntryAmount(view);
        // 刷新总金额
        expensePoolPushHandleTripEntryAmount(model);
        // 初始化对私还款分录
        expensePoolPushInitAccEntry(view);
    }

    /**
     * 计算带入费用总金额
     */
    private static void expensePoolPushHandleTripEntryAmount(IDataModel model) {
        // Reads the local total just written by expensePoolPushHandleDetailEntryAmount. The
        // defaults of original amount equal to local, bill currency and rate 1 are kept when
        // detail currencies differ.
        Object amount = model.getValue("amount");
        Object oriAmount = amount;
        Object tripCurrency = model.getValue("currency");
        Object tripExchangeRate = BigDecimal.ONE;

        // Only the detail rows of the first trip entry are read, so at least one trip entry must
        // exist.
        DynamicObjectCollection detailEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(0)
            .getDynamicObjectCollection("entryentity");
        Set<Long> entryCurrencySet =
            detailEntry.stream().map(row -> ErCommonUtils.getPk(row.get("entrycurrency"))).collect(Collectors.toSet());
        // 把带入的费用本位币值
        if (entryCurrencySet.size() == 1) {
            tripCurrency = detailEntry.get(0).getDynamicObject("entrycurrency");
            tripExchangeRate = detailEntry.get(0).getBigDecimal("exchangerate");
            oriAmount = detailEntry.stream().map(row -> row.getBigDecimal("orientryamount")).reduce(BigDecimal::add)
                .get();
        }
        // 若费用单据币种不全相同，也算是混合币种
        if (entryCurrencySet.size() > 1 || entryCurrencySet.add(ErCommonUtils.getPk(model.getValue("currency")))) {
            // The flag is only written when it is currently false.
            if (!(Boolean) model.getValue("iscurrency")) {
                model.setValue("iscurrency", true);
            }
        }

        model.setValue("tripcurrency", tripCurrency);
        model.setValue("tripexchangerate", tripExchangeRate);
        // Amounts with index 0 go to the first trip entry row; applied amounts mirror the
        // reimbursed ones.
        model.setValue("triporiamount", oriAmount, 0);
        model.setValue("tripamount", amount, 0);
        model.setValue("tripapporiamount", oriAmount, 0);
        model.setValue("tripappamount", amount, 0);
    }

    /**
     * 推式带出费用后，对明细重新计算汇率和价税合计
     */
    private static void expensePoolPushHandleDetailEntryAmount(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection detailEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(0)
            .getDynamicObjectCollection("entryentity");
        // Sums each row's recomputed local amount, always with parentIndex 0, so only the first
        // trip entry counts.
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < detailEntry.size(); i++) {
            amount = amount.add(afterPushHandleDetailEntryAmountByRow(view, i, 0));
        }
        // Must be written before the trip-entry pass reads "amount".
        model.setValue("amount", amount);
    }

    /**
     * 推式带出的费用明细单据行重新计算汇率、价税合计以及税额；供汇率改变事件捕获调用
     */
    public static BigDecimal afterPushHandleDetailEntryAmountByRow(IFormView view, int rowIndex, int parentIndex) {
        IDataModel model = view.getModel();
        Long currnecy = ErCommonUtils.getPk(model.getValue("currency"));
        Long company = ErCommonUtils.getPk(model.getValue("company"));
        Long costCompany = ErCommonUtils.getPk(model.getValue("costcompany"));
        Long detailCurrency = ErCommonUtils.getPk(model.getValue("entrycurrency", rowIndex, parentIndex));
        Map<String, Object> exchangeRateAndQuoteType =
            CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, detailCurrency, currnecy, model);
        // Quote type and rate are both read later by refreshCurrAmount and getCurPrice.
        model.setValue("detailquotetype", exchangeRateAndQuoteType.get("quoteType"), rowIndex, parentIndex);
        model.setValue("exchangerate", exchangeRateAndQuoteType.get("exchangeRate"), rowIndex, parentIndex);

        AmountUtils.refreshCurrAmount(model, (BigDecimal)model.getValue("orientryamount", rowIndex, parentIndex),
            "entryamount", "exchangerate", "detailquotetype", rowIndex, parentIndex);
        // 同步申请金额
        model.setValue("entryappamount", model.getValue("entryamount", rowIndex, parentIndex), rowIndex, parentIndex);
        model.setValue("orientryappamount", model.getValue("orientryamount", rowIndex, parentIndex), rowIndex,
            parentIndex);
        expensePoolPushRefreshTaxAmount(view, rowIndex, parentIndex, false);
        return (BigDecimal)model.getValue("entryamount", rowIndex, parentIndex);
    }

    /**
     * 推式带出的明细计算税额
     */
    private static void expensePoolPushRefreshTaxAmount(IFormView view, int index, int parentIndex,
        boolean needRecalculate) {
        IDataModel model = view.getModel();
        // 报销原币金额
        BigDecimal expenseAmountOri = (BigDecimal)model.getValue("orientryamount", index, parentIndex);
        BigDecimal taxAmount = (BigDecimal)model.getValue("taxamount", index, parentIndex);
        // Writing zero and then the stored value sets taxamount in two steps, so anything reacting
        // to its change sees a new value instead of an identical one.
        model.setValue("taxamount", BigDecimal.ZERO, index, parentIndex);
        model.setValue("taxamount", taxAmount, index, parentIndex);
        model.setValue("approvetax", taxAmount, index, parentIndex);
        // 不含税金额 = 报销原币金额 - 税额
        BigDecimal noTaxAmount = expenseAmountOri.subtract(taxAmount);
        model.setValue("notaxamount", noTaxAmount, index, parentIndex);

        DynamicObject expenseItem = (DynamicObject)model.getValue("expenseitem", index, parentIndex);
        // Company and cost-company deductibility is computed up front but only gates the
        // invoice-cloud branch.
        boolean deductibleOfTaxPayer =
            InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(model.getValue("company")),
                ErCommonUtils.getPk(model.getValue("costcompany")));
        String itemFrom = (String)model.getValue("itemfrom", index, parentIndex);
        // Rows without an expense item keep their offset and deductible tax as they were.
        if (expenseItem != null) {
            boolean tripItemOffset = expenseItem.getBoolean("isoffset");
            // 判断抵扣费用类型
            if (StringUtils.equals(itemFrom, ItemFrom.Manual.getValue())) {
                // 手工录入
                Boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
                // 系统参数：手工新增费用是否可抵扣
                Boolean offset =
                    SystemParamterUtil.manuallyaddexpenseoffset(ErCommonUtils.getPk(model.getValue("company")));
                // Manual rows are offset only when the org is a deductible taxpayer, the system
                // parameter allows manual offset and the item is offset; only then does deductible
                // tax equal the tax amount.
                model.setValue("offset", isOrgOffset & offset ? tripItemOffset : false, index, parentIndex);
                model.setValue("deductibletax", isOrgOffset & offset & tripItemOffset ? taxAmount : BigDecimal.ZERO, index,
                    parentIndex);
                // 更新外部抵扣金额，可能有
                AmountChangeUtil.updateInOutAmount(model, index, parentIndex, ChangeField.All);
            } else if (StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue()) && deductibleOfTaxPayer) {
                // 集成发票
                Long rowID = (Long)model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(parentIndex)
                    .getDynamicObjectCollection("entryentity").get(index).getPkValue();
                boolean invoiceOffset =
                    InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(model.getDataEntity(), rowID, view);
                boolean isOffset = tripItemOffset && invoiceOffset;
                model.setValue("offset", isOffset, index, parentIndex);
                // Since isOffset already includes tripItemOffset, the condition equals isOffset
                // alone.
                model.setValue("deductibletax", tripItemOffset & isOffset ? taxAmount : BigDecimal.ZERO, index,
                    parentIndex);
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, index, parentIndex);
            }
        }

        // 核定金额公式为1时取价税合计-可抵扣税额，否则取不含税金额
        BigDecimal price = StringUtils.equals(ErStdConfig.getApproveTaxFormulaType(), "1")
            ? expenseAmountOri.subtract((BigDecimal)model.getValue("deductibletax", index, parentIndex)) : noTaxAmount;
        // Both prices are written in init mode, and updateView then refreshes the two controls
        // explicitly. Example: with formula "1", 106 minus a deductible 0 gives 106; otherwise it
        // is the no-tax 100.
        model.beginInit();
        // 核定金额、核定金额（单据币种）
        model.setValue("price", price, index, parentIndex);
        // curprice is derived from the price written just above and the row's rate.
        model.setValue("curprice", getCurPrice(model, index, parentIndex), index, parentIndex);
        model.endInit();
        view.updateView("price", index, parentIndex);
        view.updateView("curprice", index, parentIndex);
    }

    /**
     * 初始化收款分录，并刷新付款金额和收款金额
     */
    public static void expensePoolPushInitAccEntry(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection accEntry =
            model.getDataEntity(true).getDynamicObjectCollection("accountentry");
        if (accEntry.size() < 2) {
            if (accEntry.isEmpty()) {
                // 还款分录
                CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
            }
            Long companyId = ErCommonUtils.getPk(model.getValue("company"));
            String loanType = (String) ErCommonUtils.getLoanCheckType(companyId);
            model.setValue("loanchecktype", loanType);
            AmountChangeUtil.refreshPayAmount(view, model, loanType);
            AmountChangeUtil.refreshReceiveAmount(view, model, (BigDecimal)model.getValue("encashamount"), loanType);
        }
    }

    /**
     * 是否是从费用池推式下单的
     *
     * @return true：是，false：不是
     */
    private static boolean isExpensePoolPush(IFormView view) {
        String formId = view.getFormShowParameter().getFormId();
        String sourceFormId = getParentViewFormId(view);
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        // 当单据状态为推式单据并且是费用池推式下单的单据标识，就属于从费用池推式下单
        return dataEntity.getDataEntityState().isPushChanged() && StringUtils.equals(TRIP_REIMBURSE_BILL_GRID_MB, formId)
            && StringUtils.equals(EXPENSE_POOL_SELECT_LIST_MB, sourceFormId);
    }

    /**
     * 获取上层界面的标识
     *
     * @return 上层界面的formId
     */
    public static String getParentViewFormId(IFormView view) {
        String sourceFormId = "";
        FormShowParameter formShowParameter;
        if (view.getParentView() != null && (formShowParameter = view.getParentView().getFormShowParameter()) != null) {

            if (formShowParameter instanceof ListShowParameter) {
                sourceFormId = ((ListShowParameter)formShowParameter).getBillFormId();
            } else {
                sourceFormId = formShowParameter.getFormId();
            }
            return sourceFormId;
        }
        return sourceFormId;
    }

    /**
     * 根据输入的主键值集合生成多选基础资料字段所需要的dynamicObjectCollection对象
     *
     * @param entity 分录行数据
     * @param subEntity 子分录行数据，非子分录时值为null
     * @param propName 属性名称
     * @param pkValueList 主键值集合
     * @return dynamicObjectCollection
     */
    public static DynamicObjectCollection generateMultiPropValues(final DynamicObject entity,
        final DynamicObject subEntity, final String propName, final List<Long> pkValueList) {
        // The first id builds the collection with the field's item type, and the remaining ids are
        // appended as new items of that type, e.g. [5, 8, 9] gives three items. Duplicates are
        // kept, and an empty list makes get(0) throw.
        DynamicObjectCollection generateCollection = generateMultiPropValue(entity, subEntity, propName, pkValueList.get(0));
        DynamicObjectType dynamicType = generateCollection.getDynamicObjectType();
        IntStream.range(1, pkValueList.size()).forEach(idx -> {
            DynamicObject newObj = new DynamicObject(dynamicType);
            // Each item carries the id in both fbasedataid and fbasedataid_id.
            newObj.set("fbasedataid", pkValueList.get(idx));
            newObj.set("fbasedataid_id", pkValueList.get(idx));
            generateCollection.add(newObj);
        });
        return generateCollection;
    }

    /**
     * Finds the field's metadata from the form named by the entity type's parent and the entry
     * named by the entity. When subEntity is given, it looks inside the sub-entry keyed
     * "entryentity". The field must be a MulBasedataProp, and the result is a one-item collection
     * whose parent is entity.
     */
    private static DynamicObjectCollection generateMultiPropValue(final DynamicObject entity,
        final DynamicObject subEntity, final String propName, final long pkValue) {
        String formID = entity.getDataEntityType().getParent().getName();
        String entityName = entity.getDataEntityType().getName();
        IDataEntityProperty currentProperty;
        if (null != subEntity) {
            IDataEntityProperty subEntry =
                ((EntryProp)EntityMetadataCache.getDataEntityType(formID).getProperties().get(entityName))
                    .getDynamicCollectionItemPropertyType().getProperties().get("entryentity");
            currentProperty = ((SubEntryProp)subEntry).getDynamicCollectionItemPropertyType().getProperties()
                .get(propName);
        } else {
            currentProperty = ((EntryProp)EntityMetadataCache.getDataEntityType(formID).getProperties().get(entityName))
                .getDynamicCollectionItemPropertyType().getProperties().get(propName);
        }
        DynamicObjectType currentProType =
            ((MulBasedataProp)currentProperty).getDynamicCollectionItemPropertyType();
        Map<Object, DynamicObject> finalUserIDSet = new HashMap<>();
        DynamicObject newObj = new DynamicObject(currentProType);
        newObj.set("fbasedataid", pkValue);
        newObj.set("fbasedataid_id", pkValue);
        finalUserIDSet.put(pkValue, newObj);
        // 构造对象集合
        DynamicObjectCollection collection = new DynamicObjectCollection(currentProType, entity);
        // The map holds exactly one entry, so the collection gets one item.
        for (Map.Entry<Object, DynamicObject> entry : finalUserIDSet.entrySet()) {
            collection.add(entry.getValue());
        }
        return collection;
    }

    /**
     * Returns the given ids that exist in er_tripexpenseitem, are enabled and fall within the
     * company's base-data scope. For example, {1, 2, 3} with 2 disabled gives {1, 3}.
     */
    public static Set<Long> validateTripExpenseitem(Long companyId, Set<Long> tripExpenseItem) {
        QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
        QFilter qFilter = new QFilter("id", "in", tripExpenseItem);
        qFilter.and(new QFilter("enable", "=", true));
        DynamicObject[] expenseItems =
            QueryServiceHelper.query("er_tripexpenseitem", "id", new QFilter[] {qFilter, bdFilter})
                .toArray(new DynamicObject[0]);
        return Arrays.stream(expenseItems).map(item -> item.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 根据差旅费用项目的属性，将“开始时间”或“发生日期”赋值给“入住时间”和“出发时间”
     */
    public static void convertPreHandleDate(List<DynamicObject> srcBills, Map<String, DynamicProperty> fldProperties) {

        // Rows without an expense item are skipped. Attributes 2, 3, 4 and 7 copy startdate into
        // check-in and departure, while 0, 1, 6 or an item not found copy happendate. Any other
        // attribute leaves both dates as they are.
        srcBills.stream().filter(record -> fldProperties.get("expenseitem").getValue(record) != null)
            .forEach(record -> {
                DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache("er_tripexpenseitem",
                    "id,attribute", new QFilter[]{new QFilter("id", "=", (Long)fldProperties.get("expenseitem").getValue(record))});
                if (item != null && StringUtils.equalsAny(item.getString("attribute"), "2", "3", "4", "7")) {
                    // 酒店住宿 租赁 退房 打车
                    fldProperties.get("tripcheckindate").setValue(record, fldProperties.get("startdate").getValue(record));
                    fldProperties.get("tripdeparturedate").setValue(record, fldProperties.get("startdate").getValue(record));
                } else if (item == null
                    || StringUtils.equalsAny(item.getString("attribute"), "0", "1", "6")) {
                    // 0交通或1公共交通或6自驾交通
                    fldProperties.get("tripcheckindate").setValue(record, fldProperties.get("happendate").getValue(record));
                    fldProperties.get("tripdeparturedate").setValue(record, fldProperties.get("happendate").getValue(record));
                }
            });
    }

    /**
     * 校验费用类型：是否明细、是否启用、是否属于该单据类型，以及承担部门是否在该费用类型的可选范围内
     */
    public static boolean validExpenseItem(Object expenseItem, Long companyId, Long costDept, String billType) {
        // 先校验费用类型是否可用
        Long itemId = ErCommonUtils.getPk(expenseItem);
        // Missing item, company or department fails before any query runs.
        if (itemId == null || companyId == null || costDept == null) {
            return false;
        }
        // The item must exist, be a leaf, be enabled and lie in the company's base-data scope.
        QFilter qFilter = new QFilter("id", "=", itemId);
        qFilter.and("isleaf", "=", true);
        qFilter.and("enable", "=", true);
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", companyId));
        // 取得申请金额控制类型配置，起草人所在部门、申请人所在部门
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);
        // 若单据不存在员工或部门预算控制则过滤出不启用申请金额控制的费用类型
        String amountCtlBill = StringUtils.equals(billType, "er_tripreimbursebill") ? "2" : "1";
        if (!empCltList.contains(amountCtlBill)) {
            qFilter.and("isreimburseamountctl", "!=", "1");
        }
        if (!deptCltList.contains(amountCtlBill)) {
            qFilter.and("isreimburseamountctl", "!=", "2");
        }
        DynamicObject item = BusinessDataServiceHelper.loadSingle("er_expenseitemedit", "id", new QFilter[]{qFilter});
        // 取单据类型关联的费用类型
        Set<Long> relExpenseItems =
            CommonServiceHelper.getRelatedExpenseItemByBillType(billType).stream().collect(Collectors.toSet());
        // 费用类型校验没通过
        if (item == null || !relExpenseItems.contains(itemId)) {
            return false;
        }
        // 校验当前承担部门是否在该费用类型的可选列表中
        String sql =
            String.format("select exists (select fid from t_bd_expitemreldept where  fexpitemid = %s and  frelorgid = %s) "
                    + " or not exists (select fid from t_bd_expitemreldept where fexpitemid = %s ) "
                    + " isvalid", itemId.toString(), costDept.toString(), itemId.toString());
        // The query is true when the department is listed for the item or the item has no
        // department list at all. The handler reads the first row's isvalid and yields false if no
        // row comes back.
        ResultSetHandler<Boolean> resultSetHandle = resultSet -> {
            boolean isValida = resultSet.next() ? resultSet.getBoolean("isvalid") : false;
            resultSet.close();
            return isValida;
        };
        // Runs on the "sys" route.
        return DB.query(DBRoute.of("sys"), sql, resultSetHandle);
    }

    /**
     * Converts the row price to bill currency. Quote type "1" divides by the rate, while any other
     * type, with null treated as "0", multiplies; the result is rounded HALF_UP to the bill
     * currency precision. Example: 100 at rate 7.1 gives 710.00, and 100 at rate 0.14 with type
     * "1" gives 714.29.
     */
    private static BigDecimal getCurPrice(IDataModel model, int rowIndex, int parentIndex) {
        BigDecimal price = (BigDecimal)model.getValue("price", rowIndex, parentIndex);
        BigDecimal exchangeRate = (BigDecimal)model.getValue("exchangerate", rowIndex, parentIndex);
        String quoteType = ObjectUtils.defaultIfNull((String)model.getValue("detailquotetype", rowIndex, parentIndex), "0");
        return StringUtils.equals("1", quoteType)
                ? price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, "currency"), RoundingMode.HALF_UP)
                : price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, "currency"),
                RoundingMode.HALF_UP);
    }

}
