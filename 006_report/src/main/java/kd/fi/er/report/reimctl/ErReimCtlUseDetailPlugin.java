/*
 * Shows how a reimbursement quota has been used over one year. The form receives its query through
 * the custom parameter "reimAmountQueryBean", a JSON object turned into a QuotaAmountBO. The two
 * tree builders fill a year root and twelve month nodes. A click on a node runs genEntry, which
 * reloads the reimbursed bills for that month or for the whole year and rewrites the grid
 * "usedetailentity", one row per bill. Clicking a bill number in the grid opens that bill
 * read-only.
 */
package kd.fi.er.report.reimctl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.TemporalAdjusters;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;

import org.apache.commons.lang3.StringUtils;

public class ErReimCtlUseDetailPlugin extends ErAbstractReimCtlUseDetailPlugin implements HyperLinkClickListener {

    /**
     * Id of the year node in both tree builders. Month nodes get the ids "1" to "12", and genEntry
     * reads any id outside that range, including this root, as the whole year.
     */
    private static final String treeRootId = "0";
    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        // Tree clicks are routed to genEntry. The grid's hyperlinks come back to this class's
        // hyperLinkClick.
        TreeView monthTree = this.getControl("monthtree");
        monthTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            public void treeNodeClick(TreeNodeEvent evt) {
                genEntry(evt);
            }
        });
        EntryGrid entryGrid = this.getControl("usedetailentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Rebuilds the query bean from the custom parameter on every click, so each click starts from
     * the original query rather than from the last chosen period.
     */
    private void genEntry(TreeNodeEvent evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object userQueryParam = formShowParameter.getCustomParam("reimAmountQueryBean");

        QuotaAmountBO quotaAmountBO = ((JSONObject) userQueryParam).toJavaObject(QuotaAmountBO.class);
        Long currencyId = quotaAmountBO.getCurrencyId();
        Integer year = quotaAmountBO.getHappenYear();
        LocalDate startDate = LocalDate.of(year, 1, 1);
        LocalDate endDate = LocalDate.of(year, 12, 31);
        // Node ids are parsed as integers; every id added by the tree builders here is numeric.
        int nodeId = Integer.parseInt(evt.getNodeId().toString());
        // Node "2", for example, gives the first day of February through lastDayOfMonth, which is
        // the 28th or the 29th depending on the year. The root "0" keeps the full span from
        // January 1 to December 31.
        if (1 <= nodeId && nodeId <= 12) {
            startDate = LocalDate.of(year, nodeId, 1);
            endDate = startDate.with(TemporalAdjusters.lastDayOfMonth());
        }
        quotaAmountBO.setHappenDatePeriod(new LocalDate[]{startDate, endDate});
        // The factory picks a control mode from the bean, and that mode loads the reimbursed bill
        // details inside the period just set.
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
        List<ReimburseAmountDetailBean> reimedDetails = quotaCtrlMode.getReimbursedBills(quotaAmountBO);

        // The value is unboxed in the if, so the form must be opened with "isDeptAmount" set. It
        // chooses between the department path, which may apply data permission filtering, and the
        // plain path.
        Boolean isDeptAmount = (Boolean)formShowParameter.getCustomParam("isDeptAmount");
        if (isDeptAmount){
            updateDeptDetailEntity(currencyId, reimedDetails);
        }else{
            updateUseDetailEntity(currencyId, reimedDetails);
        }
    }

    /**
     * Monthly-limit variant. The root shows the total used for the year, and each month shows used
     * and limit. A month missing from amountLimitedMontyly shows a limit of zero.
     */
    @Override
    protected void buildUseSummaryByMonthControl(List<ReimburseAmountDetailBean> amountDetails, Map<Month, BigDecimal> amountLimitedMontyly, int year, Long currencyId) {
        TreeView monthTree = this.getControl("monthtree");

        TreeNode rootNode = null;
        // reduce(...).orElse gives zero when the list is empty, so the root label is always
        // formatted.
        BigDecimal totalUsedAmount = amountDetails.stream().map(detail -> detail.getReimburseAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        rootNode = new TreeNode(null, treeRootId, String.format(ResManager.loadKDString("%1$d年（%2$s）","ErReimCtlUseDetailPlugin_0","fi-er-report"),
            year,AmountUtils.getFormattedAmount(currencyId, totalUsedAmount)));
        monthTree.addNode(rootNode);

        // Details are grouped by month of year only. Months with no details are absent from the
        // map, so the null check below leaves their usage at zero.
        Map<Month, List<ReimburseAmountDetailBean>> amountDetailByMonth = amountDetails.stream().collect(Collectors.groupingBy(k -> k.getHappenedDate().getMonth()));
        for (int i = 1; i <= 12; i++) {
            Month month = Month.of(i);
            BigDecimal usedAmountMonth = BigDecimal.ZERO;
            if (amountDetailByMonth.get(month) != null) {
                usedAmountMonth = amountDetailByMonth.get(month).stream().map(detail -> detail.getReimburseAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
            BigDecimal limitedAmountMonth = amountLimitedMontyly.getOrDefault(month, BigDecimal.ZERO);
            monthTree.addNode(new TreeNode(treeRootId, String.valueOf(i), String.format(ResManager.loadKDString("%1$d月（%2$s/%3$s）","ErReimCtlUseDetailPlugin_1","fi-er-report"),
                i, AmountUtils.getFormattedAmount(currencyId, usedAmountMonth),
                AmountUtils.getFormattedAmount(currencyId, limitedAmountMonth))));
        }
        // Expands the root so the twelve month nodes are visible without a click.
        monthTree.expand(treeRootId);
    }


    /**
     * Yearly-limit variant. Only the root shows used against the total limit, and month nodes show
     * only the amount used.
     */
    @Override
    protected void buildUseSummaryByYearControl(List<ReimburseAmountDetailBean> amountDetails, BigDecimal totalLimitedAmount, int year, Long currencyId) {
        TreeView monthTree = this.getControl("monthtree");

        TreeNode rootNode = null;
        BigDecimal totalUsedAmount = amountDetails.stream().map(detail -> detail.getReimburseAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        rootNode = new TreeNode(null, treeRootId, String.format(ResManager.loadKDString("%1$s年（%2$s/%3$s）","ErReimCtlUseDetailPlugin_2","fi-er-report"),
            year, AmountUtils.getFormattedAmount(currencyId, totalUsedAmount),
            AmountUtils.getFormattedAmount(currencyId, totalLimitedAmount)));
        monthTree.addNode(rootNode);

        Map<Month, List<ReimburseAmountDetailBean>> amountDetailByMonth = amountDetails.stream().collect(Collectors.groupingBy(k -> k.getHappenedDate().getMonth()));
        for (int i = 1; i <= 12; i++) {
            Month month = Month.of(i);
            BigDecimal usedAmountMonth = BigDecimal.ZERO;
            if (amountDetailByMonth.get(month) != null) {
                usedAmountMonth = amountDetailByMonth.get(month).stream().map(detail -> detail.getReimburseAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
            monthTree.addNode(new TreeNode(treeRootId, String.valueOf(i),
                String.format(ResManager.loadKDString("%d月（%s）","ErReimCtlUseDetailPlugin_3","fi-er-report"), i,
                    AmountUtils.getFormattedAmount(currencyId, usedAmountMonth))));
        }
        monthTree.expand(treeRootId);
    }

    /**
     * Details with equal GroupListKey values (form key, bill name, bill id, bill number) are
     * merged so each bill fills one row. The grid is cleared first, so every click replaces the
     * rows instead of appending to them.
     */
    @Override
    protected void updateUseDetailEntity(Long currencyId, List<ReimburseAmountDetailBean> reimedDetails) {
        Map<GroupListKey, List<ReimburseAmountDetailBean>> groupedLists = reimedDetails.stream().collect(Collectors.groupingBy(k -> new GroupListKey(k.getMetaKey(), k.getBillName(), k.getBillId(), k.getBillno())));
        this.getModel().deleteEntryData("usedetailentity");
        createEntry(currencyId, groupedLists);
    }

    /**
     * Same grouping as the plain path. When filtering applies, bills the current user may not view
     * are dropped before the rows are written.
     */
    @Override
    protected void updateDeptDetailEntity(Long currencyId, List<ReimburseAmountDetailBean> reimedDetails){
        Map<GroupListKey, List<ReimburseAmountDetailBean>> groupedLists = reimedDetails.stream().collect(Collectors.groupingBy(k -> new GroupListKey(k.getMetaKey(), k.getBillName(), k.getBillId(), k.getBillno())));
        this.getModel().deleteEntryData("usedetailentity");
        // 得到用户数据权限过滤条件
        Object userQueryParam = this.getView().getFormShowParameter().getCustomParam("reimAmountQueryBean");
        QuotaAmountBO quotaAmountBO = ((JSONObject) userQueryParam).toJavaObject(QuotaAmountBO.class);
        // Filtering applies only when the opening app passes isFullApp and the current user is not
        // an admin of the quota's user-or-department id. Otherwise every bill is listed.
        boolean isNeedFilter = CommonServiceHelper.isFullApp(this.getView().getFormShowParameter().getAppId()) &&
                !CommonUtilHelper.isDeptAdmin(quotaAmountBO.getUserOrDeptId(), Long.valueOf(RequestContext.getOrCreate().getUserId()));
        // Holds one filter per form key, so the permission filter is built once for each distinct
        // form rather than once per bill.
        Map<String,QFilter> specialDataPermissionFilters = Maps.newHashMapWithExpectedSize(groupedLists.size());
        if (isNeedFilter){
            Set<String> entityKeys = groupedLists.keySet().stream().map(GroupListKey::getMetaKey).collect(Collectors.toSet());
            for (String entityKey : entityKeys) {
                QFilter specialDataPermissionFilter = null;
                // 差旅报销单、日常报销单、对公报销单：使用 tra 应用下的特殊数据权限
                if (entityKey.equals("er_tripreimbursebill")){
                    specialDataPermissionFilter = PermissionFilterUtil.getSpecialDataPermissionFilter("tra",entityKey,"view",this.getView().getService(ITimeService.class),this.getView().getService(IUserService.class));
                }else if (entityKey.equals("er_dailyreimbursebill")){
                    specialDataPermissionFilter = PermissionFilterUtil.getSpecialDataPermissionFilter("tra",entityKey,"view",this.getView().getService(ITimeService.class),this.getView().getService(IUserService.class));
                }else if (entityKey.equals("er_publicreimbursebill")){
                    specialDataPermissionFilter = PermissionFilterUtil.getSpecialDataPermissionFilter("tra",entityKey,"view",this.getView().getService(ITimeService.class),this.getView().getService(IUserService.class));
                }else{ // 其他单据
                    specialDataPermissionFilter = CommonUtilHelper.getSpecialDataPermissionFilter(this.getView(), entityKey);
                }
                // A null filter is stored as well, and the filter step below treats it as no
                // restriction.
                specialDataPermissionFilters.put(entityKey,specialDataPermissionFilter);
            }
            // Each bill with a filter costs one exists query that combines the permission filter
            // with the bill's id. A bill is kept only if that query finds it.
            groupedLists = groupedLists.entrySet().stream()
                    .filter(entry -> {
                        GroupListKey groupKey = entry.getKey();
                        QFilter speicalDataPermQFilter = specialDataPermissionFilters.get(groupKey.getMetaKey());
                        if (speicalDataPermQFilter == null) {
                            return true;
                        } else {
                            return QueryServiceHelper.exists(groupKey.getMetaKey(), new QFilter[]{speicalDataPermQFilter, QFilter.of("id=?", new Object[]{groupKey.getBillId()})});
                        }
                    }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        createEntry(currencyId,groupedLists);
    }

    /**
     * Writes one grid row per bill group. An empty map returns before any rows are created.
     */
    private void createEntry(Long currencyId, Map<GroupListKey, List<ReimburseAmountDetailBean>> groupedLists){
        if(groupedLists.isEmpty()){
            return;
        }
        IDataModel model = this.getView().getModel();
        // The batch call returns the new row indexes. The counter i pairs them with the entries in
        // the map's iteration order, one index per entry.
        int []indexs = model.batchCreateNewEntryRow("usedetailentity", groupedLists.size());
        int i = 0;
        for (Map.Entry<GroupListKey, List<ReimburseAmountDetailBean>> pair : groupedLists.entrySet()) {
            GroupListKey groupKey = pair.getKey();
            List<ReimburseAmountDetailBean> value = pair.getValue();
            int index = indexs[i++];
            model.setValue("billname", groupKey.getBillName(), index);
            model.setValue("metakey", groupKey.getMetaKey(), index);
            model.setValue("billno", groupKey.getBillno(), index);
            model.setValue("billid", groupKey.getBillId(), index);
            // Every row stores the quota currency, which formats usedamount in the grid.
            model.setValue("currencyid", currencyId, index);
            // 计算已使用额度
            BigDecimal usedAmount = value.stream().map(bean -> bean.getReimburseAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            model.setValue("usedamount", usedAmount, index);
        }
    }


    /**
     * Reacts only to the "billno" link. It reads the form key and the bill id stored in that row
     * by createEntry, then opens the bill in a new main tab in view status.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        if(StringUtils.equals(fieldName,"billno")){
            IFormView view = this.getView();
            IDataModel model = view.getModel();
            String metaKey = (String)model.getValue("metakey",rowIndex);
            // The value is cast to Long, so the "billid" field must hold a Long value.
            Long billId = (Long)model.getValue("billid",rowIndex);

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(metaKey);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(billId);

            view.showForm(showParameter);
        }
    }
}
