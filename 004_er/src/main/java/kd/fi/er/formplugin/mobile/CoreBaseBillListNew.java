/*
 * A mobile bill list with one tab per group of bill statuses, each group given by a
 * MobileListStateInfo passed in by the subclass. After new data is created, each tab's caption is
 * set in the user's language and the first tab is cached as current if none is cached yet.
 * Selecting a tab stores its key in the page cache and refreshes the list. setFilter reads that
 * cached key back to add a billstatus filter, so the cache entry is the state that links tab
 * selection and filtering.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Base of the mobile bill lists with status tabs: each tab shows the bills in its statuses, the
 * list filter follows the selected tab, and an empty list gives way to the default page.
 */
public class CoreBaseBillListNew extends AbstractMobListPlugin implements TabSelectListener {

    protected static final String TABAP = "tabap";
    protected static final String BILLLISTAP = "billlistap";
    protected static final String PAGE_DEFAULT = "page_default";
    /**
     * Page cache key of the selected tab, kept across requests so that setFilter sees the tab
     * chosen in tabSelected.
     */
    private static final String CACHE_CURRENT_TAB = "currentStateTab";
    /** 已审核单据按未付金额拆分：E1 仍待付款，E2 已付清 */
    private static final String STATE_E_UNPAID = "E1";
    private static final String STATE_E_PAID = "E2";

    /**
     * The order matters: the first entry is the default tab and the fallback for filtering.
     */
    private final List<MobileListStateInfo> stateInfoList;

    public CoreBaseBillListNew(List<MobileListStateInfo> stateInfoList) {
        this.stateInfoList = stateInfoList;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A form without the tab control still works; its list shows the first tab's statuses.
        Tab tab = this.getControl(TABAP);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        for (MobileListStateInfo stateInfo : stateInfoList) {
            Map<String, Object> text = new HashMap<>(1);
            // The caption map is keyed by the language tag with '-' replaced by '_'; for example,
            // zh-CN becomes zh_CN.
            text.put(Lang.get().getLangTag().replace("-", "_"), stateInfo.getCaption().getLocaleValue());
            Map<String, Object> meta = new HashMap<>(1);
            meta.put("text", text);
            this.getView().updateControlMetadata(stateInfo.getTabKey(), meta);
        }
        // The default is cached only when nothing is cached yet, so a tab chosen earlier on the
        // page is kept.
        if (!stateInfoList.isEmpty() && this.getPageCache().get(CACHE_CURRENT_TAB) == null) {
            this.getPageCache().put(CACHE_CURRENT_TAB, stateInfoList.get(0).getTabKey());
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        MobileListStateInfo stateInfo = getStateInfo(event.getTabKey());
        // Keys that are not in stateInfoList are ignored and leave the current tab unchanged.
        if (stateInfo == null) {
            return;
        }
        this.getPageCache().put(CACHE_CURRENT_TAB, stateInfo.getTabKey());
        BillList billList = this.getControl(BILLLISTAP);
        if (billList != null) {
            // The list is reloaded after the key is cached, so the next filter uses the new tab.
            billList.refresh();
        }
    }

    /**
     * 列表只显示当前页签状态的单据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        MobileListStateInfo stateInfo = getStateInfo(this.getPageCache().get(CACHE_CURRENT_TAB));
        // An unknown or missing cached key falls back to the first tab; with no tabs at all, no
        // status filter is added.
        if (stateInfo == null && !stateInfoList.isEmpty()) {
            stateInfo = stateInfoList.get(0);
        }
        if (stateInfo != null) {
            e.getQFilters().add(getStateFilter(stateInfo.getStateList()));
        }
    }

    /**
     * 列表对应的单据标识
     */
    protected String getEntityName() {
        // Expects the view to have been opened with a ListShowParameter; any other show parameter
        // makes this cast fail.
        return ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
    }

    /**
     * 有数据时显示列表，否则隐藏列表和页签
     */
    protected void showDefaultViewInfo(boolean hasData) {
        // With no data, the list and tabs are hidden but page_default is left as it is, so it
        // keeps the visibility the form gives it.
        this.getView().setVisible(hasData, BILLLISTAP, TABAP);
        if (hasData) {
            this.getView().setVisible(Boolean.FALSE, PAGE_DEFAULT);
        }
    }

    /**
     * Linear search by tab key; a null key matches nothing.
     */
    private MobileListStateInfo getStateInfo(String tabKey) {
        for (MobileListStateInfo stateInfo : stateInfoList) {
            if (stateInfo.getTabKey().equals(tabKey)) {
                return stateInfo;
            }
        }
        return null;
    }

    private static QFilter getStateFilter(List<String> states) {
        // E1 and E2 are not stored statuses, so they are taken out of the in list and added as
        // their own conditions.
        List<String> plainStates = states.stream()
                .filter(state -> !STATE_E_UNPAID.equals(state) && !STATE_E_PAID.equals(state))
                .collect(Collectors.toList());
        QFilter filter = new QFilter("billstatus", "in", plainStates);
        if (states.contains(STATE_E_UNPAID)) {
            // For example, states [C, E1] give billstatus in (C) or (billstatus = E and
            // encashamount > 0).
            filter = filter.or(new QFilter("billstatus", "=", "E").and(new QFilter("encashamount", ">", BigDecimal.ZERO)));
        }
        if (states.contains(STATE_E_PAID)) {
            // A zero or negative encashamount counts as paid off.
            filter = filter.or(new QFilter("billstatus", "=", "E").and(new QFilter("encashamount", "<=", BigDecimal.ZERO)));
        }
        return filter;
    }
}
