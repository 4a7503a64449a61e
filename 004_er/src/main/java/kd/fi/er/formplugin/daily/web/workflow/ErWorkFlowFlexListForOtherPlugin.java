/*
 * Adds a "nextauditor" column to a bill list that shows each bill's current workflow node and its
 * participants. A wrapped ListDataProvider loads each page and then queries workflow status for
 * the qualifying rows. getNextAuditors puts the results into auditorsMap, and packageData reads
 * that map when it formats the column. Clicking the column opens the bill's flowchart, and
 * filtering on company name is limited to two org pattern types.
 */
package kd.fi.er.formplugin.daily.web.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

import org.apache.commons.lang3.StringUtils;

public class ErWorkFlowFlexListForOtherPlugin extends AbstractListPlugin {
    // 日志实体
    private static Log log = LogFactory.getLog(ErWorkFlowFlexListForOtherPlugin.class);
    
    /**
     * Holds display text keyed by bill id as a string. It is replaced, not merged, each time
     * getNextAuditors runs, so it only holds the most recently queried page.
     */
    private Map<String, String> auditorsMap = new HashMap<>();

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        Object source = args.getSource();
        if (source instanceof CommonFilterColumn) {
            CommonFilterColumn cfc = (CommonFilterColumn) source;
            if ("company.name".equals(cfc.getFieldName())) {
                // Filtering by company name also requires orgpattern.patterntype to be "1" or "2".
                args.getQFilters().add(new QFilter("orgpattern.patterntype", "in", new Object[] { "1", "2" }));
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int pageSize) {
                long t1 = System.currentTimeMillis();
                // Loads the page normally first; the workflow lookup below only adds text to
                // auditorsMap and does not change the rows returned.
                DynamicObjectCollection collection = super.getData(startRow, pageSize);
                // 排除这些单据状态，其余单据查询当前审核人
                List<String> filterPkIds = collection.stream()
                        .filter(bill -> bill.containsProperty("billstatus") && !StringUtils
                                .equalsAny(bill.get("billstatus").toString(), "A", "D", "H", "I"))
                        .map(bill -> bill.get("id").toString()).collect(Collectors.toList());
                // Rows with no billstatus property, or with status A, D, H or I, are left out. The
                // workflow service is not called when no row is left.
                if (!filterPkIds.isEmpty()) {
                    getNextAuditors(filterPkIds);
                }
                long t2 = System.currentTimeMillis();
                log.info("审核人数据加载B 用时： " + (t2 - t1) + "ms");
                return collection;
            }
        });

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent linkClick = args.getHyperLinkClickEvent();
        BillList billList = (BillList) linkClick.getSource();
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        if (selectedRow == null) {
            return;
        }
        // 流程图（当前处理人）
        if ("nextauditor".equals(linkClick.getFieldName())) {
            // Cancels the default hyperlink handling so that only the flowchart opens, keyed by
            // this list page's id and the selected row's primary key.
            args.setCancel(true);
            ListShowParameter listShow = (ListShowParameter) getView().getFormShowParameter();
            String pageId = listShow.getPageId();
            WorkflowServiceHelper.viewFlowchart(pageId, selectedRow.getPrimaryKeyValue());
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if ("nextauditor".equals(columnDesc.getKey())) {
                // When the map is empty the cell keeps its unformatted value. A row missing from a
                // non-empty map gets a null format value.
                if (auditorsMap != null && auditorsMap.size() > 0) {
                    String auditor = auditorsMap.get(e.getRowData().getPkValue().toString());
                    e.setFormatValue(auditor);
                }
            }
        }
    }

    /**
     * For each bill, builds "node/name1,name2,name3..." from its process statuses. Example:
     * participants "A", blank, "B", "C", "D" give ",A,B,C" with "..." added at the third name,
     * then the loop stops. Removing the leading comma leaves "Node/A,B,C...".
     */
    private void getNextAuditors(List<String> pkIds) {
        auditorsMap = new HashMap<>(pkIds.size());
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            List<BizProcessStatus> node = entry.getValue();
            int count = 0;
            String nodeName = "";
            StringBuilder participantName = new StringBuilder();
            StringBuilder msg = new StringBuilder();
            try {
                for (BizProcessStatus e : node) {
                    // nodeName is taken before the blank check, so it ends up as the node of the
                    // last status visited, including a skipped one.
                    nodeName = e.getCurrentNodeName();
                    String auditor = e.getParticipantName();
                    e.getProcessStatus();
                    if (auditor == null || "".equals(auditor.trim())) {
                        continue;
                    }
                    participantName.append(",");
                    participantName.append(auditor);
                    count++;
                    if (count == 3) {
                        // 只显示前3个审核人
                        participantName.append("...");
                        break;
                    }
                }
                // With a blank node name the entry is an empty string, even if participants were
                // found.
                if (!StringUtils.isBlank(nodeName)) {
                    msg.append(nodeName);
                    if (!StringUtils.isBlank(participantName)) {
                        msg.append('/');
                        // The first comma is always the one added before the first name, so
                        // removing it leaves the list without a leading separator.
                        msg.append(participantName.toString().replaceFirst(",", ""));
                    }
                }
            }
            catch (Exception e) {
                log.info("ErWorkFlowFlexListForOtherPlugin>>>获取审批人出现异常: " + e.getMessage());
            }
            // Runs even after an exception, storing whatever msg held, so every returned bill id
            // gets an entry.
            auditorsMap.put(entry.getKey(), msg.toString());
        }
    }

}
