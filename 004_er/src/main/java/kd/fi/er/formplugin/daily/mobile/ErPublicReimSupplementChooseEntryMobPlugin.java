/*
 * Mobile picker that lists the expense entries of its parent bill so the user can choose some for
 * a supplement. On new data the list is narrowed to the parent bill's id, and the search box
 * rebuilds that filter with an optional expense item name match. Confirming stores the chosen
 * entry ids with their row keys in the parent's page cache, returns the ids to the parent and
 * closes the page.
 */
package kd.fi.er.formplugin.daily.mobile;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 对公报销单-补充-选择费用分录
 */
public class ErPublicReimSupplementChooseEntryMobPlugin extends AbstractMobFormPlugin implements MobileSearchTextChangeListener {

    private static Log log = LogFactory.getLog(ErPublicReimSupplementChooseEntryMobPlugin.class);

    private static final String ENTRY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();

        // 绑定搜索框监听控件
        MobileSearch mobileSearch = (MobileSearch) getView().getControl("mobilesearchap");
        // Registered here so text changes in the search box reach
        // click(MobileSearchTextChangeEvent).
        mobileSearch.addMobileSearchTextChangeListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    private void initData() {

        IFormView parentView = getView().getParentView();
        // Without a parent view, or when the parent has no expense entries, no filter is added and
        // the list keeps its default filters.
        if (null == parentView) {
            return;
        }
        DynamicObjectCollection collection = parentView.getModel().getEntryEntity("expenseentryentity");
        if (collection.size() == 0) {
            return;
        }

        // 只显示父视图单据的数据
        BillList billList = (BillList) getView().getControl("billlistap");
        // Appends to the list's existing filters, whereas the search handler clears them first.
        billList.getQueryFilterParameter().getQFilters().add(new QFilter("id", "=", parentView.getModel().getDataEntity().getPkValue()));
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("cancel", "confrim");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control menuItem = (Control) evt.getSource();
        String key = menuItem.getKey();
        switch (key) {
            // 确定按钮
            case "confrim":
                // 所有的选中行数据，key=分录ID，value=rowKey
                BillList billList = (BillList) getView().getControl("billlistap");
                ListSelectedRowCollection collection = billList.getSelectedRows();

                // An empty selection closes the page without writing the cache or returning data.
                if (collection.isEmpty()) {
                    log.info("分录无数据");
                    getView().close();
                    return;
                }
                Map<Long, Integer> entryIds = Maps.newHashMapWithExpectedSize(collection.size());
                for(ListSelectedRow row : collection){
                    // Entry primary keys must be Long or the cast throws; a repeated entry id
                    // keeps the later row key.
                    entryIds.put((Long) row.getEntryPrimaryKeyValue(),row.getRowKey());
                }

                // 将选中行信息，存入分录的父视图
                IFormView parentView = getView().getParentView();
                if (parentView != null) {
                    // The cache holds JSON mapping entry id to row key, while the returned map
                    // carries only the ids under "ids".
                    parentView.getPageCache().put("er_reimburse_supplement", SerializationUtils.toJsonString(entryIds));
                }

                // 返回选中的分录ID并关闭当前页面
                Map<String, Set> map = new HashMap<>(2);
                map.put("ids",entryIds.keySet());
                getView().returnDataToParent(map);
                this.getView().close();
                break;
            case "cancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 搜索框监听事件
     */
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        String text = mobileSearchTextChangeEvent.getText();

        BillList billList = (BillList) getView().getControl("billlistap");
        // 父视图中的主键单据ID
        QFilter qFilter = new QFilter("id", "=", this.getView().getParentView().getModel().getDataEntity().getPkValue());
        // 费用项目
        if (StringUtils.isNotEmpty(text)) {
            // Text "taxi" adds a like filter on "%taxi%"; empty text leaves only the bill id
            // filter.
            qFilter.and(new QFilter("expenseentryentity.expenseitem.name", "like", "%" + text + "%"));
        }

        // The filter replaces the list's existing filters, and the
        // list is then reloaded.
        billList.getQueryFilterParameter().getQFilters().clear();
        billList.getQueryFilterParameter().getQFilters().add(qFilter);
        billList.refresh();
    }
}
