/*
 * Builds ORM query filters that limit which upstream bills and entries a form may pick as sources,
 * and removes write-off entry rows from a form's data model when the payee or cost company no
 * longer matches. getPublicUpBill chooses a base condition by bill type, then adds the scope
 * filter from getPublicUpBillQfilter, which is driven by a per-company parameter;
 * getBusinessFilter reuses that scope filter. getContractCostCompanyFilter reads the same
 * parameter. The getOnWay* methods load downstream bills, gather the upstream ids their entries
 * reference, and turn them into a "not in" filter. Several builders return null when nothing
 * applies, so callers must check before combining. All methods are static, read only the passed
 * model or arguments, and share nothing but the logger.
 */
package kd.fi.er.business.pub;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.model.EntityInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 获取公共单据
 */
public class PublicUpBillUtil {

    /**
     * Used only by getProjectHasOnWayBills to log its input.
     */
    private static Log logger = LogFactory.getLog(PublicUpBillUtil.class);

    /**
     * Returns null when formId is not a prepay, cost-estimate or public-reimburse bill, because
     * the base filter stays null and the scope filter is only attached to a non-null base. In the
     * public-reimburse branch detailtype is dereferenced with equals, so it must not be null
     * there.
     */
    public static QFilter getPublicUpBill(String formId, Long wlunit, Long applier, Long companyId, Long costCompanyId, String detailtype, String reimbursetype, boolean filterSup) {
        QFilter qFilter = null;
        // 费用页签 费用承担公司
        String sourceCostCompanyName = "expenseentryentity.entrycostcompany";
        String costCompanyName = "costcompany";
        if (ErEntityTypeUtils.isPrePayBill(formId)) {
            // Prepay sources need entries with a positive loanable amount on bills in status E.
            qFilter = new QFilter("expenseentryentity.canloanamount", ">", BigDecimal.ZERO).and("billstatus", "=", "E");
            if (wlunit != null) {
                // filterSup = false 时，同时匹配未指定往来单位的分录
                if(!filterSup){
                    // The value returned by or() and and() is not kept here, so these calls rely
                    // on their effect on the receiving filter. Example: wlunit 1001 with filterSup
                    // false gives entrywlunit = 1001 or entrywlunit = 0. With filterSup true it
                    // gives only entrywlunit = 1001.
                    QFilter unitQF = new QFilter("expenseentryentity.entrywlunit", "=", wlunit);
                    unitQF.or(new QFilter("expenseentryentity.entrywlunit", "=", 0));
                    qFilter.and(unitQF);
                }else{
                    qFilter.and("expenseentryentity.entrywlunit","=", wlunit);
                }
            }
        } else if (ErEntityTypeUtils.isCostEstimateBill(formId)) {
            // Cost-estimate sources need a positive balance, status E and the apply-bill detail
            // type.
            qFilter = new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO).and("billstatus", "=", "E")
                    .and("detailtype", "=", "biztype_applybill");
        } else if (ErEntityTypeUtils.isPublicReimburseBill(formId)) {
            // An always-true base condition, so the optional conditions below can be and-ed
            // without a null check.
            qFilter = new QFilter("1", "=", 1);
            if (wlunit != null) {
                // filterSup = false 时，同时匹配未指定往来单位的分录
                if(!filterSup){
                    QFilter unitQF = new QFilter("expenseentryentity.entrywlunit","=", wlunit);
                    unitQF.or(new QFilter("expenseentryentity.entrywlunit","=", 0));
                    qFilter.and(unitQF);
                }else{
                    qFilter.and("expenseentryentity.entrywlunit","=", wlunit);
                }
            }
            // 项目类型：匹配有余额且已审核的事项申请单
            if (detailtype.equals("biztype_project")) {
                qFilter = qFilter.and(new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO)
                        .and("billstatus", "=", "E")
                        .and("detailtype", "=",  "biztype_applybill"));
            }
            // For either estimate type, the source detail type depends on reimbursetype. "asset",
            // compared without regard to case, selects the asset apply bill; any other value, null
            // included, selects the plain apply bill.
            if ((detailtype.equals("biztype_estimate") || detailtype.equals("biztype_contractestimate"))) {
                if(StringUtils.equalsIgnoreCase(reimbursetype, "asset")){
                	qFilter = qFilter.and(new QFilter("detailtype", "=", "biztype_applyassetbill"));
                }else{
                	qFilter = qFilter.and(new QFilter("detailtype", "=", "biztype_applybill"));
                }
                // Read per companyId. Only the value "0" changes the filter; any other value, or
                // none, adds no relatedbiz condition.
                String relationContract = SystemParamterUtil.getRelationContract(companyId);
                // 参数为 0 时，合同预算只关联合同业务单据，其他预算只关联非合同业务单据
                if ("0".equals(relationContract)) {
                    if(detailtype.equals("biztype_contractestimate")){
                        qFilter = qFilter.and(new QFilter("relatedbiz", "=", "biztype_contract"));
                    } else {
                        qFilter = qFilter.and(new QFilter("relatedbiz", "!=", "biztype_contract"));
                    }
                }
            }

        }
        // The scope filter always compares the entry-level cost company field, never the header
        // costcompany field.
        QFilter q = getPublicUpBillQfilter(applier, companyId, costCompanyId, sourceCostCompanyName);
        if (q != null && qFilter != null){
            qFilter.and(q);
        }

        return qFilter;
    }



    /**
     * Returns null when companyId is null, when the parameter is blank, or when its value is not
     * one of "1" to "5". Wrapping companyId in an Optional means the parameter lookup only runs
     * for a non-null id; otherwise the RefObject keeps no value and the blank check returns early.
     */
    public static QFilter getPublicUpBillQfilter(Long applier, Long companyId, Long costCompanyId, String sourceCostCompanyName) {
        QFilter qFilter = null;
        RefObject<String> refObject = new RefObject<>();
        Optional.ofNullable(companyId)
                .ifPresent(t->
                        refObject.setValue(SystemParamterUtil.getPublicupbillrange(companyId))
                );
        String sysParamValue = refObject.getValue();
        if (StringUtils.isBlank(sysParamValue)) {
            return qFilter;
        }
        switch (sysParamValue) {
            case "1":
                // "in" against a one-element list tests whether applier is among the projectower
                // values. The applier test is then or-ed, and the cost-company test is and-ed onto
                // the same filter in that order.
                qFilter = new QFilter("projectower.FBASEDATAID_id", "in", Collections.singletonList(applier));
                qFilter.or("applier", "=", applier);
                qFilter.and(sourceCostCompanyName, "=", costCompanyId);
                break;
            case "2":
                qFilter = new QFilter("projectower.FBASEDATAID_id", "in", Collections.singletonList(applier));
                qFilter.or("applier", "=", applier);
                // Case "2" keeps the owner-or-applier test but limits by the header company
                // instead of the entry cost company.
                qFilter.and("company", "=", companyId);
                break;
            case "3":
                // Cases "3" and "4" ignore the applier and limit only by company or by entry cost
                // company.
                qFilter = new QFilter("company", "=", companyId);
                break;
            case "4":
                qFilter = new QFilter(sourceCostCompanyName, "=", costCompanyId);
                break;
            case "5":
                // Case "5" limits only by owner or applier, with no company condition.
                qFilter = new QFilter("projectower.FBASEDATAID_id", "in", Collections.singletonList(applier));
                qFilter.or("applier", "=", applier);
                break;
        }
        return qFilter;
    }

    /**
     * 收款单位改变时，删除费用单据冲销明细
     * @param view
     */
    public static void deleteEntryByBillpayerChanged(IFormView view) {
        // Clears every writeoffapply row, whatever the payee. Then, if a payee is set, removes the
        // writeoffmoney rows whose source entry unit differs from it. With no payee only the first
        // step runs.
        IDataModel model = view.getModel();
        DynamicObjectCollection expenseentryentity = model.getDataEntity().getDynamicObjectCollection("expenseentryentity");
        view.getModel().deleteEntryData("writeoffapply");

        Object billpayeridObj = model.getValue("billpayerid");
        if (billpayeridObj != null) {
            Object billpayerid = ((DynamicObject) billpayeridObj).getPkValue();
            DynamicObjectCollection writeOffMoneyEntries = model.getDataEntity().getDynamicObjectCollection("writeoffmoney");
            // Indexes are gathered first and deleted in one call, so row positions do not shift
            // while the loop is still reading.
            List<Integer> indexToRemoveLst = new ArrayList<>(writeOffMoneyEntries.size());
            for (int i = 0; i < writeOffMoneyEntries.size(); i++) {
                DynamicObject entry = writeOffMoneyEntries.get(i);
                Object srcentrywlunit_id = entry.get("srcentrywlunit_id");
                // Compared with equals against the payee's primary key, so a row with no unit id
                // is also removed. Example: units [5, 7, 5] with payee 5 give indexes [1].
                if (!billpayerid.equals(srcentrywlunit_id)) {
                    indexToRemoveLst.add(i);
                }
            }
            int[] array = indexToRemoveLst.stream().mapToInt(v -> v).toArray();
            view.getModel().deleteEntryRows("writeoffmoney", array);
        }
    }

    public static QFilter getContractCostCompanyFilter(Long costCompany, Long company){
        QFilter qFilter = null;
        // Unlike getPublicUpBillQfilter, there is no blank check here. A null parameter value
        // makes the String switch throw a NullPointerException.
        String sysParamValue = SystemParamterUtil.getPublicupbillrange(company);
        switch(sysParamValue){
            case "1":
                // Values "1" and "4" match the contract's financial accounting org to the cost
                // company. "2" and "3" match the contract's org to the company. "5" and any other
                // value return null.
                qFilter = new QFilter("contract.fiaccountorg.id", "=", costCompany);
                break;
            case "2":
                qFilter = new QFilter("contract.org.id", "=", company);
                break;
            case "3":
                qFilter = new QFilter("contract.org.id", "=", company);
                break;
            case "4":
                qFilter = new QFilter("contract.fiaccountorg.id", "=", costCompany);
        }
        return qFilter;
    }

    /**
     * Loads the downstream entity named by info and returns the upstream ids held in the entries
     * of its bills. Only bills whose status is one of the listed codes count. Duplicates are kept,
     * and the list is empty when nothing matches.
     */
    public static List<Long> getProjectHasOnWayBills(Long[] billsId, EntityInfo info) {
        // Calls toString on info, so info must not be null.
        logger.info("获取下游单据方法入参：{}",info.toString());
        // 查询引用了上游单据的下游单据，汇总其中的上游id即可知道哪些已被占用
        // 单据状态为 A,B,C,D,E,F 的下游单据视为占用
        String selectedProperties = String.join(",",
                "id",
                "billstatus",
                info.entryName + ".id",   //查询的下游单据的字段
                info.entryName + "." + info.sourceName);  // 下游单据分录上的上游单据id字段

        // The load condition is on the entry's source field, so only bills with at least one entry
        // pointing into billsId are returned.
        DynamicObject[] prepayBills = BusinessDataServiceHelper.load(info.entityName,
                selectedProperties,
                new QFilter[]{new QFilter(
                        info.entryName + "." + info.sourceName,
                        "in",
                        billsId)});

        // contains is a substring test on this comma list. A status of "C" passes and "G" does
        // not; a null status would throw.
        String OnWayCondition = "A,B,C,D,E,F";
        List<Long> collect = Arrays.stream(prepayBills)
                .filter(prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus")))
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection(info.entryName).stream()
                        .map(OnWayBillEntry -> OnWayBillEntry.getLong(info.sourceName))
                )
                .collect(Collectors.toList());

            return collect;
    }


    /**
     * 获取下游 合同单 并将其已有的id过滤
     * @return id
     */
    public static QFilter getOnWayLoanBillFilter() {
        // 查询引用了上游单据的下游单据，汇总其中的上游id即可知道哪些已被占用
        // 单据状态为 A,B,C,D 的下游单据视为占用
        String selectedProperties = String.join(",",
                "id",
                "billstatus",
                "expenseentryentity.id",   //查询的下游单据的字段
                "expenseentryentity.wbsrcentryid",
                "expenseentryentity.wbsrcbillid");  // 下游单据分录上的上游单据字段

        // Loads every contract bill with a positive wbsrcentryid, whatever the upstream bill.
        DynamicObject[] conBills =  BusinessDataServiceHelper.load(
                "er_contractbill",
                selectedProperties,
                new QFilter[]{new QFilter("expenseentryentity.wbsrcentryid",">", 0)});

        // Only statuses A to D count as occupying here. The ids collected are entry ids, matched
        // against expenseentryentity.id and made distinct. The result is null when no entry
        // qualifies, so the caller adds no condition.
        String OnWayCondition = "A,B,C,D";
        List<Long> collect = Arrays.stream(conBills)
                .filter(loanBillOnWay -> OnWayCondition.contains(loanBillOnWay.getString("billstatus")))
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                        .map(OnWayBillEntry -> OnWayBillEntry.getLong("wbsrcentryid"))
                )
                .distinct()
                .collect(Collectors.toList());

        QFilter filter = null;
        if (!collect.isEmpty()) {
            filter = new QFilter("expenseentryentity.id","not in", collect);
        }
        return filter;
    }

    public static QFilter getBusinessFilter(IDataModel parentModel) {
        // The company key is used both for the scope parameter and for the er010 lookup below.
        Long company = ErCommonUtils.getPk(parentModel.getValue("company"));
        QFilter qFilter = new QFilter("expenseentryentity.oriexpcancontractamount", ">", BigDecimal.ZERO)
                .and("billstatus", "=", "E");
        // getSuplierFilter never returns null, so this and needs no check.
        QFilter unitFilter = getSuplierFilter(parentModel);
        qFilter.and(unitFilter);

        // 过滤 乙方往来类型
        String partType = (String)parentModel.getValue("partbtype");
        // The partner type filter applies only when partbtype is set.
        if (partType != null) {
            qFilter.and("expenseentryentity.entrywltype","=", partType);
        }

        // 币别
        String writeType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "er010");
        // writeType must not be null, since equals is called on it. Only "1" adds the currency
        // match against the contract currency.
        if (writeType.equals("1")) {
            Long currency = ErCommonUtils.getPk(parentModel.getValue("contractcurrency"));
            QFilter currencyQFilter = new QFilter("expenseentryentity.entrycurrency", "=", currency);
            qFilter.and(currencyQFilter);
        }

        // 申请人
        Long costCompany = ErCommonUtils.getPk(parentModel.getValue("costcompany"));
        Long applierId = ErCommonUtils.getPk(parentModel.getValue("applier"));
        //费用承担公司
        String sourceCostCompanyName = "expenseentryentity.entrycostcompany";
        // Same scope rules as getPublicUpBill, using the entry-level cost company field. A null
        // result adds nothing.
        QFilter q = getPublicUpBillQfilter(applierId, company, costCompany, sourceCostCompanyName);
        if ( q != null){
            qFilter.and(q);
        }

        // Sources are always limited to the apply-bill detail type, whatever the scope.
        qFilter.and("detailtype", "=", "biztype_applybill");

        return qFilter;
    }

    public static QFilter getSuplierFilter(IDataModel model) {
        DynamicObject partB = (DynamicObject)model.getValue("partb");
        // With no partb the filter is always true. Otherwise entries must have that unit or unit
        // 0, the same or-with-0 rule as getPublicUpBill with filterSup false.
        QFilter unitQF = new QFilter("1", "=", 1);
        if (partB != null) {
            Object wlunit = partB.getPkValue();
            unitQF = new QFilter("expenseentryentity.entrywlunit", "=", wlunit);
            unitQF.or(new QFilter("expenseentryentity.entrywlunit", "=", 0));
        }
        return unitQF;
    }

    /**
     * 过滤掉已经选中的数据
     * @param parentModel
     * @return
     */
    public static QFilter getSelectedFilter(IDataModel parentModel) {
        // Collects the distinct source entry ids already on projectentryentity, so those upstream
        // entries cannot be picked again. When the collection is null, the array passed to "not
        // in" is null.
        DynamicObjectCollection expCollection = parentModel.getEntryEntity("projectentryentity");
        Long[] entrySourceIds = null;
        String finalEntrySourceId = "sourceentryid";
        if (expCollection != null) {
            entrySourceIds = expCollection.stream()
                    .map((row) ->
                            row.getLong(finalEntrySourceId)
                    )
                    .distinct()
                    .toArray(Long[]::new);
        }
        return new QFilter("expenseentryentity.id", "not in", entrySourceIds);
    }

    /**
     * Unlike the other getOnWay methods, this one excludes whole upstream bills: it compares
     * header id with sourcebillid, not entry ids.
     */
    public static QFilter getOnWayContractBillFilter(String OnWayCondition) {
        String selectedProperties = String.join(",",
                "id",
                "billstatus",
                "projectentryentity.id",   //查询的下游单据的字段
                "projectentryentity.sourcebillid");

        DynamicObject[] prepayBills = BusinessDataServiceHelper.load("er_contractbill",
                selectedProperties,
                new QFilter[]{new QFilter("projectentryentity.sourcebillid",">",0)});

        List<Long> collect = new ArrayList<>();

        // An empty or null OnWayCondition counts every referencing contract bill, whatever its
        // status. Example: with "A,B" a referencing bill in status C is ignored.
        if ( !StringUtils.isEmpty(OnWayCondition) ) {
             collect = Arrays.stream(prepayBills)
                    .filter(prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus")))
                    .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("projectentryentity").stream()
                            .map(OnWayBillEntry -> OnWayBillEntry.getLong("sourcebillid"))
                    )
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            collect = Arrays.stream(prepayBills)
                    .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("projectentryentity").stream()
                            .map(OnWayBillEntry -> OnWayBillEntry.getLong("sourcebillid"))
                    )
                    .distinct()
                    .collect(Collectors.toList());
        }

        // Null when no id is collected, so the caller must not and it without a check.
        QFilter filter = null;
        if (!collect.isEmpty()) {
            filter = new QFilter("id","not in", collect);
        }

        return filter;
    }

    /**
     * 获取下游 预付款单 并将其已有的id过滤
     * @return id
     */
    public static QFilter getOnWayPrepayBillFilter(String OnWayCondition) {
        // 查询引用了上游单据的下游单据，汇总其中的上游id即可知道哪些已被占用
        // 单据状态包含在 OnWayCondition 中的下游单据视为占用，为空时全部视为占用
        String selectedProperties = String.join(",",
                "id",
                "billstatus",
                // 上游单据
                "expenseentryentity.id",   //查询的下游单据的字段
                "expenseentryentity.wbsrcbillid",
                "expenseentryentity.wbsrcentryid",
                "expenseentryentity.wbsrcbilltype");  // 下游单据分录上的上游单据字段

        // Both load conditions apply: entries must come from er_applyprojectbill and carry a
        // positive source bill id.
        DynamicObject[] prepayBills =  BusinessDataServiceHelper.load(
                "er_prepaybill",
                selectedProperties,
                new QFilter[]{new QFilter("expenseentryentity.wbsrcbilltype","=","er_applyprojectbill"),
                        new QFilter("expenseentryentity.wbsrcbillid",">",0)});

        List<Long> collect = new ArrayList<>();

        if ( !StringUtils.isEmpty(OnWayCondition) ) {
            // Collects source entry ids, so upstream entries are excluded one by one rather than
            // whole bills.
            collect = Arrays.stream(prepayBills)
                    .filter(prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus")))
                    .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                            .map(OnWayBillEntry -> OnWayBillEntry.getLong("wbsrcentryid"))
                    )
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            collect = Arrays.stream(prepayBills)
                    .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                            .map(OnWayBillEntry -> OnWayBillEntry.getLong("wbsrcentryid"))
                    )
                    .distinct()
                    .collect(Collectors.toList());
        }

        QFilter filter = null;
        if (!collect.isEmpty()) {
            filter = new QFilter("expenseentryentity.id","not in", collect);
        }
        return filter;
    }


    /**
     * 获取下游 日常借款单 并将其已有的id过滤
     * @return id
     */
    public static QFilter getOnWayLoanBillFilter(String OnWayCondition) {
        // 查询引用了上游单据的下游单据，汇总其中的上游id即可知道哪些已被占用
        // 单据状态包含在 OnWayCondition 中的下游单据视为占用，为空时全部视为占用
        String selectedProperties = String.join(",",
                "id",
                "billstatus",
                // 日常借款单的上游单据
                "expenseentryentity.id",   //查询的下游单据的字段
                "expenseentryentity.sourceentryid",
                "expenseentryentity.sourcebillid");  // 下游单据分录上的上游单据字段

        // Daily loan bills keep their source under sourcebillid and sourceentryid, not the wbsrc
        // fields read for prepay and public-reimburse bills.
        DynamicObject[] loanBills =  BusinessDataServiceHelper.load(
                "er_dailyloanbill",
                selectedProperties,
                new QFilter[]{new QFilter("expenseentryentity.sourcebillid",
                        ">",0)});

        List<Long> collect = new ArrayList<>();

        if ( !StringUtils.isEmpty(OnWayCondition) ) {
            // Same status rule as the other getOnWay methods: a non-empty OnWayCondition filters
            // by substring, and an empty one counts every bill.
            collect = Arrays.stream(loanBills)
                    .filter(loanBillOnWay -> OnWayCondition.contains(loanBillOnWay.getString("billstatus")))
                    .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                            .map(OnWayBillEntry -> OnWayBillEntry.getLong("sourceentryid"))
                    )
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            collect = Arrays.stream(loanBills)
                    .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                            .map(OnWayBillEntry -> OnWayBillEntry.getLong("sourceentryid"))
                    )
                    .distinct()
                    .collect(Collectors.toList());
        }

        QFilter filter = null;
        if (!collect.isEmpty()) {
            filter = new QFilter("expenseentryentity.id","not in", collect);
        }
        return filter;
    }

    /**
     * 获取下游 对公报销单 并将其已有的id过滤
     * @return id
     */
    public static QFilter getOnWayPublicReimBillFilter(String OnWayCondition) {
        // 查询引用了上游单据的下游单据，汇总其中的上游id即可知道哪些已被占用
        // 单据状态包含在 OnWayCondition 中的下游单据视为占用，为空时全部视为占用
        String selectedProperties = String.join(",",
                "id",
                "billstatus",
                "expenseentryentity.id",   //查询的下游单据的字段
                "expenseentryentity.wbsrcbillid",
                "expenseentryentity.wbsrcentryid",
                "expenseentryentity.wbsrcbilltype");  //下游单据分录上的上游单据字段

        // Accepts entries whose source bill type is either listed value. Entries from other source
        // types do not exclude anything.
        DynamicObject[] publicreimBills =  BusinessDataServiceHelper.load(
                "er_publicreimbursebill",
                selectedProperties,
                new QFilter[]{new QFilter("expenseentryentity.wbsrcbilltype","in", new String[]{"er_applyprojectbill", "project"}),
                        new QFilter("expenseentryentity.wbsrcbillid",">",0)});

        List<Long> collect = new ArrayList<>();

        if ( !StringUtils.isEmpty(OnWayCondition) ) {
            collect = Arrays.stream(publicreimBills)
                    .filter(publicreimBillOnWay -> OnWayCondition.contains(publicreimBillOnWay.getString("billstatus")))
                    .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                            .map(OnWayBillEntry -> OnWayBillEntry.getLong("wbsrcentryid"))
                    )
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            collect = Arrays.stream(publicreimBills)
                    .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                            .map(OnWayBillEntry -> OnWayBillEntry.getLong("wbsrcentryid"))
                    )
                    .distinct()
                    .collect(Collectors.toList());
        }

        QFilter filter = null;
        if (!collect.isEmpty()) {
            filter = new QFilter("expenseentryentity.id","not in", collect);
        }
        return filter;
    }

    /**
     * 获取上游流水回单过滤条件
     * @return id
     */
    public static QFilter getUpDrawCasBillFilter(IDataModel parentModel) {
        // Loads every repayment bill, id > 0, to gather the receipt bill numbers already used in
        // recentry. Candidates with those billno values are excluded.
        String entityID = "er_repaymentbill";
        String property = "id,recentry.recbillno";//银行流水回单单号
        QFilter[] filtersy = new QFilter[1];
        QFilter filery = new QFilter("id", ">", 0);
        filtersy[0] = filery;
        DynamicObject[] dynamicObjectList = BusinessDataServiceHelper.load(entityID, property, filtersy);
        // Always-true start. It is replaced by the billno exclusion only when at least one number
        // was found.
        QFilter selectedEntryQfilter = new QFilter("1", "=", 1);

        if (dynamicObjectList != null && dynamicObjectList.length > 0) {
            List<String> billnoList = Lists.newArrayList();
            for (DynamicObject repaymentbill : dynamicObjectList) {
                DynamicObjectCollection recentryColletion = repaymentbill.getDynamicObjectCollection("recentry");
                if(recentryColletion != null && recentryColletion.size() > 0){
                    billnoList.addAll(recentryColletion.stream().map(e-> e.getString("recbillno")).collect(Collectors.toList()));
                }
            }
            if(billnoList.isEmpty() == false){
                selectedEntryQfilter = new QFilter("billno", "not in", billnoList);
            }
        }
        // 当前表单公司
        Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));
        if (companyId != null) {
            // Limits candidates to the form's company, when one is set.
            selectedEntryQfilter.and("org", "=", companyId);
        }
        // 过滤已选中的流水
        List<Long> selectedEntryIDs = parentModel.getEntryEntity("recentry").stream().map(r-> (r.getLong("recbillid"))).collect(Collectors.toList());
        if (selectedEntryIDs.isEmpty() == false){
            selectedEntryQfilter = selectedEntryQfilter.and("id", "not in", selectedEntryIDs);
        }
        // 增加付款方过滤条件
        QFilter qFilter = getPayerFilter(parentModel);
        if(qFilter != null){
            selectedEntryQfilter.and(qFilter);
        }
        // 增加付款账户过滤
        String payeraccount = (String) parentModel.getValue("payeraccount");
        if(StringUtils.isEmpty(payeraccount) == false){
            // Only applied when a payer account is entered; it must equal the candidate's
            // payeracctbanknum.
            selectedEntryQfilter.and("payeracctbanknum", "=", payeraccount);
        }
        // 本位币金额<=审批金额
        BigDecimal approveamount = (BigDecimal) parentModel.getValue("approveamount");
        if(approveamount != null){
            // Example: approveamount 500 keeps candidates with localamt 500 or less and drops
            // 500.01.
            selectedEntryQfilter.and("localamt", "<=", approveamount);
        }

        return selectedEntryQfilter;
    }

    /**
     * 根据付款方类型，获取付款方过滤条件
     * @return
     */
    public static QFilter getPayerFilter(IDataModel parentModel){
        // Returns null for a blank payer type, for "other", for unlisted types, or when the
        // matching field is empty. The payer type selects which model field supplies the id. Its
        // primary key is cast to Long, so it must be a Long.
        QFilter qFilter = null;
        String billPayerType = (String)parentModel.getValue("payertype");
        if(StringUtils.isEmpty(billPayerType) == false){
            switch (billPayerType) {
                case "bd_supplier": {
                    DynamicObject supplier = (DynamicObject)parentModel.getValue("supplier");
                    if(supplier != null){
                        Long id = (Long) supplier.getPkValue();
                        qFilter = new QFilter("payer", "=", id);
                    }
                    break;
                }
                case "bd_customer": {
                    DynamicObject customer = (DynamicObject)parentModel.getValue("customer");
                    if(customer != null){
                        Long id = (Long) customer.getPkValue();
                        qFilter = new QFilter("payer", "=", id);
                    }
                    break;
                }
                case "bos_org": {
                    DynamicObject casorg = (DynamicObject)parentModel.getValue("casorg");
                    if(casorg != null){
                        Long id = (Long) casorg.getPkValue();
                        qFilter = new QFilter("payer", "=", id);
                    }
                    break;
                }
                case "er_payeer": {
                    DynamicObject payer = (DynamicObject)parentModel.getValue("payer");
                    if(payer != null){
                        // For er_payeer the id is taken from the nested payer property of the
                        // selected record, not from the record itself.
                        DynamicObject payer1 = (DynamicObject)payer.get("payer");
                        if(payer1 != null && payer1.getPkValue() != null){
                            qFilter = new QFilter("payer", "=", payer1.getPkValue());
                        }
                    }
                    break;
                }
                case "other":
                    break;
            }
        }
        return qFilter;
    }

    /**
     * 根据参数清除冲销明细中费用承担公司与本单据不一致的借款单、预付款单行
     * @param model
     */
    public static void clearLoanEntry(IDataModel model) {
        //获取申请公司，费用承担公司
        DynamicObject company = (DynamicObject) model.getValue("company");
        // A missing company or cost company becomes id 0. With cost company 0, every row that has
        // a source cost company is selected for removal.
        Long companyId = company == null ? 0L : company.getLong("id");
        DynamicObject costcompany = (DynamicObject) model.getValue("costcompany");
        long costcompanyId = costcompany == null ? 0L : costcompany.getLong("id");
        // 借款单承担公司规则为：相同时，清除不相同
        String loaRangeType = SystemParamterUtil.getLoanDrawRange(companyId);
        DynamicObjectCollection collection = model.getDataEntity(true).getDynamicObjectCollection("writeoffmoney");
        // Loan draw range "1" removes daily-loan and trip-request rows whose source cost company
        // differs from this bill's.
        if(StringUtils.equals(loaRangeType,"1")){
            List<Integer> needDelIndexs = getIndexs(collection, Arrays.asList("er_dailyloanbill","er_tripreqbill"),costcompanyId);
            if(needDelIndexs != null && needDelIndexs.size() > 0){
                model.deleteEntryRows("writeoffmoney",needDelIndexs.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        // 公共上游单据范围为 1 或 4 时，清除费用承担公司不一致的预付款单行
        String publicupbillrange = SystemParamterUtil.getPublicupbillrange(companyId);
        // Values "1" and "4" are the scope cases that compare the entry cost company in
        // getPublicUpBillQfilter, so prepay rows are held to the same cost company here.
        if("1".equals(publicupbillrange) || "4".equals(publicupbillrange)){
            List<Integer> needDelIndexs = getIndexs(collection, Collections.singletonList("er_prepaybill"),costcompanyId);
            if(needDelIndexs != null && needDelIndexs.size() > 0){
                model.deleteEntryRows("writeoffmoney",needDelIndexs.stream().mapToInt(Integer::intValue).toArray());
            }
        }
    }

    /**
     *获取页面行号
     *
     * @param collection 单据分录
     * @param list  查询bill数组
     * @Param costcompanyId  费用承担id
     */

    private static List<Integer> getIndexs(DynamicObjectCollection collection, List list,long costcompanyId) {
        // A row is selected only if its srcbilltype is in list, its source cost company is set,
        // and that company's key differs from costcompanyId. Rows with no source cost company
        // stay. The key is cast to long, so it must be a Long. Example: costcompanyId 10 with loan
        // types and rows (er_dailyloanbill, 10), (er_tripreqbill, 12), (er_prepaybill, 12) gives
        // [1].
        List<Integer> arr = Lists.newArrayList();
        for (int i = 0; i < collection.size(); i++) {
                if(list.contains(collection.get(i).get("srcbilltype"))
                        && collection.get(i).getDynamicObject("sourceentrycostcompany") != null
                        && costcompanyId != (long) collection.get(i).getDynamicObject("sourceentrycostcompany").getPkValue()){
                    arr.add(i);
                }
        }
        return arr;
    }
}
