/*
 * Lists per-month reimbursement figures by status, namely in-process, done and total, taken from
 * the parent page, and opens a detail list for a month on row click. After creation a paintList
 * client callback is queued. When it fires, the parent's "reim.statusgroup" JSON is parsed as a
 * list of maps and written one row each into entryentity. A row click passes that row's bizdate as
 * dateStr to a floating er_basetemplate list showing er_m_deptreim_detaillist.
 */
package kd.fi.er.formplugin.report.mb.board.dept.reim;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.report.mb.util.ReportDataProcessCenter;

/**
 * 各月份各状态的数据列表
 */
public class DeptAnalysisShowStatusGroupPlugin extends AbstractMobFormPlugin implements RowClickEventListener {
    private static final Log log = LogFactory.getLog(DeptAnalysisShowStatusGroupPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // entryentity is assumed present; there is no null check as in the group plugin.
        AbstractGrid grid = this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().addClientCallBack("paintList", 10);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The clicked row's bizdate, filled by initEntryEntity, is what the detail list receives
        // as dateStr.
        int row = evt.getRow();
        Object bizdate = this.getModel().getValue("bizdate", row);

        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setFormId("er_basetemplate");
        showParameter.setBillFormId("er_m_deptreim_detaillist");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("dateStr", bizdate);
        this.getView().showForm(showParameter);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Any callback name triggers a repaint, unlike the group plugin, which checks for
        // paintList.
        super.clientCallBack(e);
        IFormView pview = this.getView().getParentView();
        this.paintList(pview);
    }

    /**
     * A missing parent view or null data leaves the grid empty without any notification.
     */
    private void paintList(IFormView mainPageView) {
        List<Map<String, Object>> statusGroupMap = null;
        if (mainPageView != null) {
            String data = this.getData(mainPageView);
            if (data == null) {
                return;
            }

            statusGroupMap = (List<Map<String, Object>>) SerializationUtils.fromJsonString(data, List.class);
        }
        if (statusGroupMap != null && !statusGroupMap.isEmpty()) {
            this.initEntryEntity(statusGroupMap, "entryentity");
        }
    }

    /**
     * Rows are created in one batch, then each map in list order fills bizdate, inprocessval,
     * doneval and totalamt; keys absent from a map set null. The list is not sorted, so rows keep
     * the JSON order.
     */
    private void initEntryEntity(List<Map<String, Object>> statusGroupMap, String entryName) {
        this.getModel().beginInit();
        int[] batchCreateNewEntryRow = this.getModel().batchCreateNewEntryRow(entryName, statusGroupMap.size());
        int i = 0;

        for (Iterator<Map<String, Object>> iterator = statusGroupMap.iterator(); iterator.hasNext(); ++i) {
            Map<String, Object> map = iterator.next();
            this.getModel().setValue("bizdate", map.get("bizdate"), batchCreateNewEntryRow[i]);
            this.getModel().setValue("inprocessval", map.get("inprocessval"), batchCreateNewEntryRow[i]);
            this.getModel().setValue("doneval", map.get("doneval"), batchCreateNewEntryRow[i]);
            this.getModel().setValue("totalamt", map.get("totalamt"), batchCreateNewEntryRow[i]);
        }

        this.getModel().endInit();
        this.getView().updateView(entryName);
    }

    private String getData(IFormView mainPageView) {
        return ReportDataProcessCenter.getData("reim.statusgroup", mainPageView);
    }
}
