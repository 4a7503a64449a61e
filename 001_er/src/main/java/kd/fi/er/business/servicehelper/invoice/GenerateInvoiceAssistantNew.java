/*
 * Turns a batch of travel settlement records into invoice request bills and settlement–invoice
 * link rows, then saves them with the updated settlements in one transaction. doExecute first runs
 * filter, which rejects settlements that are unbalanced, unaudited, unapproved, unused or already
 * invoiced, and collects the rest under the "settle" key of waitSaveDynamic. groupSettleDynamic
 * then groups the accepted settlements by server, operation type, batch, account and company, and
 * loads the enabled invoice settings for them. generateInvoiceAndInvoiceRelMap splits each
 * settlement's amount across the configured service items, and merges items that share brief,
 * invoice type and rate into one bill. waitSaveDynamic, operationResult and isCancel are shared by
 * these steps, and a negative bill total sets isCancel so that nothing is saved.
 */
package kd.fi.er.business.servicehelper.invoice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.TXUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 发票生成助手
 *
 */
public class GenerateInvoiceAssistantNew {
    protected static Log logger = LogFactory.getLog(GenerateInvoiceAssistantNew.class);
    /**
     * 保存待处理的发票及发票关联集合
     */
    protected final Map<String, List<DynamicObject>> waitSaveDynamic = new HashMap<>();

    /**
     * 返回值信息
     */
    protected final OperationResult operationResult = new OperationResult();

    /**
     * 结算信息集合
     */
    protected final DynamicObject[] settleDynamics;

    /**
     * Filled during groupSettleDynamic and generateInvoiceAndInvoiceRelMap with the companies,
     * operation types and creation date of this run, so callers can read them back through
     * getJumpInvoiceFilter after doExecute.
     */
    protected final JumpInvoiceFilter jumpInvoiceFilter = new JumpInvoiceFilter();

    /**
     * Set to true only when a combined bill in some group sums to a negative amount; doExecute
     * then skips the whole save, and isCancel() reports it to the caller.
     */
    protected boolean isCancel;

    /**
     * Keys of waitSaveDynamic: "invoice" holds new invoice bills and "invoice_rel" their
     * settlement links. "settle" holds the settlements accepted by filter, and "settle_new" holds
     * the settlements that went through generation after they are marked invoiced. doExecute
     * removes "settle" before saving, so only the "settle_new" lists are written.
     */
    protected static final String KEY_INVOICE = "invoice";
    protected static final String KEY_INVOICE_REL = "invoice_rel";
    protected static final String KEY_SETTLE = "settle";
    protected static final String KEY_SETTLE_NEW = "settle_new";

    /**
     * filter sets this to the number of rejection messages, and generateInvoiceAndInvoiceRelMap
     * adds one for each group whose server and operation type have no invoice setting.
     */
    protected int failCount = 0;

    /**
     * Protected, so instances come from getInstance or a subclass; the settlement array is kept by
     * reference and read by filter.
     */
    protected GenerateInvoiceAssistantNew(DynamicObject[] settleDynamics) {
        this.settleDynamics = settleDynamics;
        this.isCancel = false;
    }

    public static GenerateInvoiceAssistantNew getInstance(final DynamicObject[] settleDynamics) {
        return new GenerateInvoiceAssistantNew(settleDynamics);
    }

    /**
     * 生成发票时记录的过滤参数（公司、开票日期、业务类型）
     *
     */
    public static class JumpInvoiceFilter {

        /**
         * Companies the invoices were grouped under; filled from expDept at the end of
         * groupSettleDynamic.
         */
        private Set<Long> companyIds = new HashSet<>();
        /**
         * Holds the construction time until generation starts, then the invoice creation date
         * shared by all bills of the run.
         */
        private Date date = new Date();
        /**
         * Operation types of the grouped settlements that carry an order base.
         */
        private Set<String> opreateType = new HashSet<>();

        /**
         * The getters return the live collections and object, so a caller that changes them
         * changes this filter too.
         */
        public Set<Long> getCompanyIds() {
            return companyIds;
        }

        public Set<String> getOpreateType() {
            return opreateType;
        }

        public Date getDate() {
            return date;
        }
    }


    /**
     * Order matters: filter fills the "settle" list that groupSettleDynamic reads, and that in
     * turn fills the lists saved here. Saving depends only on isCancel, so a group that was
     * skipped for missing settings does not stop the other groups from being saved.
     */
    public void doExecute() {
        filter();
        // Any rejection message from filter marks the result unsuccessful, which skips generation
        // and saving for the whole batch, including the settlements that passed.
        if (operationResult.isSuccess()) {
            groupSettleDynamic();
            /*
                可能产生负发票，所以此种情况不可保存
             */
            if (!isCancel) {
                /*
                不保存settle结算数据
                 */
                waitSaveDynamic.remove(KEY_SETTLE);
                // The remaining lists ("invoice", "invoice_rel", "settle_new") are saved inside
                // one transaction, each list with one save call; absent or empty lists are
                // skipped.
                TXUtils.executeWithTX(txHandle -> {
                    waitSaveDynamic.values().forEach(dynamic -> {
                        if (dynamic != null && dynamic.size() > 0)
                            SaveServiceHelper.save(dynamic.toArray(new DynamicObject[dynamic.size()]));
                    });
                });
            }
        }
    }


    public JumpInvoiceFilter getJumpInvoiceFilter() {
        return jumpInvoiceFilter;
    }


    /**
     * 检查通过的结算信息集合，分类，相同来源，相同业务类型，相同批次、账号，同一个单位，分组生成发票对象，一组（或者多组）生成一个发票对象
     * 如：携程+机票 = 一组  携程+机票+保险 = 一组
     */
    protected void groupSettleDynamic() {
        // Input is the list that filter accepted; with no such list or an empty one, nothing is
        // generated and waitSaveDynamic is left as filter left it.
        List<DynamicObject> settles = waitSaveDynamic.get(KEY_SETTLE);
        if (settles == null || settles.size() <= 0) {
            return;
        }

        // Company id for the invoicetitle parameter comes from the first settlement that has a
        // linked order base; all settlements in this run are read under that one setting.
        long companyId = 0L;
        for (DynamicObject settleOb : settles) {
            DynamicObject allOrderBaseOb = settleOb.getDynamicObject("allorderbase");
            if (allOrderBaseOb != null) {
                // If no settlement has an order base, companyId stays 0 and the invoicetitle
                // parameter is read for company 0.
                companyId = (Long) allOrderBaseOb.getDynamicObject("company").getPkValue();
                break;
            }
        }

        // When this parameter equals "2", settlements are grouped by the order base company; any
        // other value, null included, groups them by the expense commit company.
        String invoicetitle = (String) ErCommonUtils.getEMParameter(companyId, "invoicetitle");
        Set<String> servers = new HashSet<>();
        Set<Long> expDept = new HashSet<>();
        Set<String> operationTypes = new HashSet<>();
        // The key function also fills servers, expDept, operationTypes and jumpInvoiceFilter as a
        // side effect, so those sets are complete only after collect returns. For example, server
        // "S", type "01", batch "B7", account "A1" and company 100 give "S&01&B7&A1&100", and
        // settlements equal in all five parts share a group.
        Map<String, List<DynamicObject>> waitConvert2Invoice =
                settles.stream().collect(Collectors.groupingBy(key -> {
                    servers.add(key.getString("server"));
                    DynamicObject allOrderBase = key.getDynamicObject("allorderbase");
                    // Without an order base, both company ids stay 0, so such settlements are
                    // grouped under company 0 and their operation type is not added to the set
                    // used for the settings lookup.
                    long costCompanyId = 0L;
                    long applyCompanyId = 0L;
                    if (allOrderBase != null) {
                        DynamicObject expcommitcomnum = allOrderBase.getDynamicObject("expcommitcomnum");
                        if (expcommitcomnum != null) {
                            costCompanyId = (Long) expcommitcomnum.getPkValue();
                        }

                        DynamicObject company = allOrderBase.getDynamicObject("company");
                        if (company != null) {
                            applyCompanyId = (Long) company.getPkValue();
                        }
                        String operationType = key.getString("operationtype");
                        jumpInvoiceFilter.opreateType.add(operationType);
                        operationTypes.add(operationType);
                    }
                    if ("2".equals(invoicetitle)) {
                        expDept.add(applyCompanyId);
                        return key.getString("server") + '&' + key.getString("operationtype")
                                + '&' + key.getString("batchno") + '&' + key.getString("accountid") + '&' + applyCompanyId;
                    } else {
                        expDept.add(costCompanyId);
                        return key.getString("server") + '&' + key.getString("operationtype")
                                + '&' + key.getString("batchno") + '&' + key.getString("accountid") + '&' + costCompanyId;
                    }

                }));

        jumpInvoiceFilter.companyIds.addAll(expDept);
        // Settings come back keyed by server plus operation type, which is the lookup key built in
        // generateInvoiceAndInvoiceRelMap.
        Map<String, List<InvoiceSetting>> invoiceSettings = getInvoiceSetting(servers, expDept, operationTypes);
        generateInvoiceAndInvoiceRelMap(waitConvert2Invoice, invoiceSettings, waitSaveDynamic);

    }


    /**
     * 生成发票，生成发票关联
     */
    protected void generateInvoiceAndInvoiceRelMap(Map<String, List<DynamicObject>> waitConvert2Invoice,
                                                   Map<String, List<InvoiceSetting>> invoiceSettings,
                                                   Map<String, List<DynamicObject>> waitSaveDynamic) {
        // Reserves five ids per group up front; index runs across all groups and is consumed once
        // for each new invoice bill, not for relation rows.
        long[] ids = DBServiceHelper.genLongIds("t_er_invoiceorderbill", waitConvert2Invoice.size() * 5);
        int index = 0;

        // One timestamp is shared by the invoicedate, createtime and invoicestatustime of every
        // bill in this run, and is published to jumpInvoiceFilter.
        Date createDate = new Date();
        jumpInvoiceFilter.date = createDate;
        Object userId = RequestContext.get().getUserId();

        IErDao invoiceDao = ErDaoFactory.getInstance("er_invoiceorderbill");
        IErDao invoiceSettleRelDao = ErDaoFactory.getInstance("er_invoicesettle_rel");

        // Both temp maps are keyed by the combine key and cleared at the start of each group, so a
        // bill never gathers settlements from two groups.
        Map<String, DynamicObject> invoiceTemp = new HashMap<>();
        Map<String, List<DynamicObject>> invoiceSubTemp = new HashMap<>();

        for (Map.Entry<String, List<DynamicObject>> entrySet : waitConvert2Invoice.entrySet()) {

            invoiceTemp.clear();
            invoiceSubTemp.clear();
            // Splits the group key back into server, operation type, batch number, account id and
            // company id, in that order.
            String[] keys = entrySet.getKey().split("&");
            String server = keys[0];
            String operationtype = keys[1];
            List<InvoiceSetting> invoiceServiceSetting = invoiceSettings.get(server + operationtype);

            /*
             * 情况一：没有该平台的开票设置，则记录失败信息
             */
            if (invoiceServiceSetting == null) {
                // Marks the whole result unsuccessful and appends the server name and the message
                // to any earlier text. The loop still continues, so other groups are processed and
                // may be saved, while this group's settlements reach no list.
                operationResult.setSuccess(false);
                String message = operationResult.getMessage();
                if (message == null) {
                    message = "";
                }
                operationResult.setMessage(String.format("%1$s%2$s", message + server, ResManager.loadKDString(":请先维护开票设置，再进行开票操作。", "GenerateInvoiceAssistantNew_0", "fi-er-business")));
                failCount++;
                continue;
            }
            logger.info("开票设置：" + JSON.toJSONString(invoiceServiceSetting));
            // Maps each service item to its setting; when two setting rows name the same item, the
            // first one read wins.
            Map<Serviceitem, InvoiceSetting> invoiceSettingMapping =
                    invoiceServiceSetting.stream().collect(Collectors.toMap(InvoiceSetting::getServiceItem, Function.identity(), (o1, o2) -> o1));


            InvoiceSetting existServiceSetting = invoiceSettingMapping.get(Serviceitem.SERVICE);
            InvoiceSetting existInsuranceSetting = invoiceSettingMapping.get(Serviceitem.INSURANCE);
            InvoiceSetting existTicketSetting = invoiceSettingMapping.get(Serviceitem.TICKET);
            InvoiceSetting existItinerarySetting = invoiceSettingMapping.get(Serviceitem.ITINERARY);
            InvoiceSetting existItineraryrefundSetting = invoiceSettingMapping.get(Serviceitem.TICKREFUND);
            /*
             * 如情况二：只有携程的开票数据，该平台只设置了包含服务费的开票设置，不含保险设置，则将该平台所有的保险，填充到机票费里面
             */
            Map<String, List<Serviceitem>> combineInvoice = invoiceSettingMapping.values()
                    .stream().collect(Collectors.groupingBy(
                            v -> v.getBrief() + "_" + v.getInvoiceType() + "_" + v.getDiscountRate(),
                            Collectors.mapping(InvoiceSetting::getServiceItem, Collectors.toList())));

            // Each combineInvoice key, brief_invoiceType_rate such as "B_T_9", becomes one bill
            // per group. Service items whose settings share all three values, such as TICKET and
            // INSURANCE, are listed under the same key and summed into that one bill.
            for (Map.Entry<String, List<Serviceitem>> entry1 : combineInvoice.entrySet()) {
                logger.info("key=" + entry1.getKey());
            }

            // Fetched once per group and used to number each new bill created in it.
            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            // Each settlement is split by service item and adds one relation row to every combined
            // bill it reaches.
            for (DynamicObject settle : entrySet.getValue()) {
                String ticketStatus = null;
                BigDecimal settleTotalTax = BigDecimal.ZERO;
                BigDecimal airportprice = BigDecimal.ZERO;
                BigDecimal otheramount = BigDecimal.ZERO;
                // Ticket status, airport fee and change fee are read only for plane checking
                // bills; for other forms ticketStatus stays null, so ITINERARY and TICKREFUND
                // items never apply to them.
                if ("er_planecheckingbill".equals(settle.getString("formid"))) {
                    ticketStatus = settle.getString("ticketstatus");
                    airportprice = settle.getBigDecimal("airportprice"); //机建费
                    otheramount = ifnull(settle.getBigDecimal("otheramount")); // 退改签机票手续费
                }

                BigDecimal totalAmount = settle.getBigDecimal("totalamount");
                //机票含税
                BigDecimal orderamounttax = ifnull(settle.getBigDecimal("orderamounttax"));
                BigDecimal serviceAmount = BigDecimal.ZERO;
                BigDecimal serviceamounttax = BigDecimal.ZERO;
                BigDecimal insuranceAmount = BigDecimal.ZERO;
                // The service fee is split out only when the platform has a SERVICE setting;
                // otherwise it stays inside ticketAmount.
                if (existServiceSetting != null) {
                    serviceAmount = settle.getBigDecimal("servicefee");
                    serviceamounttax = ifnull(settle.getBigDecimal("serviceamounttax"));
                }
                // Insurance is split out only when an INSURANCE setting exists and the
                // settlement's entity type has an assuranceamount property.
                if (existInsuranceSetting != null) {
                    //获取自定义属性集合
                    DataEntityPropertyCollection properties = settle.getDataEntityType().getProperties();
                    //如果集合中有此属性则取出此字段数据
                    if (properties.containsKey("assuranceamount")) {
                        insuranceAmount = ifnull(settle.getBigDecimal("assuranceamount"));
                    }
                }
                // ticketAmount is what is left after the split items: a total of 1200 with service
                // fee 20 and insurance 30 gives 1150, and without those settings the full 1200
                // counts as ticket amount.
                BigDecimal ticketAmount = totalAmount.subtract(serviceAmount).subtract(insuranceAmount);

                // Each pass builds this settlement's share of one combined bill. total and
                // totaltax add up the items, while brief, invoiceType and systemTaxRate end up the
                // same for every item because they form the combine key.
                combineLoop:
                for (Map.Entry<String, List<Serviceitem>> entry : combineInvoice.entrySet()) {
                    logger.info("进入服务项目循环");
                    List<Serviceitem> serviceItems = entry.getValue();
                    String serviceItem = "";
                    BigDecimal total = BigDecimal.ZERO;
                    BigDecimal totaltax = BigDecimal.ZERO;
                    BigDecimal systemTaxRate = BigDecimal.ZERO;
                    String brief = "";
                    String invoiceType = "";
                    logger.info("进入服务项目循环 serviceItems {}", JSON.toJSONString(serviceItems));
                    for (Serviceitem item : serviceItems) {
                        // Each branch adds its amount and tax using the matching setting. An item
                        // that matches none of the branches adds no amount but is still named in
                        // serviceItem.
                        if (item == Serviceitem.TICKET && existTicketSetting != null) {
                            total = total.add(ticketAmount);
                            logger.info("进入服务项目循环 TICKET {}", total);
                            systemTaxRate = existTicketSetting.getDiscountRate();
                            // Tax is treated as included in the amount: amount × r/100 ÷ (1 +
                            // r/100), rounded to two places half up. For example, 1090 at rate 9
                            // gives 98.1 ÷ 1.09 = 90.00.
                            orderamounttax = ticketAmount.multiply(systemTaxRate.divide(BigDecimal.valueOf(100)))
                                    .divide(BigDecimal.ONE.add(systemTaxRate.divide(BigDecimal.valueOf(100))), 2, RoundingMode.HALF_UP);
                            totaltax = totaltax.add(orderamounttax);
                            brief = existTicketSetting.getBrief();
                            invoiceType = existTicketSetting.getInvoiceType();
                        } else if (item == Serviceitem.SERVICE && existServiceSetting != null) {
                            total = total.add(serviceAmount);
                            logger.info("进入服务项目循环 SERVICE {}", total);
                            systemTaxRate = existServiceSetting.getDiscountRate();
                            serviceamounttax = serviceAmount.multiply(systemTaxRate.divide(BigDecimal.valueOf(100)))
                                    .divide(BigDecimal.ONE.add(systemTaxRate.divide(BigDecimal.valueOf(100))), 2, RoundingMode.HALF_UP);
                            totaltax = totaltax.add(serviceamounttax);
                            brief = existServiceSetting.getBrief();
                            invoiceType = existServiceSetting.getInvoiceType();
                        } else if (item == Serviceitem.INSURANCE && existInsuranceSetting != null) {
                            total = total.add(insuranceAmount);
                            logger.info("进入服务项目循环 INSURANCE {}", total);
                            systemTaxRate = existInsuranceSetting.getDiscountRate();
                            totaltax = totaltax.add(insuranceAmount.multiply(systemTaxRate.divide(BigDecimal.valueOf(100)))
                                    .divide(BigDecimal.ONE.add(systemTaxRate.divide(BigDecimal.valueOf(100))), 2, RoundingMode.HALF_UP));
                            brief = existInsuranceSetting.getBrief();
                            invoiceType = existInsuranceSetting.getInvoiceType();
                        } else if (item == Serviceitem.ITINERARY && existItinerarySetting != null) {
                            if ("USED".equals(ticketStatus) || "CHANGED".equals(ticketStatus)) { //只有已使用或已改签的单据才开具行程单
                                // The itinerary amount leaves out the change fee: a ticket amount
                                // of 1150 with otheramount 50 adds 1100. Its tax is computed from
                                // ticket price plus fuel price, not from that amount.
                                total = total.add(ticketAmount.subtract(otheramount));
                                logger.info("进入服务项目循环 ITINERARY {}", total);
                                systemTaxRate = existItinerarySetting.getDiscountRate();
                                BigDecimal ticketprice = settle.getBigDecimal("ticketprice"); //付款机票款
                                BigDecimal fuelprice = settle.getBigDecimal("fuelprice"); // 付款燃油费
                                orderamounttax = (ticketprice.add(fuelprice)).multiply(systemTaxRate.divide(BigDecimal.valueOf(100)))
                                        .divide(BigDecimal.ONE.add(systemTaxRate.divide(BigDecimal.valueOf(100))), 2, RoundingMode.HALF_UP);
                                totaltax = totaltax.add(orderamounttax);
                                brief = existItinerarySetting.getBrief();
                                invoiceType = existItinerarySetting.getInvoiceType();
                            } else {
                                // continue combineLoop drops this combined bill for the settlement
                                // entirely: amounts gathered for earlier items under the same key
                                // are discarded and no relation row is made.
                                continue combineLoop;
                            }
                        } else if (item == Serviceitem.TICKREFUND && existItineraryrefundSetting != null) {
                            if ("REFOUND".equals(ticketStatus)) { //只有已退单，才生成退票申请单
                                total = total.add(ticketAmount);
                                logger.info("进入服务项目循环 ITINERARY {}", total);
                                systemTaxRate = existItineraryrefundSetting.getDiscountRate();
                                orderamounttax = ticketAmount.multiply(systemTaxRate.divide(BigDecimal.valueOf(100)))
                                        .divide(BigDecimal.ONE.add(systemTaxRate.divide(BigDecimal.valueOf(100))), 2, RoundingMode.HALF_UP);
                                totaltax = totaltax.add(orderamounttax);
                                brief = existItineraryrefundSetting.getBrief();
                                invoiceType = existItineraryrefundSetting.getInvoiceType();
                            } else {
                                // Same rule as above: a settlement that is not refunded gets no
                                // share of a bill that contains TICKREFUND.
                                continue combineLoop;
                            }
                        }
                        // Item names are joined with a leading comma, which replaceFirst strips
                        // when the text is stored.
                        serviceItem = serviceItem + "," + item.getName();
                    }
                    DynamicObject invoiceDynamic = invoiceTemp.get(entry.getKey());
                    if (invoiceDynamic == null) { //表明第一次使用，需要生成发票对象
                        logger.info("创建发票对象");
                        invoiceDynamic = invoiceDao.getEmptyDynamicObject();
                        // Takes the next pre-allocated id; the relation rows refer to the bill
                        // through this id.
                        invoiceDynamic.set("id", ids[index++]);
                        invoiceDynamic.set("server", keys[0]);
                        invoiceDynamic.set("billstatus", "A");
                        invoiceDynamic.set("operationType", keys[1]);
                        // Batch and account come from key parts 2 and 3; part 4 is the company id,
                        // stored as expcommitcomnum and passed to the code rule below.
                        if (keys.length > 3) {
                            invoiceDynamic.set("batchno", keys[2]);
                            invoiceDynamic.set("accountid", keys[3]);
                        }
                        invoiceDynamic.set("expcommitcomnum", keys[4]);
                        invoiceDynamic.set("invoicedate", createDate);
                        invoiceDynamic.set("currency", settle.get("currency"));
                        invoiceDynamic.set("createtime", createDate);
                        invoiceDynamic.set("creator", userId);
                        invoiceDynamic.set("invoicestatus", "1");
                        invoiceDynamic.set("invoicestatustime", createDate);
                        invoiceDynamic.set("settleamountwithtax", total);
                        invoiceDynamic.set("settleamounttax", totaltax);
                        invoiceDynamic.set("totalamount", total);
                        invoiceDynamic.set("serviceitem", serviceItem.replaceFirst(",", ""));
                        invoiceDynamic.set("invoiceType", invoiceType);
                        invoiceDynamic.set("systemtaxrate", systemTaxRate);
                        invoiceDynamic.set("invoiceheadnametype", brief);
                        // The bill number comes from the code rule of the invoice entity,
                        // evaluated against the object after the fields above are filled, with the
                        // group's company id.
                        CodeRuleInfo codeRuleInfo = codeRuleService.getCodeRule(invoiceDynamic.getDataEntityType().getName(), invoiceDynamic, keys[4]);
                        invoiceDynamic.set("billno", codeRuleService.getNumber(codeRuleInfo, invoiceDynamic));
                        // When the name of the supplier constant ends with the server value,
                        // ignoring case, the third-party id is batch number, "&" and service
                        // items; otherwise it is the bill's own primary key.
                        if (StringUtils.endsWithIgnoreCase(Supplier.CHAILVYIHAO.name(), server)) {
                            invoiceDynamic.set("trdinvoiceid", invoiceDynamic.getString("batchno") + "&" + invoiceDynamic.getString("serviceitem"));
                        } else {
                            invoiceDynamic.set("trdinvoiceid", invoiceDynamic.getPkValue());
                        }

                        putInvoiceTemp(invoiceTemp, entry.getKey(), invoiceDynamic, settle);
                    } else {
                        // Later settlements of the group add their item totals and tax to the
                        // existing bill; billno, rate and type keep the values set at creation.
                        invoiceDynamic.set("totalamount", invoiceDynamic.getBigDecimal("totalamount").add(total));
                        invoiceDynamic.set("settleamountwithtax", invoiceDynamic.getBigDecimal("settleamountwithtax").add(total));
                        invoiceDynamic.set("settleamounttax", invoiceDynamic.getBigDecimal("settleamounttax").add(totaltax));
                    }

                    List<DynamicObject> subInvoiceList = invoiceSubTemp.get(entry.getKey());
                    if (subInvoiceList == null) {
                        subInvoiceList = new ArrayList<>();
                        invoiceSubTemp.put(entry.getKey(), subInvoiceList);
                    }
                    // The relation row records this settlement's share of the bill (amount, tax,
                    // rate and order base), linked by the invoice id and bill number.
                    DynamicObject invoiceRelDyn = invoiceSettleRelDao.getEmptyDynamicObject();
                    invoiceRelDyn.set("invoiceid", invoiceDynamic.get("id"));
                    invoiceRelDyn.set("invoicebillno", invoiceDynamic.get("billno"));
                    invoiceRelDyn.set("settleid", settle.getPkValue());
                    invoiceRelDyn.set("serviceitem", serviceItem.replaceFirst(",", ""));
                    invoiceRelDyn.set("totalamount", total);
                    invoiceRelDyn.set("taxamount", totaltax);
                    invoiceRelDyn.set("currency", settle.get("currency"));
                    invoiceRelDyn.set("systemtaxrate", systemTaxRate);
                    invoiceRelDyn.set("settleformid", settle.getDataEntityType().getName());
                    invoiceRelDyn.set("allorderbase", settle.get("allorderbase"));
                    // settleTotalTax sums this settlement's tax over every combined bill it
                    // reached, and ends up in the settlement's totaltax.
                    settleTotalTax = settleTotalTax.add(totaltax);
                    subInvoiceList.add(invoiceRelDyn);
                }

                // settle_new receives every settlement processed in a group that had settings,
                // even when all of its items were skipped.
                List<DynamicObject> settleDynList = waitSaveDynamic.get(KEY_SETTLE_NEW);
                if (settleDynList == null) {
                    settleDynList = new ArrayList<>();
                    waitSaveDynamic.put(KEY_SETTLE_NEW, settleDynList);
                }
                //修改已开票状态
                settle.set("hasinvoice", "2");
                settle.set("totaltax", settleTotalTax);
                settleDynList.add(settle);
            }
            List<DynamicObject> invoiceList = waitSaveDynamic.get(KEY_INVOICE);
            if (invoiceList == null) {
                invoiceList = new ArrayList<>();
                waitSaveDynamic.put(KEY_INVOICE, invoiceList);
            }

            // The logged count covers bills kept from earlier groups only; this group's bills are
            // added below.
            logger.info("可开发票单据数量" + invoiceList.size());
            // Bills are checked only after every settlement of the group has been summed, so the
            // sign rule applies to each bill's group total: negative cancels the run, positive
            // keeps the bill, zero drops it.
            for (Map.Entry<String, DynamicObject> temp : invoiceTemp.entrySet()) {
                DynamicObject invoice = temp.getValue();
                String key = temp.getKey();
                BigDecimal totoalTemp = invoice.getBigDecimal("totalamount");
                // A negative total sets isCancel and replaces the message with the order numbers
                // of every settlement in this group. It then returns at once, leaving later groups
                // unprocessed, and doExecute saves nothing.
                if (totoalTemp.compareTo(BigDecimal.ZERO) < 0) {
                    isCancel = true;
                    operationResult.setSuccess(false);
                    StringBuilder sb = new StringBuilder();
                    List<DynamicObject> checkingBills = entrySet.getValue();
                    sb.append(ResManager.loadKDString("选中记录 [", "GenerateInvoiceAssistantNew_9", "fi-er-business"));
                    for (DynamicObject checkingBill : checkingBills) {
                        sb.append(',');
                        sb.append(checkingBill.getString("ordernum"));
                    }
                    sb.append(ResManager.loadKDString("] 生成的开票申请单开票金额不大于0，请重新选择", "GenerateInvoiceAssistantNew_10", "fi-er-business"));
                    // Removes the comma written before the first order number.
                    String ckBillStr = sb.toString().replaceFirst(",", "");
                    logger.info("选中记录生成的开票申请单开票金额不大于0，请重新选择");
                    operationResult.setMessage(ckBillStr);
                    return;
                } else if (totoalTemp.compareTo(BigDecimal.ZERO) > 0) {
                    invoiceList.add(invoice);
                    // The success text is set only when no message exists yet, so an earlier
                    // missing-setting message is kept.
                    if (StringUtils.isBlank(operationResult.getMessage())) {
                        logger.info("开票成功");
                        operationResult.setMessage(ResManager.loadKDString("开票成功", "GenerateInvoiceAssistantNew_2", "fi-er-business"));
                    }
                } else if (totoalTemp.compareTo(BigDecimal.ZERO) == 0) {
                    // Dropping the relation rows keeps the links from pointing at a bill that is
                    // not saved; the settlements stay in settle_new, and this message replaces
                    // whatever text was set before.
                    invoiceSubTemp.remove(key);
                    logger.info("开票成功，其中部分服务项目金额为0，未生成开票申请单。");
                    operationResult.setMessage(ResManager.loadKDString("开票成功，其中部分服务项目金额为0，未生成开票申请单。", "GenerateInvoiceAssistantNew_3", "fi-er-business"));
                }
            }

            List<DynamicObject> invoiceRelList = waitSaveDynamic.get(KEY_INVOICE_REL);
            if (invoiceRelList == null) {
                invoiceRelList = new ArrayList<>();
                waitSaveDynamic.put(KEY_INVOICE_REL, invoiceRelList);
            }
            // Relation rows of the bills kept for this group are moved into the shared list that
            // doExecute saves.
            if (invoiceSubTemp != null && invoiceSubTemp.size() > 0) {
                for (List<DynamicObject> invoiceSub : invoiceSubTemp.values()) {
                    invoiceRelList.addAll(invoiceSub);
                }
            }
        }
    }

    /**
     * 将生成的发票对象放入中间表
     */
    protected void putInvoiceTemp(Map<String, DynamicObject> invoiceTemp, String key, DynamicObject invoiceDynamic, DynamicObject settle) {
        // Registers the new bill under its combine key, so later settlements of the same group add
        // to it instead of creating another.
        invoiceTemp.put(key, invoiceDynamic);
    }

    /**
     * Turns a missing amount into zero, so the additions and subtractions in generation do not
     * meet null.
     */
    protected BigDecimal ifnull(BigDecimal amount) {
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        return amount;
    }

    /**
     * Used by filter for one server and one operation type: it queries enabled settings whose isp
     * is in servers, keeps entry rows with a matching operation type, and keys the result by isp
     * alone.
     */
    protected Map<String, List<InvoiceSetting>> getInvoiceSetting(Set<String> servers, Set<Long> expDept, String operationType) {

        Map<String, List<InvoiceSetting>> result = new HashMap<>();
        final DynamicObject[] invoiceSettings = ErDaoFactory.getInstance("er_invoicesetting").query(new QFilter("isp", "in", servers).and(new QFilter("enable", "=", "1")));
        Stream.of(invoiceSettings).forEach(invoiceSetting -> {
            DynamicObjectCollection collection = invoiceSetting.getDynamicObjectCollection("entryentity");
            collection.forEach(v -> {
                if (operationType.equals(v.getString("operationtype"))) {
                    String key = invoiceSetting.getString("isp");
                    InvoiceSetting temp = new InvoiceSetting();
                    temp.setDiscountRate(v.getBigDecimal("deductrate"));
                    temp.setBrief(v.getString("brief"));
                    temp.setInvoiceType(v.getString("invoicetype"));
                    temp.setServiceItem(Serviceitem.getItem(v.getString("serviceitem")));
                    temp.setOperateType(operationType);
                    List<InvoiceSetting> InvoiceSettingList = result.get(key);
                    if (InvoiceSettingList == null) {
                        InvoiceSettingList = new ArrayList<>();
                        InvoiceSettingList.add(temp);
                        result.put(key, InvoiceSettingList);
                    } else {
                        InvoiceSettingList.add(temp);
                    }
                }
            });
        });
        return result;
    }

    /**
     * Same query for several operation types: an entry row is kept once for each type it matches
     * and is keyed by isp plus type, so isp "S" and type "01" give "S01", the key that generation
     * looks up as server + operationtype.
     */
    protected Map<String, List<InvoiceSetting>> getInvoiceSetting(Set<String> servers, Set<Long> expDept, Set<String> operationTypes) {

        Map<String, List<InvoiceSetting>> result = new HashMap<>();
        final DynamicObject[] invoiceSettings = ErDaoFactory.getInstance("er_invoicesetting").query(
                new QFilter("isp", "in", servers).and(new QFilter("enable", "=", "1")));
        Stream.of(invoiceSettings).forEach(invoiceSetting -> {
            DynamicObjectCollection collection = invoiceSetting.getDynamicObjectCollection("entryentity");
            collection.forEach(v -> {
                for (String operationType : operationTypes) {
                    if (operationType.equals(v.getString("operationtype"))) {
                        String key = invoiceSetting.getString("isp");
                        InvoiceSetting temp = new InvoiceSetting();
                        temp.setDiscountRate(v.getBigDecimal("deductrate"));
                        temp.setBrief(v.getString("brief"));
                        temp.setInvoiceType(v.getString("invoicetype"));
                        temp.setServiceItem(Serviceitem.getItem(v.getString("serviceitem")));
                        temp.setOperateType(operationType);
                        List<InvoiceSetting> InvoiceSettingList = result.get(key + operationType);
                        if (InvoiceSettingList == null) {
                            InvoiceSettingList = new ArrayList<>();
                            InvoiceSettingList.add(temp);
                            result.put(key + operationType, InvoiceSettingList);
                        } else {
                            InvoiceSettingList.add(temp);
                        }
                    }
                }
            });
        });
        return result;
    }

    /**
     * 缓存发票设置
     */
    protected static class InvoiceSetting {
        /**
         * Part of the combine key, and stored as invoiceheadnametype on the bill.
         */
        protected String brief;
        protected String invoiceType;
        /**
         * Read from the entry's deductrate and used as a percentage: the tax formulas divide it by
         * 100.
         */
        protected BigDecimal discountRate;
        /**
         * Parsed from the entry's serviceitem text; settings are de-duplicated and matched to
         * settlement amounts by this value.
         */
        protected Serviceitem serviceItem;
        protected String operateType;


        public BigDecimal getDiscountRate() {
            return discountRate;
        }

        public void setDiscountRate(BigDecimal discountRate) {
            this.discountRate = discountRate;
        }

        public String getOperateType() {
            return operateType;
        }

        public void setOperateType(String operateType) {
            this.operateType = operateType;
        }

        public String getBrief() {
            return brief;
        }

        public void setBrief(String brief) {
            this.brief = brief;
        }

        public String getInvoiceType() {
            return invoiceType;
        }

        public void setInvoiceType(String invoiceType) {
            this.invoiceType = invoiceType;
        }

        public Serviceitem getServiceItem() {
            return serviceItem;
        }

        public void setServiceItem(Serviceitem serviceItem) {
            this.serviceItem = serviceItem;
        }
    }

    /**
     * 结算生成发票过滤
     */
    protected void filter() {

        // Each rejection reason keeps its own message list; their sizes become failCount and their
        // contents become the error message.
        List<String> balanceCount = new ArrayList<>();
        List<String> statusCount = new ArrayList<>();
        List<String> varCount = new ArrayList<>();
        List<String> hasInvoice = new ArrayList<>();
        List<String> unusedCount = new ArrayList<>();

        // Checks run in order, and the first failing one rejects the settlement. isbalance "3" is
        // skipped without a message, "2" is reported as unbalanced, and a bill status other than
        // "C" is reported as unaudited.
        for (DynamicObject settle : settleDynamics) {
            if ("3".equals(settle.getString("isbalance"))) {
                continue;
            }
            if ("2".equals(settle.getString("isbalance"))) {
                balanceCount.add(String.format(
                        ResManager.loadKDString("结算单号%s:未对平", "GenerateInvoiceAssistantNew_4", "fi-er-business"), settle.getString("ordernum")));
                operationResult.setSuccess(false);
                continue;
            }

            if (!"C".equals(settle.getString("billstatus"))) {
                statusCount.add(String.format(
                        ResManager.loadKDString("结算单号%s:未审核", "GenerateInvoiceAssistantNew_5", "fi-er-business"), settle.getString("ordernum")));
                operationResult.setSuccess(false);
                continue;
            }

            // The settlemain company decides whether the expense claim must be approved first;
            // when its parameter is 1, an unapproved order base rejects the settlement.
            Long companyId = ErCommonUtils.getPk(settle.getDynamicObject("settlemain"));
            int enableValue = ErCommonUtils.getEnableInvoiceAfterReimburse(companyId);
            if (1 == enableValue && !settle.getBoolean("allorderbase.isapprove")) {
                varCount.add(String.format(
                        ResManager.loadKDString("结算单号%s:差旅报销单还未审批通过", "GenerateInvoiceAssistantNew_6", "fi-er-business"), settle.getString("ordernum")));
                operationResult.setSuccess(false);
                continue;
            }

            HashSet<String> serverSet = new HashSet<>();
            String server = settle.getString("server");
            String operationType = settle.getString("operationtype");
            serverSet.add(server);
            // Settlements whose server and operation type have no enabled setting are left out
            // silently: no message, and the result is not changed.
            Map<String, List<InvoiceSetting>> invoiceSetMap = getInvoiceSetting(serverSet, null, operationType);
            if (!invoiceSetMap.isEmpty()) {
                Map<Serviceitem, InvoiceSetting> invoiceSettings = invoiceSetMap.get(server).stream()
                        .collect(Collectors.toMap(InvoiceSetting::getServiceItem, Function.identity(), (entity1, entity2) -> entity1));

                /*
                 * 如果没有行程单设置，不判断机票是否已使用
                 */
                if (invoiceSettings.get(Serviceitem.ITINERARY) != null) {
                    String ticketStatus = settle.getString("ticketstatus");
                    if ("UNUSED".equals(ticketStatus) || ticketStatus.isEmpty()) {
                        unusedCount.add(String.format(
                                ResManager.loadKDString("结算单号%s:机票使用状态为未使用", "GenerateInvoiceAssistantNew_7", "fi-er-business"), settle.getString("ordernum")));
                        operationResult.setSuccess(false);
                        continue;
                    }
                }

                // Accepted settlements accumulate under "settle" for groupSettleDynamic.
                List<DynamicObject> settleList = waitSaveDynamic.get(KEY_SETTLE);
                if (settleList == null) {
                    settleList = new ArrayList<>();
                    waitSaveDynamic.put(KEY_SETTLE, settleList);
                }

                settleList.add(settle);
            }
        }

        // Any accepted settlement that already has a relation row is reported as invoiced. It
        // stays in the list, but the unsuccessful result stops doExecute before generation.
        List<DynamicObject> settlesDyn = waitSaveDynamic.get(KEY_SETTLE);
        if (settlesDyn != null) {
            Set<Long> settleids = settlesDyn.stream()
                    .map(v -> (v.getLong("id"))).collect(Collectors.toSet());
            final DynamicObject[] invoiceSettleRel = ErDaoFactory.getInstance("er_invoicesettle_rel").query("id, settleid", new QFilter("settleid", "in", settleids));
            if (invoiceSettleRel != null && invoiceSettleRel.length > 0) {
                Set<Long> hasInvoceSettleIds = Stream.of(invoiceSettleRel).map(v -> v.getLong("settleid")).collect(Collectors.toSet());
                settlesDyn.forEach(settle -> {
                    if (hasInvoceSettleIds.contains(settle.getLong("id"))) {
                        hasInvoice.add(String.format(
                                ResManager.loadKDString("结算单号%s:已完成开票", "GenerateInvoiceAssistantNew_8", "fi-er-business"), settle.getString("ordernum")));
                    }
                });
            }
        }
        if (hasInvoice.size() > 0) {
            operationResult.setSuccess(false);
        }
        // The message is a heading followed by each non-empty list printed as "[a, b]". Every
        // comma, including those inside the message texts, becomes a semicolon, and brackets are
        // removed, so "[x, y];" turns into "x; y;".
        if (!operationResult.isSuccess()) {
            failCount = balanceCount.size() +
                    statusCount.size() +
                    varCount.size() +
                    hasInvoice.size() +
                    unusedCount.size();
            StringBuilder errMsg = new StringBuilder();
            if (balanceCount.size() > 0) {
                errMsg.append(balanceCount).append(";");
            }
            if (statusCount.size() > 0) {
                errMsg.append(statusCount).append(";");
            }
            if (varCount.size() > 0) {
                errMsg.append(varCount).append(";");
            }
            if (hasInvoice.size() > 0) {
                errMsg.append(hasInvoice);
            }
            if (unusedCount.size() > 0) {
                errMsg.append(unusedCount);
            }
            errMsg.insert(0, ResManager.loadKDString("开票失败信息", "GenerateInvoiceAssistantNew_11", "fi-er-business"));
            logger.info(errMsg.toString());
            operationResult.setMessage(errMsg.toString().replaceAll(",", ";").replaceAll("\\[", "").replaceAll("\\]", ""));
        }
    }

    /**
     * Returns the shared result after turning a null message into an empty string.
     */
    public OperationResult getOperationResult() {
        String msg = "";
        String operationMsg = operationResult.getMessage();
        if (operationMsg == null) {
            operationMsg = "";
        }

        operationResult.setMessage(msg + operationMsg);
        return operationResult;
    }

    /**
     * True once a negative bill total has cancelled the run, in which case nothing was saved.
     */
    public boolean isCancel() {
        return isCancel;
    }
}
