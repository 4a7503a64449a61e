/*
 * Fills the detail rows under one trip row of a travel reimbursement bill from the invoices held
 * in an InvoiceContext. process() works on the data model's current trip row and can drop
 * zero-amount invoices. It flags a header currency difference, then sends each invoice either to
 * an existing detail row whose id matches the invoice's entry id or to a newly created row.
 * createExpenseItemEntry writes currency, amounts, tax, invoice numbers and seat grades into that
 * row, and for bill kind "1" also trip dates, cities and travelers. It then fills cost fields from
 * the parent trip row and finally overlays values from the selected detail item, whose id the
 * first invoice is given.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.AdminDivisionServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.UserServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 差旅报销单-导入发票-行程分录服务
 */
public class CreateTripItemEntryServiceImpl extends CreateEntryService {

    /**
     * Key of the detail-row collection nested inside each trip row; process also passes it to
     * createNewEntryRow.
     */
    private final String TRIP_ITEM_ENTRY = "entryentity";

    /**
     * Key of the trip-row entry on the bill; process only ever works on the model's current row of
     * it.
     */
    private final String TRIP_ENTRY = "tripentry";

    private final static Log log = LogFactory.getLog(CreateTripItemEntryServiceImpl.class);

    /**
     * Reads the offset switch from the context's invoice config; createExpenseItemEntry uses it to
     * decide whether tax fields come from the invoice or are zeroed.
     */
    public CreateTripItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }

    /**
     * Runs the other constructor first, so the config value is read and then replaced by the
     * passed flag.
     */
    public CreateTripItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOrgOffset) {
        this(invoiceContext, dataModel);
        this.isOrgOffset = isOrgOffset;
    }

    /**
     * 处理入口
     */
    @Override
    public void process() {
        // 行程分录数量
        int tripEntryCount = dataModel.getEntryRowCount(TRIP_ENTRY);
        // With no trip rows there is no parent for detail rows, so the import stops before
        // touching the model.
        if (tripEntryCount < 1) {
            log.info("差旅报销单的行程分录数量为0, 不能导发票");
            return;
        }
        // Invoices always go under the trip row currently selected; other trip rows are not
        // touched.
        int tripRowIndex = dataModel.getEntryCurrentRowIndex(TRIP_ENTRY);
        log.info("导入发票CreateTripItemEntryServiceImpl 当前行程行：" + tripRowIndex);
        DynamicObject tripEntryDO = dataModel.getEntryEntity(TRIP_ENTRY).get(tripRowIndex);
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // 零金额发票不生成明细时, 过滤掉金额为0的发票
        String zeroCreate = ErStdConfig.getInvoiceZeroAmountCreateItem();
        // Only config value "0" triggers filtering; any other value, null included, keeps every
        // invoice. An invoice passes when its absolute total exceeds 0.000001, so a total of -5 is
        // kept and 0.0000005 is dropped. The stream builds a new list, leaving the context's list
        // as it was.
        if (StringUtils.equals(zeroCreate, "0")){
            expenseEntryBOs = expenseEntryBOs.stream().filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0).collect(Collectors.toList());
        }
        // An empty list here means the context had no invoices or all of them were filtered out.
        if (expenseEntryBOs.size() <= 0) {
            log.info("未导入任何有效发票");
            return;
        }
        //设置iscurrency字段
        setHeadIsCurrency();
        //设置第一条明细的id
        setEntryIdInFirst(expenseEntryBOs);
        // 行程明细分录
        DynamicObjectCollection tripItemEntrys = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
        // Maps each existing detail row's id to its position, so an invoice whose entry id matches
        // an existing row overwrites that row instead of adding one.
        Map<Long, Integer> rowIndexByEntryId = Maps.newHashMapWithExpectedSize(tripItemEntrys.size());
        for (int i = 0; i < tripItemEntrys.size(); i++) {
            rowIndexByEntryId.put(tripItemEntrys.get(i).getLong("id"), i);
        }
        for (int i = 0; i < expenseEntryBOs.size(); i++) {
            int curTripItemRowIndex;
            // Example: with rows ids [101, 102] and the first invoice given id 102 by
            // setEntryIdInFirst, that invoice is written into row 1, while any invoice whose id is
            // not in the map gets a new row.
            if (rowIndexByEntryId.containsKey(expenseEntryBOs.get(i).getEntryId())) {
                curTripItemRowIndex = rowIndexByEntryId.get(expenseEntryBOs.get(i).getEntryId());
            } else {
                // The returned index of the new row is used as the detail row position in the call
                // below.
                curTripItemRowIndex = dataModel.createNewEntryRow(TRIP_ITEM_ENTRY);
            }
            // 生成费用明细
            genExpenseItemEntry(invoiceContext, expenseEntryBOs.get(i), curTripItemRowIndex, tripRowIndex);
        }
    }

    /**
     * Writes one invoice into detail row tripItemRowIndex of trip row tripIndex; the setValue
     * calls address the row by this pair.
     */
    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int tripItemRowIndex, int tripIndex) {
        log.info("【发票导入】CreateTripItemEntryServiceImpl 差旅明细信息: " + expenseEntryBO
                + "， 行程：" + tripIndex + ", 明细："+tripItemRowIndex);
        DynamicObject tripEntryDO = dataModel.getEntryEntity(TRIP_ENTRY).get(tripIndex);
        DynamicObject tripItemEntryDO = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY).get(tripItemRowIndex);
        // Sets the row's id to the invoice's entry id, which is the key process matches rows by.
        tripItemEntryDO.set("id", expenseEntryBO.getEntryId());
        // 发票导入
        // 行程明细分录数据
        dataModel.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), tripItemRowIndex, tripIndex);
        // 发票类型
        dataModel.setValue("invoicetypeitem", expenseEntryBO.getInvoiceType(), tripItemRowIndex, tripIndex);
        //费用明细
        DynamicObject oldExpenseItemDO = (DynamicObject) dataModel.getValue("expenseitem", tripItemRowIndex);
        // An expense item already on the row wins: its id is copied back into the invoice object,
        // so the picture lookup below uses the row's item rather than the invoice's.
        if (oldExpenseItemDO == null) {
            dataModel.setValue("expenseitem", expenseEntryBO.getExpenseItemId(), tripItemRowIndex, tripIndex);
        } else {
            expenseEntryBO.setExpenseItemId((Long) oldExpenseItemDO.getPkValue());
        }
        // 币别
        if (dataModel.getProperty("entrycurrency") != null) {
            // 查看费用明细上是否存在币别字段
            // 判断行程分录是否显示币别
            boolean isCurrencyShowInTripEntry = SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(dataModel.getValue("company")));
            // The trip row's own currency is written only when the company's parameter shows
            // currency on trip rows.
            if (isCurrencyShowInTripEntry){
                dataModel.setValue("tripcurrency", expenseEntryBO.getEntryCurrencyId(), tripIndex);
            }

            dataModel.setValue("entrycurrency", expenseEntryBO.getEntryCurrencyId(), tripItemRowIndex, tripIndex);
            // 汇率
            Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(expenseEntryBO.getEntryCurrencyId(), dataModel);
            // A missing quote type falls back to "0" and a missing rate to 1, so the row never
            // receives null for either.
            String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
            BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
            // detailquotetype is written only where the form defines that field.
            if(dataModel.getProperty("detailquotetype") != null) {
                dataModel.setValue("detailquotetype", quoteType, tripItemRowIndex, tripIndex);
            }
            dataModel.setValue("exchangerate", exchangeRate, tripItemRowIndex, tripIndex);
        }
        // 冲借款
        if (expenseEntryBO.getIsOffset()) {
            // The else branch writes an explicit false, so a reused row keeps no earlier offset
            // flag.
            dataModel.setValue("offset", expenseEntryBO.getIsOffset(), tripItemRowIndex, tripIndex);
        } else {
            dataModel.setValue("offset", false, tripItemRowIndex, tripIndex);
        }
        //设置图片
        if(expenseEntryBO.getExpenseItemId() != null && !expenseEntryBO.getExpenseItemId().equals(0L)) {
            // The icon is looked up only for a nonzero expense item id; if that record is not
            // found, pic is left unchanged.
            DynamicObject selectExpenseitem = CommonServiceHelper.getObjById("er_tripexpenseitem", expenseEntryBO.getExpenseItemId());
            if(selectExpenseitem != null){
                dataModel.setValue("pic", selectExpenseitem.getString("expenseitemicon"), tripItemRowIndex, tripIndex);
            }
        }

        // 原币金额
        dataModel.setValue("orientryamount", expenseEntryBO.getTotalAmount(), tripItemRowIndex, tripIndex);
        // 报销金额
        AmountUtils.refreshCurrAmount(dataModel, expenseEntryBO.getTotalAmount(),
                "entryamount", "exchangerate", "detailquotetype", tripItemRowIndex, tripIndex);
        // 申请金额
        dataModel.setValue("orientryappamount", expenseEntryBO.getTotalAmount(), tripItemRowIndex, tripIndex);
        // The application amount uses the same total and the same rate fields as the reimbursement
        // amount above.
        AmountUtils.refreshCurrAmount(dataModel, expenseEntryBO.getTotalAmount(),
                "entryappamount", "exchangerate", "detailquotetype", tripItemRowIndex, tripIndex);
        // 机建费
        dataModel.setValue("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), tripItemRowIndex, tripIndex);
        // 是否是vat抵扣
        dataModel.setValue("isvactax", expenseEntryBO.getIsSpecialInvoice(), tripItemRowIndex, tripIndex);
        // 税收分类编码
        dataModel.setValue("taxclasscode", expenseEntryBO.getTaxClassCodeId(), tripItemRowIndex, tripIndex);

        // 发票代码、发票号码、备注
        dataModel.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(expenseEntryBO.getInvoiceCodeUnion()), tripItemRowIndex, tripIndex);
        // Invoice code and number are stored only after passing through the InvoiceUtils limit
        // helpers.
        dataModel.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(expenseEntryBO.getInvoiceNoUnion()), tripItemRowIndex, tripIndex);
        dataModel.setValue("comment", expenseEntryBO.getRemark(), tripItemRowIndex, tripIndex);

        if (expenseEntryBO.getSeatGrades() != null) {
            log.info("座位等级： {}", SerializationUtils.toJsonString(expenseEntryBO.getSeatGrades()));
        }

        //座位等级
        if (dataModel.getProperty("mulseatgrade") != null) {
            // Seat grades are filled only when the form has the mulseatgrade field.
            genSeatGrade(expenseEntryBO, tripItemRowIndex, tripIndex);
        }
        // Without offset, rate and tax are zero and the whole total counts as non-tax amount, e.g.
        // total 106 gives tax 0 and non-tax 106. With offset, the invoice's fractional rate is
        // stored as a percentage, e.g. 0.06 becomes 6.
        if (!isOrgOffset) { // 若不开启进项抵扣, 不获取税相关字段
            dataModel.setValue("taxrate", BigDecimal.ZERO, tripItemRowIndex, tripIndex);
            dataModel.setValue("taxamount", BigDecimal.ZERO, tripItemRowIndex, tripIndex);
            dataModel.setValue("notaxamount", expenseEntryBO.getTotalAmount(), tripItemRowIndex, tripIndex);
        } else {
            // 税率
            dataModel.setValue("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)), tripItemRowIndex, tripIndex);
            // 税额
            dataModel.setValue("taxamount", expenseEntryBO.getTaxAmount(), tripItemRowIndex, tripIndex);
            // 不含税金额
            dataModel.setValue("notaxamount", expenseEntryBO.getNotIncludeTaxAmount(), tripItemRowIndex, tripIndex);
        }

        // 核定进项税额
        if (dataModel.getProperty("approvetax") != null) {
            // Approved tax copies the tax amount just written, so it is 0 whenever offset is off.
            dataModel.setValue("approvetax", dataModel.getValue("taxamount", tripItemRowIndex, tripIndex), tripItemRowIndex, tripIndex);
        }
        // 抵扣税额
        dataModel.setValue("deductibletax", expenseEntryBO.getOffsetAmount(), tripItemRowIndex, tripIndex);
        // Trip dates, cities and travelers are filled only for bill kind "1"; each date and city
        // is written only when the row has none yet, so values already entered stay.
        String billKind = (String) this.dataModel.getValue("billkind");
        if (StringUtils.equals(billKind, "1")) {
            if (dataModel.getValue("trip2startdate", tripItemRowIndex, tripIndex) == null) {
                dataModel.setValue("trip2startdate", expenseEntryBO.getStartDate(), tripItemRowIndex, tripIndex);
            }
            if (dataModel.getValue("trip2enddate", tripItemRowIndex, tripIndex) == null) {
                dataModel.setValue("trip2enddate", expenseEntryBO.getEndDate(), tripItemRowIndex, tripIndex);
            }
            if (dataModel.getValue("trip2from", tripItemRowIndex, tripIndex) == null) {
                List<DynamicObject> startCityDOs = AdminDivisionServiceHelper.getCityByName(expenseEntryBO.getStartCity());
                // A city is set only when the name matches exactly one division; no match or
                // several matches leave the field empty.
                if (startCityDOs.size() == 1) {
                    dataModel.setValue("trip2from", startCityDOs.get(0).getPkValue(), tripItemRowIndex, tripIndex);
                }
            }

            if (dataModel.getValue("trip2to", tripItemRowIndex, tripIndex) == null) {
                List<DynamicObject> endCityDOs = AdminDivisionServiceHelper.getCityByName(expenseEntryBO.getEndCity());
                if (endCityDOs.size() == 1) {
                    dataModel.setValue("trip2to", endCityDOs.get(0).getPkValue(), tripItemRowIndex, tripIndex);
                }
            }
            // Via cities are written only when at least one name resolves; otherwise the row's
            // existing value stays.
            List<DynamicObject> wayToCities = AdminDivisionServiceHelper.getCityByNames(expenseEntryBO.getWayToCities());
            if (!wayToCities.isEmpty()) {
                DynamicObjectCollection wayToCityDOs = new DynamicObjectCollection();
                wayToCities.forEach(c -> {
                    wayToCityDOs.add(c);
                });
                dataModel.setValue("trip2mulwayto", wayToCityDOs, tripItemRowIndex, tripIndex);
            }
            // 出差人
            QFilter travelerQFilter = TripBillTravelerUtils.getTravelerF7QFilter((DynamicObject) dataModel.getValue("company"),
                    (DynamicObject) dataModel.getValue("org"));
            // Passenger names are resolved only among users allowed by the traveler filter built
            // from the header company and org.
            List<DynamicObject> userDOs = UserServiceHelper.getUserByNames(
                    expenseEntryBO.getPassengers(),
                    travelerQFilter);
            // When no passenger resolves, the applier alone becomes the traveler.
            if (userDOs.isEmpty()) {
                DynamicObject applierDO = (DynamicObject) dataModel.getValue("applier");
                userDOs = Collections.singletonList(applierDO);
            }
            Long applierId = ErCommonUtils.getPk(dataModel.getValue("applier"));
            // Any traveler other than the applier marks the bill as having several travelers; this
            // code only ever sets the flag to true, never back to false.
            boolean isMultiReimburser = userDOs.stream().anyMatch(userDO -> !userDO.getPkValue().equals(applierId));
            if (isMultiReimburser) {
                dataModel.setValue("istravelers", true);
            }
            DynamicObjectCollection userDOCollection = new DynamicObjectCollection();
            userDOs.forEach(u -> {
                userDOCollection.add(u);
            });
            dataModel.setValue("trip2travelers", userDOCollection, tripItemRowIndex, tripIndex);
        }
        // 差旅费用分录相关字段继承行程分录
        DynamicObject tripEntryCostcompany = tripEntryDO.getDynamicObject("entrycostcompany");
        // Cost company, cost department, happen date and expense item are copied from the parent
        // trip row only where the detail row has no value of its own.
        if (tripItemEntryDO.getDynamicObject("travelcostcompany") == null) {
            tripItemEntryDO.set("travelcostcompany", tripEntryCostcompany);
        }
        DynamicObject tripEntryCostdept = tripEntryDO.getDynamicObject("entrycostdept");
        if (tripItemEntryDO.getDynamicObject("travelcostdept") == null) {
            tripItemEntryDO.set("travelcostdept", tripEntryCostdept);
        }
        Date tripEntryHappendate = tripEntryDO.getDate("triphappendate");
        if (tripItemEntryDO.getDate("travelhappendate") == null) {
            tripItemEntryDO.set("travelhappendate", tripEntryHappendate);
        }
        DynamicObject tripEntryExpenseitem = tripEntryDO.getDynamicObject("tripexpenseitem");
        if (tripItemEntryDO.getDynamicObject("travelexpenseitem") == null) {
            tripItemEntryDO.set("travelexpenseitem", tripEntryExpenseitem);
        }


        // When empty, the quota control department is derived from the trip row's expense item and
        // cost department and stored through the _id property.
        if (tripItemEntryDO.getDynamicObject("travelquotactldept") == null) {
            Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, dataModel);
            tripItemEntryDO.set("travelquotactldept_id", quotaCtrlDeptId);
        }
        // Runs last, so values from the selected item override those written above.
        copyItem(tripItemRowIndex, tripIndex);
    }

    /**
     * Adds seat grades matched from the invoice to the detail row's mulseatgrade collection.
     * getSeatGradle fills attrRef with the attribute to search by; with no grades or no attribute
     * nothing changes. Matches are appended on the data entity directly, while no match clears the
     * field through setValue.
     */
    private void genSeatGrade(ExpenseEntryBO expenseEntryBO, int tripItemRowIndex, int tripRowIndex) {
        DynamicObject expenseItemDO = (DynamicObject) dataModel.getValue("expenseitem", tripItemRowIndex);
        RefObject<String> attrRef = new RefObject<>();
        Set seatGrade = getSeatGradle(expenseEntryBO, expenseItemDO, attrRef);
        log.info("dbg==============222: {}", SerializationUtils.toJsonString(seatGrade));
        if (!seatGrade.isEmpty() && StringUtils.isNotEmpty(attrRef.getValue())) {
            DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attrRef.getValue(), seatGrade);
            log.info("dbg==============000: {}", seatGradeArr.length);
            if (seatGradeArr != null && seatGradeArr.length > 0) {
                // Walks the entity tree: trip row tripRowIndex, then its detail row
                // tripItemRowIndex, then that row's seat grade collection.
                DynamicObjectCollection mulseatgrades = this.dataModel.getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripRowIndex).getDynamicObjectCollection("entryentity").get(tripItemRowIndex).getDynamicObjectCollection("mulseatgrade");
                // Matched grades are added to the row's seat grade collection, empty or not.
                if (null != mulseatgrades) {
                    for (DynamicObject seatGradeDO : seatGradeArr) {
                        DynamicObject mulseatgrade = mulseatgrades.addNew();
                        mulseatgrade.set("fbasedataid", seatGradeDO);
                        // Each new element gets both the referenced object and its id key.
                        mulseatgrade.set("fbasedataid_id", seatGradeDO.getPkValue());
                    }
                }
            } else {
                // Clears the field when the attribute search finds no seat grade.
                dataModel.setValue("mulseatgrade", null, tripItemRowIndex, tripRowIndex);
            }
        }
    }

    /**
     * 设置单据头币别的显示和隐藏
     */
    protected void setHeadIsCurrency() {
        //设置行程是否显示币别
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        //同一条发票识别出来的币别id
        long entryid = expenseEntryBOs.get(0).getEntryCurrencyId();
        //单据头的币别id
        long currencyid = ErCommonUtils.getPk(dataModel.getValue("currency"));
        // Compares the first invoice of the context's list, not the filtered list from process,
        // with the header currency; a difference turns iscurrency on, equality leaves it as it
        // was. get(0) relies on process having already returned on an empty list.
        if (entryid != currencyid) {
            dataModel.setValue("iscurrency", Boolean.TRUE);
        }
    }

    /**
     * 继承当前选中明细的数据
     */
    private void copyItem(int tripItemRowIndex, int tripRowIndex) {
        // Without a selected item nothing is copied. The expense item is copied only when the
        // selected item has one; currency and rate are copied either way.
        if (curSelectedItem != null) {
            DynamicObject oldExpenseItemDO = curSelectedItem.getDynamicObject("expenseitem");
            if (oldExpenseItemDO != null){
                dataModel.setValue("expenseitem", ErCommonUtils.getPk(oldExpenseItemDO), tripItemRowIndex, tripRowIndex);
            }
            dataModel.setValue("entrycurrency", ErCommonUtils.getPk(curSelectedItem.getDynamicObject("entrycurrency")), tripItemRowIndex, tripRowIndex);
            dataModel.setValue("exchangerate", curSelectedItem.getBigDecimal("exchangerate"), tripItemRowIndex, tripRowIndex);
            // The five travel fields are written between beginInit and endInit, unlike the fields
            // above, so they go in while the model is in its init mode.
            dataModel.beginInit();
            dataModel.setValue("travelcostcompany", ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelcostcompany")), tripItemRowIndex, tripRowIndex);
            dataModel.setValue("travelcostdept", ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelcostdept")), tripItemRowIndex, tripRowIndex);
            dataModel.setValue("travelhappendate", curSelectedItem.getDate("travelhappendate"), tripItemRowIndex, tripRowIndex);
            dataModel.setValue("travelexpenseitem", ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelexpenseitem")), tripItemRowIndex, tripRowIndex);
            dataModel.setValue("travelquotactldept", ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelquotactldept")), tripItemRowIndex, tripRowIndex);
            dataModel.endInit();
        }
    }

    /**
     * Gives the first invoice the selected item's id, so process writes it into that row when the
     * row exists under the current trip row; the other invoices keep their own ids. Requires a
     * non-empty list.
     */
    public void setEntryIdInFirst(List<ExpenseEntryBO> expenseEntryExcludeZeroBOs) {
        if (curSelectedItem != null) {
            expenseEntryExcludeZeroBOs.get(0).setEntryId(ErCommonUtils.getPk(curSelectedItem));
        }
    }
}
