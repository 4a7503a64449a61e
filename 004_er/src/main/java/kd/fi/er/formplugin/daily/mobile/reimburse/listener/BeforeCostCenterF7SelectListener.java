/*
 * Restricts the cost center picker to enabled leaf cost centers. If the applying company's cost
 * org use mode is "0", the picker is left unfiltered. If its selection mode is 0, candidates are
 * limited to cost centers of the expense-bearing company on the same row, or on the header,
 * together with every ancestor of those centers. Leaves are then selectable in the list, while
 * their ancestors fill out the tree. The view's model is read at select time, so the current row
 * and company values apply.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

import org.apache.commons.lang3.StringUtils;

public class BeforeCostCenterF7SelectListener implements BeforeF7SelectListener {

    private IFormView view;

    public BeforeCostCenterF7SelectListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        IDataModel model = view.getModel();
        // The applying company's primary key drives both parameter lookups below.
        DynamicObject company = (DynamicObject)model.getValue("company");
        //成本中心使用模式为"0"时不做过滤
        String selectUseMode = ErCommonUtils.getCostOrgUseMode((Long)company.getPkValue());
        if ("0".equals(selectUseMode)) {
            return;
        }
        int selectMode = ErCommonUtils.getCostCenterSelect((Long)company.getPkValue());
        //过滤成本中心
        QFilter treeFilter = new QFilter("1", "=", 1);

        if (selectMode == 0) {
            BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
            String entryKey = source.getEntryKey();
            // Header fields have no entry key, so "head" is used as the key into
            // COSTDEPT_COSTCENTER_MAP.
            entryKey = entryKey == null ? "head" : entryKey;

            ThreeTuple<String, String, String> costTuple = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get(entryKey);
            if (costTuple == null) {
                // An entry with no mapped cost company field gets an always-false filter, which
                // leaves the picker empty.
                treeFilter = QFilter.of("1!=1");
            } else {
                String costDeptKey = costTuple.item1;
                String costComKey = costTuple.item2;

                int index = beforeF7SelectEvent.getRow();
                int pIndex = -1;
                // For header fields the row index is forced to -1 so getValue reads the header
                // value instead of a row.
                if (StringUtils.equals("head", entryKey)) {
                    index = -1;
                }
                // Fields in entryentity are read under the current tripentry row as the parent
                // index.
                if (StringUtils.equals("entryentity", entryKey)) {
                    pIndex = source.getModel().getEntryCurrentRowIndex("tripentry");
                }
                DynamicObject costCom = (DynamicObject)source.getModel().getValue(costComKey, index, pIndex);
                QFilter f = null;

                // With no cost company chosen, any cost center with a non-zero accounting org
                // qualifies.
                if (costCom == null) {
                    f = new QFilter("accountorg", "!=", 0);
                } else {
                    f = new QFilter("accountorg", "=", costCom.getPkValue());
                }
                // On mobile views, root cost centers (parent 0) are loaded as well.
                if (isMobView(view)) {
                    f.or("parent","=", 0);
                }

                //按费用承担公司查询成本中心基础资料表数据
                Map<Object, DynamicObject> dys =
                    BusinessDataServiceHelper.loadFromCache("bos_costcenter", new QFilter[] {f});
                //根据上面查询的数据获取所有父节点
                Set<Long> centerIds = new HashSet<>();
                Set<Long> parentIds = new HashSet<>();
                // Each loaded center and all its ancestors go into one id set; a leaf 30 under 20
                // under 10 yields {30, 20, 10}.
                dys.forEach((key, value) -> {
                    centerIds.add((Long)value.getPkValue());
                    getParentIds(value, parentIds);
                });
                centerIds.addAll(parentIds);
                treeFilter = new QFilter("id", "in", centerIds);
            }
        }
        // 设置F7过滤条件
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // The list only offers leaves inside the tree set, while the tree keeps the parent ids so
        // the hierarchy can be browsed.
        QFilter listFilter = new QFilter("1", "=", 1);
    	listFilter.and(new QFilter("isleaf", "=", true).and(treeFilter));
    	listFilter.and(new QFilter("enable", "=", "1"));
        treeFilter.and(new QFilter("enable", "=", "1"));
        showParameter.getListFilterParameter().getQFilters().add(listFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(treeFilter);
    }

    /**
     * Walks up the parent chain recursively, adding each parent id and reloading that parent
     * through ErCostCenterUtil to read its own parent; stops when a center has no parent or the
     * lookup returns nothing.
     */
    private void getParentIds(DynamicObject item, Set<Long> pIds) {
        DynamicObject parent = item.getDynamicObject("parent");
        if (parent == null) {
            return;
        }
        pIds.add((Long)parent.getPkValue());

        List<DynamicObject> dys =
            ErCostCenterUtil.getCostCenterByFilter(new QFilter("id", "=", parent.getPkValue()));

        if (dys == null || dys.isEmpty()) {
            return;
        } else {
            getParentIds(dys.get(0), pIds);
        }
    }

    private boolean isMobView(IFormView view) {
        boolean isMobView = false;
        if (view instanceof IMobileView) {
            isMobView = true;
        }
        return isMobView;
    }

}
