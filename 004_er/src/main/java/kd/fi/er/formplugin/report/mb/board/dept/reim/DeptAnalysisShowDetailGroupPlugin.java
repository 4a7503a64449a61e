/*
 * Shows reimbursement data from a main report page grouped four ways (expense item, applier, cost
 * department, trip expense item), one entry grid per tab. The same form runs in two modes, chosen
 * by the "showall" custom parameter. In the embedded summary, a row click or the expand button
 * reopens the form as a floating copy in detail mode, passing this page id and the active tab. The
 * detail copy finds the main page through that id. After creation a "paintList" client callback is
 * queued; when it fires, the currency is copied and the group JSON is sorted by amount and written
 * into the grids.
 */
package kd.fi.er.formplugin.report.mb.board.dept.reim;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.formplugin.report.mb.util.ReportDataProcessCenter;

import org.apache.commons.lang3.StringUtils;

/**
 * 我的-部门报销-报销单分析-区域2详情<br>
 * 根据分组展示详情列表
 */
public class DeptAnalysisShowDetailGroupPlugin extends AbstractMobFormPlugin implements TabSelectListener,RowClickEventListener {
    private static final Log log = LogFactory.getLog(DeptAnalysisShowDetailGroupPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        if (tab != null)
            tab.addTabSelectListener(this);
        // Both buttons go to click, which tells them apart by key.
        this.addClickListeners("expandall", "returnmainpage");
        this.addRowClickListeners("expensegroup", "usergroup", "deptgroup", "travelexpensegroup");
    }

    /**
     * Registers this plugin as row-click listener on each named grid that exists; keys without a
     * control are skipped.
     */
    private void addRowClickListeners(String... entries) {
        for (String entryName : entries) {
            EntryGrid entryGrid=this.getControl(entryName);
            if (entryGrid!=null) {
                entryGrid.addRowClickListener(this);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast relies on click being raised only by the registered buttons; any other source
        // throws ClassCastException.
        Button item = (Button) evt.getSource();
        if ("expandall".equals(item.getKey())) {
            this.expandAll();
        } else if ("returnmainpage".equals(item.getKey())) {
            this.releasePage();
        }
    }

    /**
     * Opens another er_m_grouplist floating, with showall true so it runs in detail mode, this
     * view's page id so it can reach the main page, and the current tab so afterCreateNewData can
     * reactivate it.
     */
    private void expandAll() {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("er_m_grouplist");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("pageId", getView().getPageId());
        showParameter.setCustomParam("showall", true);
        Tab tab = this.getControl("tabap");
        // Unlike registerListener, this assumes the tabap control exists.
        showParameter.setCustomParam("activeTab", tab.getCurrentTab());
        this.getView().showForm(showParameter);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // In detail mode row clicks change nothing; in summary mode any row opens the expanded
        // view.
        if (this.detailPage(formShowParameter)) {
            // 不处理点击事件
            int row = evt.getRow();
        } else {
            this.expandAll();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Detail mode hides expandall, summary mode hides the mobile toolbar.
        if (this.detailPage(formShowParameter)) {
            this.getView().setVisible(false, "expandall");
        } else {
            this.getView().setVisible(false, "mtoolbarap");
        }

        // Set by expandAll to the tab active when expanding; when blank the form keeps its default
        // tab.
        String activeTab = (String)formShowParameter.getCustomParam("activeTab");
        if (StringUtils.isNotBlank(activeTab)) {
            Tab tab = this.getControl("tabap");
            tab.activeTab(activeTab);
        }

        // Loading is deferred to a client callback named paintList, handled in clientCallBack once
        // the page exists.
        this.getView().addClientCallBack("paintList", 10);
    }

    /**
     * 没点击展开全部之前为false，点击之后为true
     * @param formShowParameter
     * @return
     */
    private boolean detailPage(FormShowParameter formShowParameter) {
        // Boolean.TRUE.equals is false for a missing or non-Boolean param, so a page opened
        // without showall counts as summary mode.
        return Boolean.TRUE.equals(formShowParameter.getCustomParam("showall"));
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        IFormView pview=null;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The main page is reached per mode: the detail copy looks up the summary page by pageId
        // and takes its parent, while the summary page's own parent is the main page. pageId must
        // be set whenever showall is true, as expandAll does.
        if (this.detailPage(formShowParameter)) {
            this.getView().setVisible(false, "expandall");
            Object pageId = formShowParameter.getCustomParam("pageId");
            pview = this.getView().getView(pageId.toString()).getParentView();
        } else {
            pview = this.getView().getParentView();
            this.getView().setVisible(false, "returnmainpage");
        }
        // Visibility is adjusted on every callback, but data is only loaded for paintList.
        if ("paintList".equals(e.getName())) {
            this.settingCurrency(pview);
            this.paintList(pview);
        }
    }

    /**
     * Copies the main page's currency so grid amounts use the same currency; with no main page the
     * field is left as is.
     */
    private void settingCurrency(IFormView pview) {
        if (pview!=null) {
            this.getModel().setValue("currency", pview.getModel().getValue("currency"));
        }

    }

    /**
     * Parses the main page's "reim.list" JSON as tab key to group key to field alias to number.
     * Null data shows an error notification; a missing main page or an empty map leaves the grids
     * untouched.
     */
    private void paintList(IFormView mainPageView) {
        Map<String, Map<String, Map<String, Number>>> groupMap = null;
        if (mainPageView != null) {
            String data = this.getData(mainPageView);
            if (data == null) {
                this.getView().showErrorNotification("no data");
                return;
            }

            groupMap = (Map<String, Map<String, Map<String, Number>>>) SerializationUtils.fromJsonString(data, Map.class);
        }
        if (groupMap != null && !groupMap.isEmpty()) {
            this.getModel().beginInit();
            // Each call maps one tab key of the JSON to one grid with its key, amount and sequence
            // fields.
            this.initEntryEntity(groupMap, "expenseitem", "expensegroup", "expenseitem", "expenseitemamt", "seq1");
            this.initEntryEntity(groupMap, "applier", "usergroup", "userfield", "useramt","seq2");
            this.initEntryEntity(groupMap, "costdept", "deptgroup", "orgfield", "orgamt","seq3");
            this.initEntryEntity(groupMap, "tripexpenseitem", "travelexpensegroup", "tripexpenseitem", "tripexpenseamt","seq4");
            this.getModel().endInit();
        }
    }

    private String getData(IFormView mainPageView) {
        return ReportDataProcessCenter.getData("reim.list", mainPageView);
    }

    /**
     * Fills one grid from one tab of the group map: rows are created in one batch, one per group,
     * then filled in descending amount order. A tab missing from the map leaves its grid empty.
     */
    private void initEntryEntity(Map<String, Map<String, Map<String, Number>>> groupMap, String tabName, String entryName, String keyField, String amtField,String seqField) {
        Map<String, Map<String, Number>> groupList = groupMap.get(tabName);
        if (groupList == null) {
            return;
        }
        LinkedList<Map.Entry<String, Map<String, Number>>> soryByAmount = this.soryByAmount(groupList);
        int[] batchCreateNewEntryRow = this.getModel().batchCreateNewEntryRow(entryName, groupList.size());
        int i = 0;

        for (Map.Entry<String, Map<String, Number>> entrySet : soryByAmount) {
            // seq is the row index plus one, e.g. three groups created at indexes 0..2 get seq 1,
            // 2, 3, the largest amount in row 0.
            this.getModel().setValue(seqField, batchCreateNewEntryRow[i] + 1, batchCreateNewEntryRow[i]);
            this.getModel().setValue(keyField, entrySet.getKey(), batchCreateNewEntryRow[i]);
            // The amount is read under the FieldDO amount alias; a group without it gets null.
            this.getModel().setValue(amtField, entrySet.getValue().get(FieldDO.amountField.getAlias()), batchCreateNewEntryRow[i]);
            i++;
        }

        this.getView().updateView(entryName);
    }

    /**
     * Returns the groups sorted by descending amount, comparing int values so fractions are
     * dropped: 10.7 and 10.2 both compare as 10 and keep input order, since Collections.sort is
     * stable. A null amount map sorts ahead, and a missing amount counts as 0.
     */
    private LinkedList<Map.Entry<String, Map<String, Number>>> soryByAmount(Map<String, Map<String, Number>> groupList) {
        LinkedList<Map.Entry<String, Map<String, Number>>> list = Lists.newLinkedList(groupList.entrySet());
        String name = FieldDO.amountField.getAlias();
        Collections.sort(
                list,
                (o1, o2) -> {
                    Map<String, Number> o1value = o1.getValue();
                    Map<String, Number> o2value = o2.getValue();
                    if (o1value == null)
                        return -1;
                    if (o2value == null)
                        return 1;
                    // e.g. amounts 300 and 1200: 1200 - 300 is positive, so the 1200 group comes
                    // first.
                    return o2value.getOrDefault(name, 0).intValue() - o1value.getOrDefault(name, BigDecimal.ZERO).intValue();
                });
        return list;
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
    }

    /**
     * Reached only through returnmainpage, which clientCallBack hides in summary mode, so only the
     * expanded copy closes itself this way.
     */
    private void releasePage() {
        this.getView().close();
    }
}
