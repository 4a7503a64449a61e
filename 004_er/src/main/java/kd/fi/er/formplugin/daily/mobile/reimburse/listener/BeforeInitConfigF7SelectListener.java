/*
 * Limits the init config picker to configs in the group chosen on the current entryentity row.
 * Configs already chosen in that row's subentryentity are left out. With no current group row the
 * picker is cancelled silently; when the row has no group, a tip is shown first and the picker is
 * then cancelled.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 初始化规则配置项F7监听器
 */
public class BeforeInitConfigF7SelectListener implements BeforeF7SelectListener {
    private IFormView view;

    public BeforeInitConfigF7SelectListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataModel model = view.getModel();
        // The current group row index; getSelectedFilter reads the same index again.
        int pIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject groupEntry = model.getEntryRowEntity("entryentity", pIndex);
        if (groupEntry == null) {
            event.setCancel(true);
            return;
        }
        DynamicObject groupItem = groupEntry.getDynamicObject("initgroup");
        if (groupItem == null) {
            view.showTipNotification(ResManager
                .loadKDString("请先选择分组。", "BeforeInitConfigF7SelectListener_0", "fi-er-business", new Object[0]));
            event.setCancel(true);
            return;
        }
        ListShowParameter parameter = (ListShowParameter)event.getFormShowParameter();
        // The tree shows only the chosen group node, while the list shows that group's configs.
        QFilter treeFilter = new QFilter("id", "=", groupItem.getPkValue());
        QFilter listFilter = new QFilter("group", "=", groupItem.getPkValue());
        listFilter.and(getSelectedFilter());
        parameter.getTreeFilterParameter().getQFilters().add(treeFilter);
        parameter.getListFilterParameter().getQFilters().add(listFilter);
    }

    /**
     * Collects the initconfig ids of the subentryentity rows under the current group row and skips
     * blank ones; rows holding configs 5, none and 9 give "id not in (5, 9)".
     */
    private QFilter getSelectedFilter() {
        IDataModel model = view.getModel();
        int pIndex = model.getEntryCurrentRowIndex("entryentity");
        int existConfigCount = model.getEntryRowCount("subentryentity");
        List<Long> ids = new ArrayList<>(existConfigCount);
        for (int index = 0; index < existConfigCount; index++) {
            // Rows are read with the group row as parent index, so only configs under the current
            // group are excluded.
            DynamicObject config = model.getEntryRowEntity("subentryentity", index, pIndex);
            DynamicObject baseData = config.getDynamicObject("initconfig");
            if (baseData != null) {
                ids.add((Long)baseData.getPkValue());
            }
        }
        return new QFilter("id", "not in", ids);
    }
}
