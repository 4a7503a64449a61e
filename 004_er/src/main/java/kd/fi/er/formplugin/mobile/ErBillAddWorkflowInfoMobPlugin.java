/*
 * Adds workflow progress to a mobile bill list and, on trip request lists, booking flags. The
 * plugin wraps the list's data provider: for each fetched page, it collects the ids of bills whose
 * status is not A, D, H or I. It asks the workflow service for their process status and keeps one
 * display string per bill id in a field map. packageData then reads that map and the trip flags to
 * format the nextauditor, isenableserver and isnoapprovebook cells. A click guard on the project
 * reimbursement push button cancels the action when the selected project bill spans several
 * contact units or cost companies.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class ErBillAddWorkflowInfoMobPlugin extends AbstractMobListPlugin implements ClickListener {
    private static Log log = LogFactory.getLog(ErBillAddWorkflowInfoMobPlugin.class);
    /**
     * Maps bill id text to the workflow text built by getNextAuditor; it is replaced only when a
     * fetched page holds at least one bill outside the skipped statuses.
     */
    private Map<String, String> auditorsNameMap = new HashMap<>();
    /**
     * These flags belong to this plugin instance; the last page load of this trip request list
     * sets them.
     */
    private Boolean isnoApprova;
    /**
     * Booking-service switch for trip request lists, refreshed through getIsEnableServer on each
     * page fetch and shown in the isenableserver column.
     */
    private Boolean isEnableServer;

    /**
     * Set on every data provider creation, so it holds the form id of this plugin's list.
     */
    private String formId;


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e){
        // The event source is cast to BillList, so this plugin must sit on a bill list control.
        BillList billList = (BillList) e.getSource();
        formId = billList.getBillFormId();
        // The anonymous provider keeps the base query and paging, adding side effects that fill
        // this plugin's fields as rows are fetched.
        e.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int offset, int limit){
                    DynamicObjectCollection billDatas = super.getData(offset, limit);
                    // Rows without a billstatus property are left out, as are statuses A, D, H and
                    // I; the remaining ids go to the workflow lookup as strings.
                    List<String> filterPkIds = billDatas.stream()
                            .filter(bill -> bill.containsProperty("billstatus") && !StringUtils.equalsAny(bill.get("billstatus").toString(),"A","D","H","I"))
                            .map(bill -> bill.get("id").toString())
                            .collect(Collectors.toList());
                    // Skipping the workflow call on an empty list also leaves the previous auditor
                    // map in place.
                    if (!filterPkIds.isEmpty()){
                        getNextAuditor(filterPkIds);
                    }
                    if ("er_tripreqbill".equals(formId)) {
                        // The whitelist flag here uses the current user's id; the row-level column
                        // below uses each row's applier instead.
                        Long applierId = Long.valueOf(RequestContext.get().getUserId());
                        isnoApprova =  CommonServiceHelper.noApprovaWhiteList(applierId,"1");
                        // Reads the cached booking switch, falling back to the trip utility when
                        // the cache does not hold "1" or "true".
                        isEnableServer = getIsEnableServer();
                    }
                    return billDatas;
            }
        });
    }
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        // Only column cells are formatted here; other package sources keep the base formatting.
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            String colKey = columnDesc.getKey();
            if (formId.equals("er_tripreqbill")){
                // Every row gets the same page-level flag rather than a per-row value.
                if (colKey.equalsIgnoreCase("isenableserver")){
                    e.setFormatValue(isEnableServer);
                }else if (colKey.equalsIgnoreCase("isnoapprovebook")){
                    DynamicObject rowData = e.getRowData();
                    if(rowData != null){
                        Object applier = rowData.get("applier");
                        if (applier != null){
                            // The applier value is reduced to its primary key before the whitelist
                            // check, so each row reflects its own applier.
                            e.setFormatValue(CommonServiceHelper.noApprovaWhiteList(ErCommonUtils.getPk(applier),"1"));
                        }
                    }
                }
            }
            // nextauditor is formatted for every form, not only trip requests; a row whose id is
            // absent from the map gets a null format value.
            if (colKey.equalsIgnoreCase("nextauditor")) {
                // With an empty map the cell keeps its default formatting.
                if (auditorsNameMap != null && auditorsNameMap.size() > 0) {
                    String auditor = auditorsNameMap.get(e.getRowData().getPkValue().toString());
                    e.setFormatValue(auditor);
                }
            }
        }
    }



    /**
     * Builds the display text from the first status entry of each bill. Status "2" shows the
     * status name. Otherwise, the auditor and node are joined by " | " when both are non-blank, so
     * auditor Wang at node Review gives "Wang | Review". Failing that, the non-blank one of the
     * two is shown, or an empty string.
     */
    private Map<String, String> getNextAuditor(List<String> billIds) {
        long start = System.currentTimeMillis();
        // A fresh map sized to the id count replaces the field, so ids from an earlier page do not
        // linger.
        auditorsNameMap = new HashMap<>(billIds.size());
        Map<String, List<BizProcessStatus>> auditorsStatusMap = WorkflowServiceHelper.getBizProcessStatus(billIds.toArray(new String[billIds.size()]));
        auditorsStatusMap.forEach((k, v) -> {
            StringBuilder auditInfo = new StringBuilder();
            BizProcessStatus bizProcessStatus = v.get(0);
            String auditor = bizProcessStatus.getParticipantName();
            String nodeName = bizProcessStatus.getCurrentNodeName();
            String statusName = bizProcessStatus.getProcessStatusName();
            if (StringUtils.equals(bizProcessStatus.getProcessStatus(),"2")){
                auditInfo.append(statusName);
            }else if(StringUtils.isNotBlank(auditor) && StringUtils.isNotBlank(nodeName)) {
                auditInfo.append(auditor).append(" | ").append(nodeName);
            }else if (StringUtils.isNotBlank(auditor)){
                auditInfo.append(auditor);
            }else if (StringUtils.isNotBlank(nodeName)){
                auditInfo.append(nodeName);
            }
            auditorsNameMap.put(k, auditInfo.toString());

        });
        return auditorsNameMap;
    }
    /**
     * Only "1" or "true" in the app cache count as enabled without a lookup. A missing value,
     * "false" or anything else calls reqBookIsEnableServer with FALSE and caches the result as
     * text, so a cached "false" is recomputed on every call.
     */
    private Boolean getIsEnableServer(){
        String key = "trip_flag_isEnableServer";
        String isEnableServer = ErCommonUtils.getKeyValueFromAppCache(key,String.class);
        if (isEnableServer != null && (isEnableServer.equals("1")||isEnableServer.equals("true"))){
            return true;
        }else{
            Boolean isEnable = TripCommonUtil.reqBookIsEnableServer(Boolean.FALSE);
            ErCommonUtils.putKeyValueToAppCache(key,isEnable.toString());
            return isEnable;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_pushpulicreim"); //立项多往来单位报销

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Selection comes from the billlistap control, not the event source; with nothing selected
        // the click goes ahead unchecked.
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
        if(listSelectedRowCollection.size() > 0) {
            switch (key){
                case "btn_pushpulicreim":
                    // Only the first selected row is checked, and its key is cast to Long.
                    Long billId = (Long)listSelectedRowCollection.get(0).getPrimaryKeyValue();
                    QFilter qFilter = new QFilter("id", "=", billId);
                    //判断是否存在多个往来单位
                    DynamicObjectCollection bill = QueryServiceHelper.query("er_applyprojectbill", "expenseentryentity.entrywlunit", new QFilter[]{qFilter});
                    if(bill != null && bill.size() > 0) {
                        //对获取的往来单位去重
                        Set<Long> unitIdSet = bill.stream().map(v -> v.getLong("expenseentryentity.entrywlunit") != 0 ? v.getLong("expenseentryentity.entrywlunit") : 0l).collect(Collectors.toSet());
                        if(unitIdSet != null && unitIdSet.size() > 1) {
                            getView().showErrorNotification(ResManager.loadKDString("移动端不支持立项多往来单位报销，请前往pc端。", "ERDailyloanMobileListPlugin_5",
                                    "fi-er-formplugin", new Object[0]));
                            // Cancelling and returning here skips the cost company check.
                            evt.setCancel(true);
                            return;
                        }
                    }
                    //判断成本核算组织是否含有多个
                    bill = QueryServiceHelper.query("er_applyprojectbill", "expenseentryentity.entrycostcompany", new QFilter[]{qFilter});
                    if(bill != null && bill.size() > 0) {
                        //对获取的成本核算组织去重
                        Set<Long> unitIdSet = bill.stream().map(v -> v.getLong("expenseentryentity.entrycostcompany") != 0 ? v.getLong("expenseentryentity.entrycostcompany") : 0l).collect(Collectors.toSet());
                        if(unitIdSet != null && unitIdSet.size() > 1) {
                            getView().showErrorNotification(ResManager.loadKDString("移动端不支持立项多核算组织报销，请前往pc端。", "ERDailyloanMobileListPlugin_6",
                                    "fi-er-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
            }
        }
    }
}
