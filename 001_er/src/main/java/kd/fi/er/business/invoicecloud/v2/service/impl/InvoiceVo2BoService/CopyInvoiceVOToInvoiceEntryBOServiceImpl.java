/*
 * Converts the invoice VOs held in the shared InvoiceContext into InvoiceEntryBO header entries
 * and InvoiceItemEntryBO line entries, appending them to the context's own lists. process drives
 * the work: for each VO it builds a header through generateInvoiceEntryBO and then one item BO per
 * VO line through generateInvoiceItemEntryBO, linking each item to its header. Only after every BO
 * exists does it request IDs from the ORM in two bulk batches and hand them out by list position.
 * The currency ID and the supplement and expense-item flags are copied into every header during
 * generation, so their setters must be called before process.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.TrainSeatGradeMap;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.InvoiceVO.StationPosition;
import kd.fi.er.common.model.invoice.InvoiceVO.VerifyResultInfo;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CopyInvoiceVOToInvoiceEntryBOServiceImpl extends InvoiceVoToInvoiceBoServiceI {

    private static final Log log = LogFactory.getLog(CopyInvoiceVOToInvoiceEntryBOServiceImpl.class);

    /**
     * Both keys are set from the same constructor argument, so header and item IDs are generated
     * under one entity name.
     */
    private final String INVOICE_HEAD_KEY;
    private final String INVOICE_ITEM_KEY;
    /**
     * Used in place of a blank invoice number so the header never carries an empty number;
     * DEFAULT_INVOICE_CODE plays the same role for the code.
     */
    private static final String DEFAULT_INVOICE_NO = "-";
    private static final String DEFAULT_INVOICE_CODE = "-";

    /**
     * Copied into every header by generateInvoiceEntryBO; it stays 0 unless setInvoiceCurrencyId
     * is called before process.
     */
    private long invoiceCurrencyId;
    private boolean isSupplement = false;
    private boolean isMapExpenseItem = true;

    public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext invoiceContext, String entityName) {
        super(invoiceContext);
        this.INVOICE_HEAD_KEY = entityName;
        this.INVOICE_ITEM_KEY = entityName;
    } 

    @Override
    public void process() {
        // All three lists belong to the context and are changed in place, so later steps reading
        // the context see the new BOs.
        List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        List<InvoiceItemEntryBO> allInvoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        //解析发票数据
        for (InvoiceVO invoiceVO : invoiceVOs) {
            // The item loop below adds to the list the header returns, so items become reachable
            // both from their header and from the flat context list.
            InvoiceEntryBO invoiceEntryBO = generateInvoiceEntryBO(invoiceVO);
            invoiceEntryBOs.add(invoiceEntryBO);
            List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();
            //解析发票明细数据
            for (InvoiceItemVO invoiceItemVO : invoiceVO.getItems()) {
                InvoiceItemEntryBO invoiceItemEntryBO = generateInvoiceItemEntryBO(invoiceItemVO);
                invoiceItemEntryBO.setInvoiceEntryBO(invoiceEntryBO);
                invoiceItemEntryBOs.add(invoiceItemEntryBO);
                allInvoiceItemEntryBOs.add(invoiceItemEntryBO);
            }
        }
        // 批量创建分录ID, 保证分录ID的唯一性
        long invoiceHeadIds[] = createEntryIds(INVOICE_HEAD_KEY, invoiceEntryBOs.size());
        // IDs are matched to list positions, so every non-null header in the context list gets the
        // i-th generated ID, replacing any ID it already had.
        for (int i = 0; i < invoiceHeadIds.length; i++) {
            InvoiceEntryBO invoiceEntryBO = invoiceEntryBOs.get(i);
            if (invoiceEntryBO != null) {
                invoiceEntryBO.setEntryId(invoiceHeadIds[i]);
            }
        }
        long[] invoiceItemIds = createEntryIds(INVOICE_ITEM_KEY, allInvoiceItemEntryBOs.size());
        for (int i = 0; i < invoiceItemIds.length; i++) {
            InvoiceItemEntryBO invoiceItemEntryBO = allInvoiceItemEntryBOs.get(i);
            // Unlike headers, items that already hold an entry ID keep it, and their generated ID
            // goes unused.
            if (invoiceItemEntryBO != null && invoiceItemEntryBO.getEntryId() == null) {
                invoiceItemEntryBO.setEntryId(invoiceItemIds[i]);
            }
        }
    }

    /**
     * Copies one VO line into an item BO, replacing blank strings with "" and null numbers with
     * zero so later arithmetic and display never meet null.
     */
    private InvoiceItemEntryBO generateInvoiceItemEntryBO(final InvoiceItemVO invoiceItemVO) {
        log.info("【发票云】原始数据ItemVO：" + invoiceItemVO);
        InvoiceItemEntryBO invoiceItemEntryBO = new InvoiceItemEntryBO();
        invoiceItemEntryBO.setGootsName(StringUtils.defaultIfBlank(invoiceItemVO.getGoodsName(), ""));
        invoiceItemEntryBO.setUnitPrice(ObjectUtils.defaultIfNull(invoiceItemVO.getUnitPrice(), BigDecimal.ZERO));
        invoiceItemEntryBO.setTaxRate(ObjectUtils.defaultIfNull(invoiceItemVO.getTaxRate(), BigDecimal.ZERO));
        invoiceItemEntryBO.setUnit(StringUtils.defaultIfBlank(invoiceItemVO.getUnit(), ""));
        invoiceItemEntryBO.setExcludedTaxAmount(ObjectUtils.defaultIfNull(invoiceItemVO.getDetailAmount(), BigDecimal.ZERO));
        invoiceItemEntryBO.setTaxAmount(ObjectUtils.defaultIfNull(invoiceItemVO.getTaxAmount(), BigDecimal.ZERO));
        // The gross amount is derived here, not read from the VO: tax 13 plus net 100 gives a
        // total of 117.
        invoiceItemEntryBO.setTotalAmount(invoiceItemEntryBO.getTaxAmount().add(invoiceItemEntryBO.getExcludedTaxAmount()));
        invoiceItemEntryBO.setSpecModel(StringUtils.defaultIfBlank(invoiceItemVO.getSpecModel(), ""));
        invoiceItemEntryBO.setGoodsCode(StringUtils.defaultIfBlank(invoiceItemVO.getGoodsCode(), ""));
        invoiceItemEntryBO.setNum(ObjectUtils.defaultIfNull(invoiceItemVO.getNum(), BigDecimal.ZERO));
        invoiceItemEntryBO.setVehPlate(StringUtils.defaultIfBlank(invoiceItemVO.getVehPlate(), ""));
        // Zero marks a line whose goods code is blank or has no row in er_taxclasscode.
        invoiceItemEntryBO.setGoodsCodeId(0L);
        if (StringUtils.isNotBlank(invoiceItemEntryBO.getGoodsCode())) {
            QFilter qFilter = QFilter.of("mergecode=?", invoiceItemEntryBO.getGoodsCode());
            Map<Object, DynamicObject> taxClassCodes = BusinessDataServiceHelper.loadFromCache("er_taxclasscode", new QFilter[]{qFilter});
            if (taxClassCodes != null && !taxClassCodes.isEmpty()) {
                // The lookup is filtered only by mergecode, so if several rows match, the first
                // one the cached map yields is used; its primary key is assumed to be a Long.
                DynamicObject taxClassCodeDO = taxClassCodes.values().iterator().next();
                invoiceItemEntryBO.setGoodsCodeId((Long) taxClassCodeDO.getPkValue());
            }
        }
        invoiceItemEntryBO.setZeroTaxRateFlag(invoiceItemVO.getZeroTaxRateFlag());
        invoiceItemEntryBO.setThirdpartFieldMap(invoiceItemVO.getThirdpartFieldMap());
        return invoiceItemEntryBO;
    }

    /**
     * Builds one header BO from a VO, applying null and blank defaults, merging ride details into
     * the remark, deriving trip, tax-rate, transport, deduction and verification fields, and
     * querying er_taxclasscode for category names.
     */
    private InvoiceEntryBO generateInvoiceEntryBO(final InvoiceVO invoiceVO) {
        log.info("【发票云】原始数据VO：" + invoiceVO);
        InvoiceEntryBO invoiceEntryBO = new InvoiceEntryBO();
        invoiceEntryBO.setInvoiceType(invoiceVO.getInvoiceType());
        invoiceEntryBO.setInvoiceCode(StringUtils.defaultIfBlank(invoiceVO.getInvoiceCode(), DEFAULT_INVOICE_CODE));
        invoiceEntryBO.setInvoiceNo(StringUtils.defaultIfBlank(invoiceVO.getInvoiceNo(), DEFAULT_INVOICE_NO));
        invoiceEntryBO.setInvoiceDate(invoiceVO.getInvoiceDate());
        invoiceEntryBO.setTotalAmount(ObjectUtils.defaultIfNull(invoiceVO.getTotalAmount(), BigDecimal.ZERO));
        invoiceEntryBO.setTaxAmount(ObjectUtils.defaultIfNull(invoiceVO.getTaxAmount(), BigDecimal.ZERO));
        invoiceEntryBO.setTaxRate(invoiceVO.getTaxRate());
        invoiceEntryBO.setPassengerName(invoiceVO.getPassengerName());
        invoiceEntryBO.setValidateMessage(StringUtils.defaultIfBlank(invoiceVO.getValidateMessage(), ""));
        invoiceEntryBO.setBuyerOrgName(StringUtils.defaultIfBlank(invoiceVO.getBuyerName(), ""));
        invoiceEntryBO.setMakeOutCompanyName(StringUtils.defaultIfBlank(invoiceVO.getSalerName(), ""));
        invoiceEntryBO.setInvoiceCount(1);

        // Boarding time, alighting time and mileage are appended to the remark with localized
        // labels, each starting with a semicolon.
        StringBuilder remarkSb = new StringBuilder(StringUtils.defaultIfBlank(invoiceVO.getRemark(), ""));
        if (invoiceVO.getTimeGetOn() != null) {
            remarkSb.append(ResManager.loadKDString("; 上车时间: ", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_0", "fi-er-business", new Object[0]));
            remarkSb.append(invoiceVO.getTimeGetOn());
        }
        if (invoiceVO.getTimeGetOff() != null) {
            remarkSb.append(ResManager.loadKDString("; 下车时间: ", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_1", "fi-er-business", new Object[0]));
            remarkSb.append(invoiceVO.getTimeGetOff());
        }
        if (invoiceVO.getMileage() != null) {
            remarkSb.append(ResManager.loadKDString("; 里程: ", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_2", "fi-er-business", new Object[0]));
            remarkSb.append(invoiceVO.getMileage());
            remarkSb.append("km");
        }
        // When the VO remark is blank the text begins with a separator, so its first character is
        // dropped; with remark "abc" and mileage 12 the result is "abc" plus the mileage label and
        // "12km".
        invoiceEntryBO.setRemarkInvoice(remarkSb.length() > 0 && remarkSb.charAt(0) == ';' ? remarkSb.substring(1, remarkSb.length()) : remarkSb.toString());
        invoiceEntryBO.setIsFromInvoiceCloud(true);
        invoiceEntryBO.setSerialNo(StringUtils.defaultIfBlank(invoiceVO.getSerialNo(), ""));
        // The combined fee adds airport construction fee, other total tax and insurance, each null
        // read as zero, e.g. 50 + 10 + 20 = 80; the three parts are also stored separately below.
        BigDecimal newAirPortConstruFee = ObjectUtils.defaultIfNull(invoiceVO.getAirportConstructionFee(), BigDecimal.ZERO)
                .add(ObjectUtils.defaultIfNull(invoiceVO.getOtherTotalTaxAmount(), BigDecimal.ZERO))
                .add(ObjectUtils.defaultIfNull(invoiceVO.getInsurancePremium(), BigDecimal.ZERO));
        invoiceEntryBO.setAirportConstructionFee(ObjectUtils.defaultIfNull(newAirPortConstruFee, BigDecimal.ZERO));
        invoiceEntryBO.setAirConstFee(ObjectUtils.defaultIfNull(invoiceVO.getAirportConstructionFee(), BigDecimal.ZERO));
        invoiceEntryBO.setOtherTotalTaxAmount(ObjectUtils.defaultIfNull(invoiceVO.getOtherTotalTaxAmount(), BigDecimal.ZERO));
        invoiceEntryBO.setInsurancePremium(ObjectUtils.defaultIfNull(invoiceVO.getInsurancePremium(), BigDecimal.ZERO));
        invoiceEntryBO.setBuyerTaxNo(StringUtils.defaultIfEmpty(invoiceVO.getBuyerTaxNo(), ""));
        invoiceEntryBO.setSalerTaxNo(StringUtils.defaultIfEmpty(invoiceVO.getSalerTaxNo(), ""));
        invoiceEntryBO.setCheckStatus(StringUtils.defaultIfBlank(invoiceVO.getCheckStatus(),
                InvoiceVO.CheckStatus.UNCHECK.getValue()));
        //全税率
        Set<BigDecimal> rawSet = invoiceVO.getItems().stream().map(invoiceItemEntry -> invoiceItemEntry.getTaxRate()).collect(Collectors.toSet());
        if (!rawSet.isEmpty()) {
            List<BigDecimal> allTaxRateList = new ArrayList<>(rawSet);
            // Sorting nulls first keeps the comma-joined text in ascending order, e.g. {0.13,
            // null, 0.06} becomes "0,6,13".
            allTaxRateList.sort(Comparator.nullsFirst(BigDecimal::compareTo));
            List<String> strTaxRateList = new ArrayList<>(rawSet.size());
            allTaxRateList.forEach(v -> strTaxRateList.add(format(v == null ? BigDecimal.ZERO : v)));
            invoiceEntryBO.setAllTaxRate(StringUtils.join(strTaxRateList, ","));
        } else {
            invoiceEntryBO.setAllTaxRate("");
        }
        //起点、终点
        String trip = invoiceVO.getTrip();
        if (StringUtils.isNotEmpty(trip)) {
            // Only two- or four-part trips set the endpoints; "A-B" gives A and B, "x-A-y-B" gives
            // A and B, and any other count, such as a place name containing a hyphen, leaves both
            // unset.
            String[] tripArray = trip.split("-");
            if (tripArray.length == 2) {
                invoiceEntryBO.setFrom(tripArray[0].trim());
                invoiceEntryBO.setTo(tripArray[1].trim());
            } else if (tripArray.length == 4) {
                //四段式行程取第二段和第四段
                invoiceEntryBO.setFrom(tripArray[1].trim());
                invoiceEntryBO.setTo(tripArray[3].trim());
            }
        }

        // 特殊处理火车票和机票
        String seatGrade = "";
        // Seat grade and vehicle number depend on the invoice type: key_10 uses the seat grade
        // name and flight number, key_9 maps its seat grade through TrainSeatGradeMap and uses the
        // train number, and key_15 collects data from the lines.
        if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_10.getValue())) {
            seatGrade = StringUtils.defaultIfBlank(invoiceVO.getSeatGradeName(), "");
            invoiceEntryBO.setFlightTrainNums(StringUtils.defaultIfBlank(invoiceVO.getFlightNum(), ""));
        } else if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_9.getValue())) {
            seatGrade = StringUtils.defaultIfBlank(invoiceVO.getSeatGrade(), "");
            seatGrade = TrainSeatGradeMap.getTargetSeatGrade(seatGrade);
            invoiceEntryBO.setFlightTrainNums(StringUtils.defaultIfBlank(invoiceVO.getTrainNum(), ""));
        } else if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_15.getValue())) {
            // For key_15 every non-blank plate on the lines is joined with commas, while start and
            // end dates come from the first line that has one; seat grade stays empty in this
            // branch.
            String vehPlate = invoiceVO.getItems().stream().filter(v -> StringUtils.isNotBlank(v.getVehPlate())).map(v -> v.getVehPlate()).collect(Collectors.joining(","));
            invoiceEntryBO.setFlightTrainNums(StringUtils.defaultIfBlank(vehPlate, ""));
            Optional<String> startDate = invoiceVO.getItems().stream().filter(v -> StringUtils.isNotBlank(v.getStartDate())).map(v -> v.getStartDate()).findFirst();
            Optional<String> endDate = invoiceVO.getItems().stream().filter(v -> StringUtils.isNotBlank(v.getEndDate())).map(v -> v.getEndDate()).findFirst();
            if (startDate.isPresent()) {
                invoiceEntryBO.setStartDate(DateUtils.dateFomat(startDate.get(), "yyyy-MM-dd"));
            }
            if (endDate.isPresent()) {
                invoiceEntryBO.setEndDate(DateUtils.dateFomat(endDate.get(), "yyyy-MM-dd"));
            }

        } else {
            seatGrade = StringUtils.defaultIfBlank(invoiceVO.getSeatGrade(), "");
        }
        invoiceEntryBO.setSeatGrade(seatGrade);
        // 始发省市
        StationPosition startStation = null;
        String startProvince = "";
        String startCity = "";
        // Start province and city default to empty when the VO has no departure position or its
        // parts are blank.
        if ((startStation = invoiceVO.getDeparturePosition()) != null) {
            startProvince = StringUtils.defaultIfBlank(startStation.getProvince(), "");
            startCity = StringUtils.defaultIfBlank(startStation.getCity(), "");
        }
        invoiceEntryBO.setStartProvince(startProvince);
        invoiceEntryBO.setStartCity(startCity);
        //终点省市
        StationPosition destStation = null;
        String destProvince = "";
        String destCity = "";
        if ((destStation = invoiceVO.getDestinationPosition()) != null) {
            destProvince = StringUtils.defaultIfBlank(destStation.getProvince(), "");
            destCity = StringUtils.defaultIfBlank(destStation.getCity(), "");
        } else if (invoiceVO.getItems() != null && invoiceVO.getItems().stream().anyMatch(invoiceItem -> StringUtils.defaultIfBlank(invoiceItem.getGoodsName(), "").contains(ResManager.loadKDString("住宿", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_3", "fi-er-business", new Object[0])))) {
            destProvince = StringUtils.defaultIfBlank(invoiceVO.getProvince(), "");
            destCity = StringUtils.defaultIfBlank(invoiceVO.getCity(), "");
        }
        invoiceEntryBO.setDestProvince(destProvince);
        invoiceEntryBO.setDestCity(destCity);

        // 第三方录入扩展字段
        invoiceEntryBO.setThirdpartFieldMap(invoiceVO.getThirdpartFieldMap());

        // Net amount is derived from the already defaulted totals, e.g. 113 - 13 = 100, so it is
        // never null.
        invoiceEntryBO.setInvoiceNoTaxAmount(invoiceEntryBO.getTotalAmount().subtract(invoiceEntryBO.getTaxAmount()));
        // 判断是否含有客运服务
        Set<String> vehicleInvoiceTypes = InvoiceTypeComboBoxUtil.loadVehicleInvoiceTypes();
        String invoiceType = invoiceVO.getInvoiceType();
        boolean isTranNote = vehicleInvoiceTypes.contains(invoiceType);
        // For key_1 the result depends only on whether a line's goods name contains the localized
        // transport-service label and replaces the vehicle-type check; StringUtils.indexOf returns
        // -1 for a null name.
        if (StringUtils.equals(InvoiceTypeEnum.key_1.getValue(), invoiceType)) {
            List<InvoiceItemVO> invoiceItem = invoiceVO.getItems();
            isTranNote = invoiceItem.stream().anyMatch(item ->
                    StringUtils.indexOf(item.getGoodsName(), ResManager.loadKDString("运输服务", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_4", "fi-er-business", new Object[0])) != -1);
        }
        invoiceEntryBO.setTransportNote(isTranNote ? "1" : "0");

        invoiceEntryBO.setInvoiceIsChange(invoiceVO.getIsRevise());
        //机票特殊处理
        if (StringUtils.equals(InvoiceTypeEnum.key_10.getValue(), invoiceType)) {
            String ticketChanges = invoiceVO.getTicketChanges();
            // With ticketChanges "2" the combined fee set earlier is replaced by the raw other
            // total tax, which is not defaulted to zero here.
            if (StringUtils.equals("2", ticketChanges)) {
                BigDecimal airportConstructionFee = invoiceVO.getOtherTotalTaxAmount();
                invoiceEntryBO.setAirportConstructionFee(airportConstructionFee);
                invoiceEntryBO.setTicketChanges("2");
            }
            // For key_10 the issuer name set from the seller earlier is replaced by the filling
            // unit.
            invoiceEntryBO.setMakeOutCompanyName(invoiceVO.getFillingUnit());
        } else {
            // Non-blank goods names are joined with a full-width comma.
            String goodsName = invoiceVO.getItems().stream().filter(v -> StringUtils.isNotBlank(v.getGoodsName())).map(v -> v.getGoodsName()).collect(Collectors.joining("，"));
            invoiceEntryBO.setInvoiceGoodsName(goodsName);
        }
        // 按明细的税收分类编码查询启用的分类名称
        Set<String> goodsCodeSet = invoiceVO.getItems().stream().map(v -> v.getGoodsCode()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("mergecode", "in", goodsCodeSet);
        qFilter.and("enable", "=", "1");
        Map<Object, DynamicObject> taxClassCodes = BusinessDataServiceHelper.loadFromCache("er_taxclasscode", new QFilter[]{qFilter});
        if (taxClassCodes != null && !taxClassCodes.isEmpty()) {
            // Names are joined in map iteration order; when nothing matches the field is left
            // unset rather than emptied.
            String goodsCode = taxClassCodes.values().stream().map(v -> v.getLocaleString("name").toString()).collect(Collectors.joining("，"));
            invoiceEntryBO.setInvoiceAllTaxCode(goodsCode);
        }
        invoiceEntryBO.setBillCreateTime(invoiceVO.getBillCreateTime());
        // 从查询验真日志中复制字段
        copyVerifyResult(invoiceEntryBO, invoiceVO);
        invoiceEntryBO.setInvoiceCurrencyId(this.invoiceCurrencyId);
        // 可抵扣标识
        if (StringUtils.isNotEmpty(invoiceVO.getCanBeDeduction())) {//1可以
            if (StringUtils.equals(invoiceVO.getCanBeDeduction(), "1")) {
                invoiceEntryBO.setCanBeDeduction(true);
            } else {
                invoiceEntryBO.setCanBeDeduction(false);
            }
        } else if (StringUtils.isNotEmpty(invoiceVO.getDeductionFlag())) {//1可以
            if (StringUtils.equals(invoiceVO.getDeductionFlag(), "1")) {
                invoiceEntryBO.setCanBeDeduction(true);
            } else {
                invoiceEntryBO.setCanBeDeduction(false);
            }
        } else {
            invoiceEntryBO.setCanBeDeduction(false);
        }
        invoiceEntryBO.setSupplement(this.isSupplement);
        invoiceEntryBO.setMapExpenseItem(this.isMapExpenseItem);
        invoiceEntryBO.setUploadSeq(invoiceVO.getUploadSeq());

        // The card number is used only when the identity number is empty.
        String customerId = invoiceVO.getCustomerIdentityNum();
        if (StringUtils.isEmpty(customerId)) {
            customerId = invoiceVO.getCardNumber();
        }
        StringBuilder sbCustomerId = new StringBuilder();
        if (StringUtils.isNotBlank(customerId)) {
            // Keeps at most the last four characters behind a fixed "****", e.g. "ABC123456" gives
            // "****3456" and "12" gives "****12"; a blank ID leaves the field empty.
            int startIndex = customerId.length() - 4;// 证件号码后四位
            if (startIndex < 0) {
                startIndex = 0;
            }
            customerId = customerId.substring(startIndex);
            sbCustomerId.append("****");
            sbCustomerId.append(customerId);
        }
        invoiceEntryBO.setCustomerIDNumber(sbCustomerId.toString());

        String type = invoiceVO.getType();
        // A null type leaves the red flag at the BO's own default instead of overwriting it.
        if (type != null) {
            invoiceEntryBO.setRed(type);
        }

        Integer flag = invoiceVO.getInternationalFlag();
        invoiceEntryBO.setRegion(invoiceEntryBO.getRegionByFlag(flag));

        String xbrlUrl = invoiceVO.getXbrlUrl();
        // The XBRL flag is only ever set to true here; a blank or missing URL leaves the default
        // untouched.
        if (xbrlUrl != null && xbrlUrl.trim().length() >0) {
            invoiceEntryBO.setXbrl(true);
        }

        invoiceEntryBO.setTravelDate(invoiceVO.getTravelDate());
        invoiceEntryBO.setTrainTime(invoiceVO.getTrainTime());
        invoiceEntryBO.setCity(invoiceVO.getPlace());
        invoiceEntryBO.setFuelSurcharge(invoiceVO.getFuelSurcharge());
        invoiceEntryBO.setBuyerAddressPhone(invoiceVO.getBuyerAddressPhone());

        invoiceEntryBO.setAirTime(invoiceVO.getAirTime());

        invoiceEntryBO.setEndorsement(invoiceVO.getEndorsement());
        return invoiceEntryBO;
    }

    /**
     * Renders a fraction as a percentage without the sign or a trailing zero fraction: 0.13
     * becomes "13.0%" and then "13", 0.065 becomes "6.5", and null or zero becomes "0".
     */
    private static String format(BigDecimal decimal) {
        NumberFormat df = DecimalFormat.getPercentInstance();
        df.setMinimumFractionDigits(1);
        String format = df.format(decimal == null ? BigDecimal.ZERO : decimal);
        // The pattern strips any dot and zeros that sit directly before the percent sign, so
        // "10.0%" loses ".0%" but the zero in "10" stays.
        return format.replaceAll("\\.*0*%", "");
    }

    /**
     * 从查询验真日志中复制字段
     */
    protected void copyVerifyResult(InvoiceEntryBO bo, InvoiceVO vo) {
        // Defaults hold when the VO has no verification results: sequence "2", and both buyer
        // checks "1", meaning passed.
        String isSequenceNum = "2";//否
        String isPassVerifyBuyerName = "1";
        String isPassVerifyBuyerTaxNo = "1";
        // Only invoice types in InvoiceUtils.VATINVOICE get "1" or "0" from the personal flag;
        // others get a single space.
        if (InvoiceUtils.VATINVOICE.contains(vo.getInvoiceType())) {
            bo.setPersonalInvoice(vo.isPersonFlag() ? "1" : "0");
        } else {
            bo.setPersonalInvoice(" ");
        }
        List<VerifyResultInfo> verifyResults = vo.getVerifyResult();
        if (verifyResults != null && !verifyResults.isEmpty()) {
            // Results are keyed by their key; two results with the same key make Collectors.toMap
            // throw IllegalStateException.
            Map<String, VerifyResultInfo> map = verifyResults.stream().collect(Collectors.toMap(v -> v.getKey(), v -> v));
            VerifyResultInfo verifySequenceResultInfo = map.get("sequenceNum");
            if (verifySequenceResultInfo != null) {
                // A sequenceNum result marks the sequence as "1" and copies its message, blank
                // becoming empty.
                isSequenceNum = "1";
                bo.setSequenceNumInfo(StringUtils.defaultIfBlank(verifySequenceResultInfo.getMsg(), ""));
            } else {
                isSequenceNum = "2";
            }
            VerifyResultInfo verifyBuyerNameResultInfo = map.get("verifyBuyerName");
            if (verifyBuyerNameResultInfo != null) {
                // The presence of a buyer-name result, whatever its content, marks that check as
                // failed with "0"; the buyer tax number below works the same way.
                isPassVerifyBuyerName = "0";
            } else {
                isPassVerifyBuyerName = "1";
            }
            VerifyResultInfo verifyBuyerTaxNoResultInfo = map.get("verifyBuyerTaxNo");
            if (verifyBuyerTaxNoResultInfo != null) {
                isPassVerifyBuyerTaxNo = "0";
            } else {
                isPassVerifyBuyerTaxNo = "1";
            }
        }
        // Buyer checks apply only to VAT invoice types, so other types have both flags blanked.
        if (!InvoiceUtils.VATINVOICE.contains(vo.getInvoiceType())) {
            isPassVerifyBuyerName = "";
            isPassVerifyBuyerTaxNo = "";
        }
        // For personal invoices the buyer flags are never written, leaving the BO defaults in
        // place.
        if (!vo.isPersonFlag()) {
            bo.setPassVerifyBuyerName(isPassVerifyBuyerName);
            bo.setPassVerifyBuyerTaxNo(isPassVerifyBuyerTaxNo);
        }
        bo.setSequenceNum(isSequenceNum);
    }

    /**
     * 创建分录ID
     * @param entryName 分录名称
     * @param length    分录长度
     */
    private long[] createEntryIds(String entryName, int length) {
        // Returns length IDs generated in one call, so each header or item gets a distinct ID
        // without one request per entry.
        return ORM.create().genLongIds(entryName, length);
    }

    /**
     * Must be called before process, since each header copies the value while it is being built.
     */
    public void setInvoiceCurrencyId(long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    /**
     * Like the currency ID, read only while headers are generated, so it must be set before
     * process; it defaults to false.
     */
    public void setSupplement(boolean supplement) {
        isSupplement = supplement;
    }

    /**
     * Read into each header during generation and true unless changed before process.
     */
    public void setMapExpenseItem(boolean mapExpenseItem) {
        isMapExpenseItem = mapExpenseItem;
    }
}
