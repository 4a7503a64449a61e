// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.plugin;

import java.util.EventObject;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/** Base of the form plug-ins: the form runtime binds it to a view and fires the form's events to it. */
public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Clicks on these controls (buttons, labels...) reach click(). */
    public void addClickListeners(String... keys) {
        // Each key is handed to the view, which is cast to FormView, so a view of any other
        // IFormView type throws ClassCastException here; addItemClickListeners below does the
        // same.
        for (String key : keys) {
            ((FormView) view).listenClick(key);
        }
    }

    /** Item clicks on these toolbars reach itemClick(). */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            ((FormView) view).listenItemClick(key);
        }
    }

    public void initialize() {
    }
    public void queryImportBasedata(QueryImportBasedataEventArgs eventArgs) {
    }
    public void loadData(LoadDataEventArgs e) {
    }
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
    }
    public void refreshNode(RefreshNodeEvent e) {
    }
    public void initializeTree(EventObject e) {
    }
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
    public void pageRelease(EventObject eventObject) {
    }
    public void treeNodeDoubleClick(TreeNodeEvent e) {
    }
    public void afterLoadData(EventObject e) {
    }
    public void customEvent(CustomEventArgs e) {
    }
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    }
    public void filterColumnSetFilter(SetFilterEvent args) {
    }
    public void onGetControl(OnGetControlArgs e) {
    }
    public void createNewData(BizDataEventArgs e) {
    }
    public void getEntityType(GetEntityTypeEventArgs e) {
    }
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }
    public void reportListCellClick(CellClickEvent evt) {
    }
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
    }
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
    public void contextMenuClick(ContextMenuClickEvent e) {
    }
    public void setFilter(SetFilterEvent e) {
    }
    public void setTreeReportList(TreeReportListEvent event) {
    }
    public void afterCreateColumn(CreateColumnEvent event) {
    }
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }
    public void filterContainerInit(FilterContainerInitArgs args) {
    }
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
    public void clientCallBack(ClientCallBackEvent e) {
    }
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }
    public void packageData(PackageDataEvent packageDataEvent) {
    }
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }
    public void beforeClick(BeforeClickEvent evt) {
    }
    public void afterAddRow(AfterAddRowEventArgs e) {
    }
    public void afterCopyData(EventObject e) {
    }
    public void preOpenForm(PreOpenFormEventArgs e) {
    }
    public void beforeBindData(EventObject e) {
    }
    public void closedCallBack(ClosedCallBackEvent e) {
    }
    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }
    public void itemClick(ItemClickEvent evt) {
    }
    public void beforeClosed(BeforeClosedEvent e) {
    }
    public void propertyChanged(PropertyChangedArgs e) {
    }
    public void afterBindData(EventObject e) {
    }
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }
    public void click(EventObject evt) {
    }
    public void afterCreateNewData(EventObject e) {
    }
    public void registerListener(EventObject e) {
    }
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
    }
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
