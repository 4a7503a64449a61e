/*
 * Lists the entry lines of approved source bills (trip request, daily loan or daily apply bills)
 * that can be drawn into the parent reimbursement form, and returns the rows the user picks. On
 * creation and on each change of the search text, search reads the caller's custom parameters and
 * calls listExpense once per comma-separated source entity. listExpense builds its filters through
 * the nested QueryDataService, runs one query capped at 1000 rows, and flattens each result row
 * into a field map. search then rebuilds the card entry from those maps. On confrim, the selected
 * rows become ListSelectedRow objects; they are returned grouped by source bill type when several
 * sources were given, and as a single collection otherwise.
 */
package kd.fi.er.formplugin.daily.botp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseUpAppQfilterUtil;
import kd.fi.er.business.utils.RelatApplyBillFilterUtil;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常费用单下推（关联）-日常申请类-下游日常费用报销单-已审核-导入
 */
public class ErDailyReimUpBillMobPlugin extends AbstractMobFormPlugin implements MobileSearchTextChangeListener {

    /**
     * Logger that search uses to record how long each reload of the list took.
     */
    private static Log log = LogFactory.getLog(ErDailyReimUpBillMobPlugin.class);

    /**
     * Key of the card entry holding one row per candidate source entry line; search rewrites it
     * and confrim reads the selected rows from it.
     */
    private final static String ENTRY = "entryentity";

    /**
     * Attaches this plugin to the mobilesearchap control, so every text change reaches
     * click(MobileSearchTextChangeEvent) and reruns search with the new text.
     */
    @Override
    public void initialize() {
        super.initialize();
        MobileSearch mobileSearch = this.getView().getControl("mobilesearchap");
        mobileSearch.addMobileSearchTextChangeListener(this);
    }

    /**
     * Copies writeofftype from the caller's parameters into the model, then loads the full list by
     * searching with null, which adds no LIKE filter in listExpense.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("writeofftype", map.get("writeofftype"));//核销类型
        this.search(null);
    }


    /**
     * Rebuilds the card entry from a fresh query; when drawSourceEntity is empty it returns before
     * touching the existing rows. The caller's applierId, orgId, companyId and currency parameters
     * are parsed from their string form into Long, and missing ones stay null.
     */
    private void search(String search) {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        String sourceEntitys = (String) map.get("drawSourceEntity");
        if (StringUtils.isEmpty(sourceEntitys)) {
            return;
        }
        // Start time for the elapsed milliseconds logged once the rows are filled; the early
        // return for empty results skips that log line.
        Long start = System.currentTimeMillis();
        List<Map<String, Object>> bills = Lists.newArrayListWithExpectedSize(8);
        Long costCompanyId = null;
        //决议的成本承担公司为空，取报销单上的成本承担公司
        Object costCompanyObj = map.get("costCompanyId");
        // A parameter given as "123" becomes 123L; only when the parameter is absent does the
        // parent form's costcompany field supply the id.
        costCompanyId = costCompanyObj == null ? null : Long.parseLong(costCompanyObj.toString());
        if (costCompanyId == null) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null && parentView.getModel().getProperty("costcompany") != null) {
                DynamicObject costcompany = (DynamicObject) parentView.getModel().getValue("costcompany");
                costCompanyId = costcompany == null ? null : (Long) costcompany.getPkValue();
            }
        }

        // For example, "er_tripreqbill,er_dailyloanbill" runs two queries, and the rows of the
        // first come before those of the second.
        for (String sourceEntity : sourceEntitys.split(",")) {
            bills.addAll(listExpense(map.get("applierId") == null ? null : Long.parseLong(map.get("applierId").toString()),
                    map.get("orgId") == null ? null : Long.parseLong(map.get("orgId").toString()),
                    map.get("companyId") == null ? null : Long.parseLong(map.get("companyId").toString()),
                    costCompanyId, (List) map.get("ids"), search, map.get("currency") == null ? null : Long.parseLong(map.get("currency").toString()), sourceEntity));
        }
        // Every existing row is deleted before the new ones are created, so a search that finds
        // nothing leaves the list empty rather than stale.
        int size = this.getModel().getEntryEntity(ENTRY).size();
        List<Integer> list = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            list.add(i);
        }
        if (list.size() > 0) {
            this.getModel().deleteEntryRows(ENTRY, list.stream().mapToInt(Integer::intValue).toArray());
        }
        if (bills == null || bills.isEmpty()) {
            return;
        }
        // Since all rows were deleted first, the new rows sit at indices 0 to n-1, and i addresses
        // the same row as rowIndexs[i].
        int[] rowIndexs = this.getModel().batchCreateNewEntryRow(ENTRY, bills.size());
        for (int i = 0; i < rowIndexs.length; i++) {
            Map<String, Object> row = bills.get(i);
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                // Map keys that have no matching property in the model, such as a field the entry
                // does not define, are skipped instead of failing setValue.
                if (this.getModel().getProperty(entry.getKey()) != null) {
                    this.getModel().setValue(entry.getKey(), entry.getValue(), i);
                }
            }
        }
        log.info("listExpense查询耗时： " + (System.currentTimeMillis() - start));
    }


    /**
     * Registers click handling for the cancel and confrim buttons and the two card content areas;
     * click acts only on the two buttons.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"cancel", "confrim", "cardentryflex_content", "cardentryflex_description"});
    }

    /**
     * Keeps all entry lines of one daily apply bill selected together. When the current row's bill
     * is selected, every row with the same billid is added to the selection; when it is not
     * selected, they are all removed. The grid selection is then reset with the current row kept
     * as focus.
     */
    protected void selectedSameBill(EventObject evt) {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        String sourceEntitys = (String) map.get("drawSourceEntity");
        if (StringUtils.isNotBlank(sourceEntitys) && sourceEntitys.contains("er_dailyapplybill")) {
            EntryGrid entryGrid = this.getView().getControl(ENTRY);
            int[] selectRows = entryGrid.getSelectRows();
            // With no rows selected, or with every row selected, there is nothing to align, so the
            // grid is left as it is.
            if (selectRows.length == this.getModel().getEntryRowCount(ENTRY) || selectRows.length == 0)
                return;
            Set<Integer> selectedList = new HashSet(selectRows.length);
            for (int i : selectRows) {
                selectedList.add(i);
            }
            // The current row is treated as the one the user just toggled; its presence in
            // selectRows decides whether its sibling rows are added or removed.
            int entryRow = this.getModel().getEntryCurrentRowIndex(ENTRY);
            Object billid = this.getModel().getValue("billid", entryRow);
            if (billid != null) {
                Boolean selected = Boolean.FALSE;
                for (int index : selectRows) {
                    if (entryRow == index) {
                        selected = Boolean.TRUE;
                        break;
                    }
                }
                // billid is compared as a string, so rows match even when the stored id types
                // differ, for example Long 5 and "5".
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY);
                for (int i = 0; i < entryEntity.size(); i++) {
                    if (StringUtils.equals(billid.toString(),entryEntity.get(i).getString("billid"))) {
                        if (selected) selectedList.add(i);
                        else selectedList.remove(i);
                    }
                }
            }
            entryGrid.selectRows(selectedList.stream().mapToInt(Integer::intValue).toArray(), entryRow);
        }
    }


    /**
     * On confrim, the selected rows are packed for the parent form, but only if none of their
     * bills already has a downstream loan bill; otherwise an error naming those bills is shown and
     * the form stays open. Cancel just closes the form.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control menuItem = (Control) evt.getSource();
        String key = menuItem.getKey();
        switch (key) {
            case "confrim":
                Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
                EntryGrid entryGrid = this.getView().getControl(ENTRY);
                DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY);
                int[] rowIndexs = entryGrid.getSelectRows();
                ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
                int index = 0;
                String sourceEntitys = (String) map.get("drawSourceEntity");
                boolean multiSource = false;
                Map<String, ListSelectedRowCollection> resultMap = Maps.newHashMapWithExpectedSize(0);
                // A comma in drawSourceEntity means several source types, so rows are also
                // collected per srcbilltype and the parent receives a map instead of a single
                // collection.
                if (sourceEntitys.contains(",")) {
                    multiSource = true;
                    resultMap = Maps.newHashMapWithExpectedSize(sourceEntitys.split(",").length);
                }
                // Each selected grid row becomes a ListSelectedRow with the bill id as primary
                // key, the entry id and entry key from the query, and a running row key that
                // starts at 0.
                for (int i : rowIndexs) {
                    ListSelectedRow listSelectedRow = new ListSelectedRow(collection.get(i).get("billid"), Boolean.TRUE);
                    listSelectedRow.setBillNo((String) collection.get(i).get("billno"));
                    listSelectedRow.setEntryPrimaryKeyValue(collection.get(i).get("entryid"));
                    listSelectedRow.setEntryEntityKey(collection.get(i).getString("entrykey"));
                    listSelectedRow.setPageIndex(0);
                    listSelectedRow.setRowKey(index++);
                    listSelectedRow.setFormID(sourceEntitys);
                    listSelectedRowCollection.add(listSelectedRow);
                    // For example, rows from er_tripreqbill and er_dailyloanbill end up under
                    // those two keys; the same row object is also kept in the flat collection,
                    // which the loan check below uses.
                    if (multiSource) {
                        String formid = (String) collection.get(i).get("srcbilltype");
                        ListSelectedRowCollection coll = resultMap.get(formid);
                        if (coll == null) {
                            coll = new ListSelectedRowCollection();
                            resultMap.put(formid, coll);
                        }
                        coll.add(listSelectedRow);
                    }
                }

                // 单据是否有下游借款单，给予提示
                Map<Long, List<ListSelectedRow>> showDataMapSource = listSelectedRowCollection.stream()
                        .collect(Collectors.groupingBy(e -> ErCommonUtils.getPk(e.getPrimaryKeyValue())));
                // Rows are grouped by bill primary key first, so the check runs once per bill and
                // the non-empty set it returns is shown in the message as the blocking bill
                // numbers.
                Set billNos = BotpDrawServiceUtil.removeExistDownLoanBill(showDataMapSource, true);
                if (billNos.size() > 0) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s关联有借款，请从对应借款单下推。", "ErDailyReimUpBillMobPlugin_0", "fi-er-formplugin", new Object[0]), billNos.toString()));
                    return;
                }

                // The parent form receives either the Map keyed by source bill type or the flat
                // ListSelectedRowCollection, so its handler must accept both shapes.
                if (multiSource) {
                    this.getView().returnDataToParent(resultMap);
                } else {
                    this.getView().returnDataToParent(listSelectedRowCollection);
                }
                this.getView().close();
                break;
            case "cancel":
                this.getView().close();
                break;
            case "cardentryflex_content":
                break;
            case "cardentryflex_description":
                break;
            default:
                break;
        }
    }

    /**
     * Builds the filter list for one source entity: the source-specific draw filters, then
     * optional currency, search text and reimbursement-type conditions. It queries at most 1000
     * rows, each row being one bill entry line. It drops lines whose bills are linked to a loan
     * and converts what remains into field maps, skipping ids already listed in existIds.
     */
    private List<Map<String, Object>> listExpense(Long applierId, Long orgId, Long companyId, Long costcompanyId, List existIds, String search, Long currency, String sourceEntity) {
        QueryDataService queryData = new QueryDataService(sourceEntity);
        String sql = queryData.getSql();
        List<QFilter> drawCustQFilters = queryData.getDrawFilters(this.getView(), applierId, orgId, companyId, costcompanyId, sourceEntity);
        //单据币种过滤
        if (currency != null) {
            drawCustQFilters.add(new QFilter("currency", QCP.equals, currency));
        }
        // The search text matches as a substring in any of four fields; for example, "abc" becomes
        // "%abc%" and matches a bill whose description contains abc even if its number does not.
        if (StringUtils.isNotEmpty(search)) {
            List<QFilter> searchQFilterList = Lists.newArrayListWithExpectedSize(2);
            String sea = '%' + search + '%';
            searchQFilterList.add(new QFilter("company.name", QCP.like, sea));
            searchQFilterList.add(new QFilter("applier.name", QCP.like, sea));
            searchQFilterList.add(new QFilter("billno", QCP.like, sea));
            searchQFilterList.add(new QFilter("description", QCP.like, sea));
            // The first filter is taken off the list, and each of the remaining three is joined to
            // it with or; that first filter is the one added to the query.
            QFilter searchQFilter = searchQFilterList.get(0);
            searchQFilterList.remove(searchQFilter);
            for (int i = 0; i < searchQFilterList.size(); i++) {
                searchQFilter.or(searchQFilterList.get(i));
            }
            drawCustQFilters.add(searchQFilter);

        }
        // 查询条件根据申请单报销类型过滤
        if (ErEntityTypeUtils.isDailyApplyBill(sourceEntity)) {
            // The parent form must exist here; when it has no reimbursetype property, a single
            // space stands in, which then takes the default branch below.
            String reimbursetype = this.getView().getParentView().getModel().getProperty("reimbursetype") != null ? (String) this.getView().getParentView().getModel().getValue("reimbursetype") : " ";
            QFilter reimbursetypeQfilter = null;
            // A specific type other than expense, blank or asset, say "travel", is matched
            // exactly. For expense, asset, blank or null, the filter accepts expense,
            // otherexpenses, a blank value or null.
            if (!"expense".equals(reimbursetype) && !" ".equals(reimbursetype) && !"asset".equals(reimbursetype) && reimbursetype != null) {
                reimbursetypeQfilter = new QFilter("reimbursetype", QCP.equals, reimbursetype);
            } else {
                reimbursetypeQfilter = new QFilter("reimbursetype", QCP.equals, "expense").or("reimbursetype", QCP.equals, " ").or("reimbursetype", QCP.equals, "otherexpenses").or("reimbursetype", QCP.equals, null);
            }
            // The reimbursement-type filter is handed to setBizitemFilter with this form's model
            // before being added to the query.
            ReimburseUpAppQfilterUtil.setBizitemFilter(this.getModel(), null, reimbursetypeQfilter);
            drawCustQFilters.add(reimbursetypeQfilter);
        }

        // No order is given and the result is capped at 1000 rows, so when more lines qualify,
        // only part of them can appear in the list.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(sourceEntity, sql, drawCustQFilters.toArray(new QFilter[0]), null, 1000);
        if (dynamicObjects.isEmpty()) {
            return new ArrayList<>();
        }

        // 导入时需要剔除已经关联了借款的行项目
        Map<Long, List<DynamicObject>> mapList = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
        // The return value is ignored here; only changes the call makes to mapList reach the rows
        // converted below.
        BotpDrawServiceUtil.removeExistDownLoanBill(mapList, false);
        // groupingBy builds a HashMap, so the flattened rows come out grouped by bill id in hash
        // order, not in query order.
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        mapList.values().forEach(e -> {
            dynamicObjectList.addAll(e);
        });

        // The rows built here are what search writes into the card entry.
        return queryData.mapValueFromData(dynamicObjectList, existIds, sourceEntity);
    }

    /**
     * Called for each change of the mobile search text and reruns the whole query with that text.
     */
    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        this.search(mobileSearchTextChangeEvent.getText());
    }

    /**
     * Holds the per-source query logic: which filters apply, which fields to select, and how to
     * turn a query row into a card-entry map. Its sourceEntity field picks the trip or expense
     * field layout.
     */
    private static class QueryDataService {
        /**
         * Source form id fixed at construction; it is used only to tell trip request bills from
         * the others.
         */
        private String sourceEntity;

        public QueryDataService(String sourceEntity) {
            this.sourceEntity = sourceEntity;
        }

        //查询待下推数据
        public List<QFilter> getDrawFilters(IFormView view, Long applierId, Long orgId, Long companyId, Long costcompanyId, String sourceEntity) {
            // Picks filters by source form id, ignoring case. Trip request and daily loan bills
            // must be audited (status G), have a nonzero open balance on some entry, and pass the
            // company-range filter. Daily apply bills use only RelatApplyBillFilterUtil's
            // condition, and any other id gets an empty list.
            List<QFilter> drawCustQFilters = Lists.newArrayListWithExpectedSize(4);
            if (sourceEntity.equalsIgnoreCase("er_tripreqbill")) { //出差申请单
                drawCustQFilters.add(new QFilter("billstatus", QCP.equals, "G"));
                drawCustQFilters.add(new QFilter("tripentry.oriaccbalanceamount", "<>", 0));
                drawCustQFilters.add(getParamFilter(applierId, companyId, costcompanyId, orgId));
            }
            if (sourceEntity.equalsIgnoreCase("er_dailyloanbill")) {
                drawCustQFilters.add(new QFilter("billstatus", QCP.equals, "G"));
                drawCustQFilters.add(new QFilter("expenseentryentity.orgiexpebalanceamount", "<>", 0));
                drawCustQFilters.add(getParamFilter(applierId, companyId, costcompanyId, orgId));
                String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
                // Project numbers are collected from the parent's expense entries, so for example
                // entries with P1, P1 and P2 allow loan lines whose applyprojectno is P1 or P2.
                if ("2".equals(applyprojectbillRelated)) {//关联项目申请单，只过滤项目类单据，其他类型单据不过滤项目申请单号字段
                    IFormView parentView = view.getParentView();
                    if (parentView != null) {
                        IDataModel pModel = parentView.getModel();
                        if (pModel != null && ErEntityTypeUtils.isPublicReimburseBill(parentView.getEntityId())) {
                            String detailtype =  (String)pModel.getValue("detailtype");
                            if ("biztype_project".equals(detailtype)) {
                                DynamicObjectCollection expenseEntrys = pModel.getEntryEntity("expenseentryentity");//费用分录
                                Set<String> projectNoList = expenseEntrys.stream().map(exp -> exp.getString("entryprojectno"))
                                        .collect(Collectors.toSet());
                                drawCustQFilters.add(new QFilter("expenseentryentity.applyprojectno",QCP.in,projectNoList));
                            }
                        }
                    }
                }
            }
            if (sourceEntity.equalsIgnoreCase("er_dailyapplybill")) {
                drawCustQFilters.add(RelatApplyBillFilterUtil.getCondition(applierId, orgId, companyId));
            }
            return drawCustQFilters;
        }

        /**
         * Chooses between matching company and matching cost company using the loan draw range for
         * comId; range "0" means company, and any other value means cost company.
         */
        private QFilter getParamFilter(Object companyID, Object costCompany) {
            //改成从参数表获取
            Long comId;
            // Ids can arrive as Integer, which is widened to Long. Any other non-Long object fails
            // the cast with a ClassCastException.
            if (companyID instanceof Integer) {
                comId = Long.valueOf((long) (Integer) companyID);
            } else {
                comId = (Long) companyID;
            }
            String range = SystemParamterUtil.getLoanDrawRange(comId);
            if (range.equals("0")) {//公司
                return new QFilter("company", QCP.equals, comId);
            } else {
                return new QFilter("costcompany", QCP.equals, costCompany);
            }
        }

        /**
         * Same range lookup as the two-argument form, but for range "0" or "1" it also requires
         * that the applier is applierId or appears among the project owners. Any other range
         * filters only on orgID, without the applier condition.
         */
        private QFilter getParamFilter(Object applierId, Object companyID, Object costCompany, Object orgID) {
            // 申请人或申请人的责任项目满足其一即可
            Long comId;
            if (companyID instanceof Integer) {
                comId = Long.valueOf((long) (Integer) companyID);
            } else {
                comId = (Long) companyID;
            }
            String range = SystemParamterUtil.getLoanDrawRange(comId);
            if (range.equals("0")) {//公司
                // For example, with range "0", company 10 and applier 7, a bill passes if its
                // company is 10 and either its applier is 7 or 7 is among its projectower entries.
                return new QFilter("company", QCP.equals, comId)
                        .and(new QFilter("applier", QCP.equals, applierId)
                                .or(new QFilter("projectower.FBASEDATAID_id", QCP.in, applierId)));
            } else if (range.equals("1")) {//成本承担公司
                return new QFilter("costcompany", QCP.equals, costCompany)
                        .and(new QFilter("applier", QCP.equals, applierId)
                                .or(new QFilter("projectower.FBASEDATAID_id", QCP.in, applierId)));
            } else {//申请人的成本中心
                return new QFilter("org", QCP.equals, orgID);
            }
        }

        public String getSql() {
            // 查询字段中带上分录标识 entrykey，便于统一解析不同单据的分录
            if (this.isTripLoanBill()) { //出差申请单
                // Trip request bills read their lines from tripentry, and the literal entrykey
                // column names that entry so getEntryValue can build full field paths.
                return "id,billno,applier.name,currency,description,'tripentry' as  entrykey,tripentry.id,tripentry.tripexpenseitem.fullname,tripentry.tripcurrency," +
                        "tripentry.tripexchangerate,tripentry.oriaccbalanceamount,tripentry.accbalanceamount," +
                        "tripentry.entrycostcompany.name,tripentry.entrycostdept.name,tripentry.startdate";
            }
            // Every other source reads expenseentryentity and also selects bizdate, which
            // mapValueFromData uses when an entry has no happendate.
            return "id,bizdate, billno, applier.name, currency, description, 'expenseentryentity' as entrykey,expenseentryentity.id, " +
                    "expenseentryentity.expenseitem.fullname,expenseentryentity.entrycurrency, " +
                    "expenseentryentity.exchangerate, expenseentryentity.orgiexpebalanceamount, " +
                    "expenseentryentity.expebalanceamount, " +
                    "expenseentryentity.entrycostcompany.name, expenseentryentity.entrycostdept.name, " +
                    "expenseentryentity.happendate,expenseentryentity.entrycostcompany, expenseentryentity.entrycostdept, " +
                    "expenseentryentity.std_entrycostcenter";
        }

        /**
         * Both getSql and mapValueFromData branch on this, so the selected fields and the fields
         * read back always follow the same layout.
         */
        private boolean isTripLoanBill() {
            return ErEntityTypeUtils.isTripReqBill(sourceEntity);
        }


        /**
         * Turns each query row into a map keyed by the card entry's field names. Trip rows take
         * their balance, currency, date and expense item from trip fields, while other rows also
         * carry cost company, department and cost center ids.
         */
        private List<Map<String, Object>> mapValueFromData(List<DynamicObject> dynamicObjectList, List existIds, String sourceEntity) {
            char split = '/';
            List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(dynamicObjectList.size());

            boolean isTripLoan = isTripLoanBill();
            for (DynamicObject d : dynamicObjectList) {

                String entryKey = d.getString("entrykey");
                // Entry ids already present in existIds are skipped; matching uses equals, so the
                // ids passed in must have the same type as the query returns.
                Object pkValue = this.getEntryValue(entryKey, d, "id");
                // 跳过已存在的分录
                if (existIds != null && existIds.size() > 0 && new HashSet(existIds).contains(pkValue)) {
                    continue;
                }
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);

                map.put("billid", d.get("id"));
                map.put("billno", d.get("billno"));
                map.put("description", d.get("description"));
                map.put("currency", d.get("currency"));
                map.put("entryid", pkValue);
                map.put("entrykey", entryKey);
                map.put("appliername", d.get("applier.name"));
                map.put("orgname", this.getEntryValue(entryKey, d, "entrycostdept.name"));
                map.put("companyname", this.getEntryValue(entryKey, d, "entrycostcompany.name"));
                map.put("srcbilltype", sourceEntity);
                if (isTripLoan) {
                    map.put("expebalanceamount", this.getEntryValue(entryKey, d, "accbalanceamount"));
                    map.put("orgiexpebalanceamount", this.getEntryValue(entryKey, d, "oriaccbalanceamount"));
                    map.put("entrycurrency", this.getEntryValue(entryKey, d, "tripcurrency"));
                    map.put("happendate", this.getEntryValue(entryKey, d, "startdate"));
                    map.put("expenseitemname", this.getEntryValue(entryKey, d, "tripexpenseitem.fullname"));
                } else {
                    map.put("expebalanceamount", this.getEntryValue(entryKey, d, "expebalanceamount"));
                    map.put("orgiexpebalanceamount", this.getEntryValue(entryKey, d, "orgiexpebalanceamount"));
                    map.put("entrycurrency", this.getEntryValue(entryKey, d, "entrycurrency"));
                    // An expense line with no happendate falls back to the bill's bizdate, so the
                    // date column is filled whenever the bill has one.
                    map.put("happendate", this.getEntryValue(entryKey, d, "happendate") == null ? d.get("bizdate") : this.getEntryValue(entryKey, d, "happendate"));
                    map.put("expenseitemname", this.getEntryValue(entryKey, d, "expenseitem.fullname"));
                    map.put("entrycostcompany", this.getEntryValue(entryKey, d, "entrycostcompany"));
                    map.put("entrycostdept", this.getEntryValue(entryKey, d, "entrycostdept"));
                    map.put("std_entrycostcenter", this.getEntryValue(entryKey, d, "std_entrycostcenter"));
                }

                //多单据联查：不管出差申请还是对公都有相同的 费用属性
                String applierName = d.getString("applier.name");
                // The applierinfo column joins applier, department and company with '/'; empty
                // applier or department parts are left out, so "A", "" and "C" give "A/C".
                String deptName = (String) this.getEntryValue(entryKey, d, "entrycostdept.name");
                String companyName = (String) this.getEntryValue(entryKey, d, "entrycostcompany.name");
                StringBuilder sb = new StringBuilder();
                if (StringUtils.isNotEmpty(applierName)) sb.append(applierName).append(split);
                if (StringUtils.isNotEmpty(deptName)) sb.append(deptName).append(split);
                sb.append(companyName);
                // A trailing '/' left by an empty company name is cut off, so "A", "D", "" gives
                // "A/D" instead of "A/D/".
                if (sb.charAt(sb.length() - 1) == split) {
                    map.put("applierinfo", sb.substring(0, sb.length() - 1));
                } else {
                    map.put("applierinfo", sb.toString());
                }

                list.add(map);
            }

            return list;

        }

        /**
         * Builds the full field path from the entry key; for example, tripentry and startdate give
         * "tripentry.startdate". In %1s and %2s the 1 and 2 are minimum widths, so non-empty names
         * are not padded.
         */
        private Object getEntryValue(String entryKey, DynamicObject d, String field) {
            return d.get(String.format("%1s.%2s", entryKey, field));
        }
    }

}
