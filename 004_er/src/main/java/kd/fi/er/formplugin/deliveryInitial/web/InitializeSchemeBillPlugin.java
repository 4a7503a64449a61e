/*
 * Drives the form for an initialization scheme whose entryentity rows each pick an initgroup and
 * an initconfig. On new data it copies the "clickOrgId" show parameter into useorg and createorg.
 * While registering listeners it adds F7 filters to initconfig and initgroup, listens for
 * hyperlinks on the subentryentity grid, and cuts entryentity back to MAX_GROUP rows. Changing a
 * row's initgroup clears that row's configuration entry, and clicking initconfigurl opens the URL
 * stored on the row's initconfig. The addgroup operation is cancelled once MAX_GROUP rows exist.
 */
package kd.fi.er.formplugin.deliveryInitial.web;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErInitializeUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeInitConfigF7SelectListener;

import org.apache.commons.lang3.ObjectUtils;

public class InitializeSchemeBillPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Upper bound on entryentity rows, kept by trimming in checkGroupNum and by cancelling
     * addgroup in beforeDoOperation.
     */
    private static final int MAX_GROUP = 8;

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parameter is cast to String; when it is absent, both org fields keep whatever the
        // new data already holds.
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("clickOrgId");
        if(null != orgId){
            this.getModel().setValue("useorg",orgId);
            this.getModel().setValue("createorg",orgId);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addFilter(e);
        EntryGrid entryGrid = this.getControl("subentryentity");
        if (!ObjectUtils.isEmpty(entryGrid)) {
            entryGrid.addHyperClickListener(this);
        }
        // Runs at registration, so an entry already holding more than MAX_GROUP rows is trimmed
        // before the user edits it.
        checkGroupNum();
        InitGroupDuplicate();
    }

    private void InitGroupDuplicate() {
        BasedataEdit initGroup = this.<BasedataEdit>getControl("initgroup");
        // The filter is rebuilt each time the lookup opens, from the current rows, so a group
        // chosen in any row, including the row being edited, is left out; rows with no initgroup
        // add nothing.
        initGroup.addBeforeF7SelectListener(e -> {
            Set<Long> selectedInitConfigPks = this.getModel().getEntryEntity("entryentity").stream()
                    .filter(row -> null != row.getDynamicObject("initgroup"))
                    .map(row -> ErCommonUtils.getPk(row.getDynamicObject("initgroup")))
                    .collect(Collectors.toSet());
            if (!selectedInitConfigPks.isEmpty()) {
                // 已有的不能再选择
                List<QFilter> customQFilters = e.getCustomQFilters();
                customQFilters.add(new QFilter("id", "not in", selectedInitConfigPks));
            }
        });
    }

    private boolean checkGroupNum() {
        int entryCount = this.getModel().getEntryRowCount("entryentity");
        if (entryCount > MAX_GROUP) {
            this.getView().showTipNotification(ResManager.loadKDString("任务分类不允许超过8条。", "InitializeSchemeBillPlugin_0", "fi-er-formplugin"));
            // Deletes from the last index down to MAX_GROUP so earlier indexes stay valid; with 10
            // rows it removes index 9 then 8, leaving 0 to 7.
            for (int index = entryCount - 1; index >= MAX_GROUP; index--) {
                this.getModel().deleteEntryRow("entryentity", index);
            }
            this.getView().updateView("entryentity");
        }
        return false;
    }

    private void addFilter(EventObject e) {
        // 配置界面
        addConfigFilter(e);
    }

    private void addConfigFilter(EventObject e) {
        BasedataEdit initConfig = this.<BasedataEdit>getControl("initconfig");
        if (initConfig != null) {
            initConfig.addBeforeF7SelectListener(new BeforeInitConfigF7SelectListener(this.getView()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // 清理配置界面及状态
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "initgroup":
                ErInitializeUtils.clearConfigEntry(this.getView(), rowIndex);
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        switch (fieldName) {
            case "initconfigurl":// 配置界面
                // Reads initconfig on the clicked row; when it is empty an empty URL is passed on.
                DynamicObject config = (DynamicObject) this.getModel().getValue("initconfig", e.getRowIndex());
                String url = "";
                if (config != null) {
                    url = config.getString("url");
                }
                ErInitializeUtils.showBrowserURL(this.getView(), url);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        Object source = e.getSource();
        if (source instanceof NewEntry){
            NewEntry operate = (NewEntry) source;
            if(operate.getOperateKey().equals("addgroup")){
                // 限制任务分录不超过8条
                int entryCount = this.getModel().getEntryRowCount("entryentity");
                // The check runs before the row is added, hence >=: at 8 rows another row would
                // make 9.
                if (entryCount >= MAX_GROUP) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("任务分类不允许超过8条。", "InitializeSchemeBillPlugin_0", "fi-er-formplugin"));
                }
            }
        }
    }
}
