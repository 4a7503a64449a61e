// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.PageCache;
import standin.Store;

/**
 * The view of an open form. It binds the form's plug-ins, fires the form's events to them and
 * records what they show: messages, forms opened with their parameters, visible/enable/lock
 * changes, returned data and closing. {@link #open} creates a view for a parameter; {@link #log()}
 * is the record.
 */
public class FormView implements IFormView, IFormController {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    protected FormShowParameter parameter;
    protected BillModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** The kinds of controls the run declared (as the form layout gives them), for every view it opens. */
    private static final Map<String, Class<? extends Control>> CONTROL_TYPES = new ConcurrentHashMap<>();
    private static final Map<String, String[]> CONTROL_CHILDREN = new ConcurrentHashMap<>();
    /** Keys the layout has no control for: getControl answers null. */
    private static final java.util.Set<String> ABSENT = ConcurrentHashMap.newKeySet();
    private final Set<String> clickKeys = new LinkedHashSet<>();
    private final Set<String> itemClickKeys = new LinkedHashSet<>();
    private final Map<String, Object> services = new LinkedHashMap<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final List<String> log = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<ConfirmCallBackListener> pendingConfirms = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;
    private boolean openCancelled;
    private OperationStatus status;

    public FormView() {
    }

    // ---------------------------------------------------------------- creation

    /** A view of the right kind for the parameter, with a model of its entity; registered by page id. */
    public static FormView open(FormShowParameter parameter) {
        FormView v;
        if (parameter instanceof MobileListShowParameter) {
            v = new MobileListView();
        } else if (parameter instanceof ListShowParameter) {
            v = new ListView();
        } else if (parameter instanceof MobileBillShowParameter) {
            v = new MobileBillView();
        } else if (parameter instanceof BillShowParameter) {
            v = new BillView();
        } else if (parameter instanceof MobileFormShowParameter) {
            v = new MobileFormView();
        } else {
            v = new FormView();
        }
        v.initialize(parameter);
        return v;
    }

    public void initialize(FormShowParameter parameter) {
        this.parameter = parameter;
        String entity = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
            ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        this.model = new BillModel(entity);
        this.model.setView(this);
        this.status = parameter.getStatus();
        VIEWS.put(parameter.getPageId(), this);
    }

    /** A new host process (the runner): no open views. */
    public static void clear() {
        VIEWS.clear();
        CONTROL_TYPES.clear();
        ABSENT.clear();
        CONTROL_CHILDREN.clear();
    }

    /** The open view with this page id, or null. */
    public static FormView byPageId(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** Binds a plug-in to this view. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /**
     * Opens the form as the host does: preOpenForm (a plug-in may cancel: the form does not open and
     * its message is shown), initialize and registerListener, then new data (createNewData,
     * afterCreateNewData) or the stored entity `pkId` (afterLoadData), then beforeBindData and
     * afterBindData; a bound list control then loads its rows. A stored entity is in the model from the start (the host makes the plug-ins
     * again for each request of an open bill, so their listeners see its data).
     */
    public void start(Object pkId) {
        start(pkId, null);
    }

    /**
     * Opens the form on a bill a push made (not stored; its data state says push changed): as
     * {@link #start(Object)}, with neither new data nor a load fired.
     */
    public void startPushed(DynamicObject pushed) {
        start(null, pushed);
    }

    private void start(Object pkId, DynamicObject pushed) {
        kd.bos.form.events.PreOpenFormEventArgs pre = new kd.bos.form.events.PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            openCancelled = true;
            record("open cancelled: " + pre.getCancelMessage());
            return;
        }
        if (pkId != null) {
            model.load(pkId);
        }
        if (pushed != null) {
            model.push(pushed);
        }
        fire(p -> p.initialize());
        fire(p -> p.registerListener(new EventObject(this)));
        if (pushed != null) {
            // the pushed bill is the form's data as it is
        } else if (pkId != null) {
            status = status == OperationStatus.ADDNEW ? OperationStatus.EDIT : status;
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            BizDataEventArgs args = new BizDataEventArgs(this);
            fire(p -> p.createNewData(args));
            if (args.getDataEntity() != null) {
                model.setDataEntity(args.getDataEntity());
            }
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        model.setDataChanged(false);
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) c).isBound()) {
                ((kd.bos.list.BillList) c).loadRows();
            }
        }
    }

    private static final ThreadLocal<FormView> CURRENT = new ThreadLocal<>();

    /** The view whose plug-ins are handling an event now (on this thread), or null. */
    public static FormView current() {
        return CURRENT.get();
    }

    /** A mobile form, bill or list. */
    public boolean isMobile() {
        return parameter instanceof MobileFormShowParameter || parameter instanceof MobileBillShowParameter
            || parameter instanceof MobileListShowParameter;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        FormView outer = CURRENT.get();
        CURRENT.set(this);
        try {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                event.accept(p);
            }
        } finally {
            CURRENT.set(outer);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public void fireAfterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    public void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e) {
        fire(p -> p.beforeDeleteRow(e));
    }

    public void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(p -> p.afterDeleteRow(e));
    }

    public void fireBeforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
        fire(p -> p.beforeDeleteEntry(e));
    }

    public void fireAfterDeleteEntry(AfterDeleteEntryEventArgs e) {
        fire(p -> p.afterDeleteEntry(e));
    }

    // ---------------------------------------------------------------- user actions (driven from outside)

    public void listenClick(String key) {
        clickKeys.add(key);
    }

    public void listenItemClick(String key) {
        itemClickKeys.add(key);
    }

    /** The user clicks control `key`: beforeClick (may cancel), then click. */
    public void click(String key) {
        Control c = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        fire(p -> p.beforeClick(before));
        if (!before.isCancel()) {
            fire(p -> p.click(new EventObject(c)));
        }
    }

    /**
     * The user clicks item `itemKey` of toolbar `toolbarKey`: beforeItemClick, itemClick, then the
     * operation bound to the item (when given) through invokeOperation.
     */
    public void itemClick(String toolbarKey, String itemKey, String operationKey) {
        Control bar = getControl(toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, operationKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        fire(p -> p.itemClick(new ItemClickEvent(bar, itemKey, operationKey)));
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    /**
     * The user opens the selection list of reference field \`key\` (on row \`row\`, -1: the head): the
     * field's beforeF7Select listeners run; unless one cancels, the list is shown with their filters.
     */
    public void selectF7(String key, int row) {
        Control c = getControl(key);
        IDataEntityProperty prop = model.getProperty(key);
        kd.bos.list.ListShowParameter list = kd.bos.form.ShowFormHelper.createShowListForm(
            prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                : prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : key, prop instanceof MulBasedataProp);
        kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(c, model.getProperty(key), row, list);
        if (c instanceof BasedataEdit) {
            for (kd.bos.form.field.events.BeforeF7SelectListener l : ((BasedataEdit) c).getBeforeF7SelectListeners()) {
                l.beforeF7Select(e);
            }
            list.getListFilterParameter().getQFilters().addAll(((BasedataEdit) c).getQFilters());
        }
        if (!e.isCancel()) {
            list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
            showForm(list);
        }
    }

    /** The user uploads a file (stored at `path` in the attachment file service) on control `key`: its upload listeners hear it. */
    public void upload(String key, String path) {
        Control c = getControl(key);
        List<kd.bos.form.control.events.UploadListener> listeners = c instanceof kd.bos.form.control.Image
            ? ((kd.bos.form.control.Image) c).getUploadListeners()
            : c instanceof kd.bos.form.control.AttachmentPanel ? ((kd.bos.form.control.AttachmentPanel) c).getUploadListeners() : List.of();
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(key, new Object[] {path});
        for (kd.bos.form.control.events.UploadListener l : new ArrayList<>(listeners)) {
            l.upload(e);
        }
    }

    /** The user clicks row `row` of grid `key`: its row-click listeners hear it (the row becomes current). */
    public void rowClick(String key, int row) {
        kd.bos.form.control.AbstractGrid grid = getControl(key);
        grid.selectRows(row);
        model.setEntryCurrentRowIndex(key, row);
        kd.bos.form.control.events.RowClickEvent e = new kd.bos.form.control.events.RowClickEvent(grid, row);
        for (kd.bos.form.control.events.RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(e);
        }
    }

    /** The user clicks the hyperlink of field `field` on row `row` (of `grid`): the grid's hyperlink listeners hear it. */
    public void hyperLinkClick(String grid, String field, int row) {
        kd.bos.form.control.AbstractGrid g = getControl(grid);
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(row, g, field);
        for (kd.bos.form.events.HyperLinkClickListener l : new ArrayList<>(g.getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
    }

    /** The user selects page `page` of tab `key`: its tab-select listeners hear it. */
    public void tabSelect(String key, String page) {
        kd.bos.form.container.Tab tab = getControl(key);
        tab.select(page);
        kd.bos.form.control.events.TabSelectEvent e = new kd.bos.form.control.events.TabSelectEvent(page);
        for (kd.bos.form.control.events.TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
            l.tabSelected(e);
        }
    }

    /** The client calls back (addClientCallBack) once the current request is done: the plug-ins' clientCallBack. */
    public void fireClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(clientCallBacks.remove(0));
            fire(p -> p.clientCallBack(e));
        }
    }

    /** The user answers the message box that was shown last. */
    public void answerConfirm(MessageBoxResult result) {
        if (pendingConfirms.isEmpty()) {
            return;
        }
        ConfirmCallBackListener l = pendingConfirms.remove(pendingConfirms.size() - 1);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        record("answer " + result + " to " + l.getCallBackId());
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    /** A form this view opened closes with `data`: its close callback hears it. */
    public void closeShownForm(FormShowParameter shown, Object data) {
        CloseCallBack cb = shown.getCloseCallBack();
        if (cb == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
        if (cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(e);
        } else {
            fire(p -> p.closedCallBack(e));
        }
    }

    // ---------------------------------------------------------------- record

    protected void record(String line) {
        log.add(line);
    }

    /** What the plug-ins showed and did, in order. */
    public List<String> log() {
        return log;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Map<String, Boolean> getVisibleChanges() {
        return visible;
    }

    public Map<String, Boolean> getEnableChanges() {
        return enabled;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** A plug-in cancelled the opening (preOpenForm). */
    public boolean isOpenCancelled() {
        return openCancelled;
    }

    public OperationStatus getStatus() {
        return status;
    }

    /** What the view sent its client. */
    public List<String> getClientActions() {
        return clientViewProxy.getSent();
    }

    // ---------------------------------------------------------------- IFormController

    /** Loads the form's data again (the stored entity of the same key, when it has one). */
    public void loadData() {
        Object pk = model.getDataEntity().getPkValue();
        if (pk != null && Store.exists(getEntityId(), pk)) {
            model.load(pk);
            fire(p -> p.afterLoadData(new EventObject(this)));
        }
    }

    /** Hands a closed form's return data to its close callback. */
    public void formClosedCallBack(kd.bos.form.CloseCallBackWraper wrapper) {
        CloseCallBack cb = wrapper.getCloseCallBack();
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), wrapper.getReturnData());
        if (cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(e);
        } else {
            fire(p -> p.closedCallBack(e));
        }
    }

    // ---------------------------------------------------------------- IFormView

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * Declares the kind of control `key` is (there is no form layout here), and a container's child
     * keys, for this view and every view opened after.
     */
    public void declareControl(String key, Class<? extends Control> type, String... children) {
        if (type == null) {
            ABSENT.add(key);
            controls.remove(key);
            return;
        }
        CONTROL_TYPES.put(key, type);
        CONTROL_CHILDREN.put(key, children);
        controls.remove(key);
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (ABSENT.contains(key)) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
            if (c instanceof Container) {
                for (String child : CONTROL_CHILDREN.getOrDefault(key, new String[0])) {
                    ((Container) c).getItems().add(getControl(child));
                }
            }
        }
        return (T) c;
    }

    /**
     * The kind of a control: as declared, else from the field or entry it shows (entries are card
     * entries on mobile forms), else from its key (a list's "billlistap" is its bill list).
     */
    private Control newControl(String key) {
        Class<? extends Control> type = CONTROL_TYPES.get(key);
        boolean mobile = isMobile();
        if (type == null) {
            IDataEntityProperty p = model == null ? null : model.getProperty(key);
            if (p instanceof EntryProp) {
                type = mobile ? kd.bos.form.cardentry.CardEntry.class : EntryGrid.class;
            } else if (p instanceof MulBasedataProp) {
                type = MulBasedataEdit.class;
            } else if (p instanceof BasedataProp) {
                type = BasedataEdit.class;
            } else if (p instanceof ComboProp) {
                type = ComboEdit.class;
            } else if (p instanceof DateTimeProp) {
                type = DateEdit.class;
            } else if (p instanceof TextProp) {
                type = TextEdit.class;
            } else if (p instanceof DynamicProperty) {
                type = TextEdit.class;
            } else if (key.equals("billlistap") && this instanceof kd.bos.list.IListView) {
                type = kd.bos.list.BillList.class;
            } else if (key.equals("reportlistap") && parameter instanceof kd.bos.report.ReportShowParameter) {
                type = kd.bos.report.ReportList.class;
            } else if (key.startsWith("advcon") || key.contains("container")) {
                type = kd.bos.form.container.AdvContainer.class;
            } else if (key.contains("toolbar") || key.startsWith("tb")) {
                type = Toolbar.class;
            } else if (key.contains("entry") && (!key.startsWith("entry") || key.endsWith("entity"))) {
                type = mobile ? kd.bos.form.cardentry.CardEntry.class : EntryGrid.class;
            } else if (key.startsWith("btn") || key.startsWith("bar_") || key.contains("button")) {
                type = Button.class;
            } else if (key.contains("label") || key.startsWith("lbl")) {
                type = Label.class;
            } else {
                type = Container.class;
            }
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control " + key + " of " + type, e);
        }
    }

    /** The controls made so far, by key (the runner prints some of their state). */
    public Map<String, Control> getControls() {
        return controls;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        if (serviceType == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceType == kd.bos.form.IClientViewProxy.class || serviceType == ClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (serviceType == kd.bos.service.ITimeService.class) {
            return (T) new kd.bos.service.TimeService();
        }
        Object s = services.get(serviceType.getName());
        if (s == null && serviceType.isInstance(this)) {
            s = this;
        }
        return (T) s;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return model.getEntityId();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IFormView getParentView() {
        return parameter.getParentPageId() == null ? null : VIEWS.get(parameter.getParentPageId());
    }

    public IFormView getMainView() {
        IFormView v = this;
        while (v.getParentView() != null) {
            v = v.getParentView();
        }
        return v;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public void cacheFormShowParameter() {
        VIEWS.put(parameter.getPageId(), this);
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
        parameter.setStatus(status);
        record("status " + status);
    }

    public void setFormTitle(LocaleString title) {
        record("title " + title);
    }

    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
        record("visible " + show + " " + String.join(",", keys));
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
        record("enable " + enable + " " + String.join(",", keys));
    }

    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + rowIndex, enable);
        }
        record("enable " + enable + " row " + rowIndex + " " + String.join(",", keys));
    }

    /**
     * Does nothing here, unlike the platform, where updateView sends the form's current values to
     * the client.
     */
    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateView(String key, int rowIndex) {
    }

    public void updateView(String key, int rowIndex, int parentRowIndex) {
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("control " + key + " " + metadata);
    }

    /** Opens a form: its parameter is recorded (the runner may open it with its own plug-ins). */
    public void showForm(FormShowParameter shown) {
        if (shown.getParentPageId() == null) {
            shown.setParentPageId(getPageId());
        }
        shownForms.add(shown);
        record("showForm " + shown);
    }

    public void openUrl(String url) {
        record("openUrl " + url);
    }

    public void showMessage(String message) {
        record("message " + message);
    }

    public void showMessage(String message, String detail, MessageTypes type) {
        record("message " + message + (detail == null ? "" : " | " + detail));
    }

    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options,
        ConfirmCallBackListener listener) {
        record("message " + message + (detail == null ? "" : " | " + detail));
        if (listener != null) {
            pendingConfirms.add(listener);
        }
    }

    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        showMessage(message, null, type, MessageBoxOptions.OK, listener);
    }

    public void showFieldTip(kd.bos.form.FieldTip tip) {
        record("fieldTip " + tip);
    }

    public void showConfirm(String message, MessageBoxOptions options) {
        record("confirm " + message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        record("confirm " + message + (detail == null ? "" : " | " + detail)
            + (listener == null ? "" : " [" + listener.getCallBackId() + "]"));
        if (listener != null) {
            pendingConfirms.add(listener);
        }
    }

    public void showTipNotification(String message) {
        record("tip " + message);
    }

    public void showSuccessNotification(String message) {
        record("success " + message);
    }

    public void showErrorNotification(String message) {
        record("error " + message);
    }

    public void showOperationResult(OperationResult result) {
        record("operationResult " + result);
    }

    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    /**
     * Runs operation `operationKey` on the form's data: beforeDoOperation (may cancel), the operation
     * (form operations like new/refresh here, entity operations through the operation service), then
     * afterDoOperation with the result.
     */
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        String type = standin.Operations.typeOf(getEntityId(), operationKey);
        FormOperate op = operate(type.split(":")[0]);
        op.setOperateKey(operationKey);
        op.setEntityId(getEntityId());
        op.setOption(option == null ? OperateOption.create() : option);
        op.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            record("operation " + operationKey + " cancelled");
            return null;
        }
        OperationResult result = type.contains(":") ? entryOperation(type.split(":")[0], type.split(":")[1]) : runOperation(operationKey, option);
        record("operation " + operationKey + " " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operationKey, result);
        after.setObjectId(operationKey);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /**
     * An entry operation's work on the form's model (its type "newentry", "deleteentry" or
     * "copyentryrow", bound to entry `entry`): a new row, the selected rows deleted, the focused row copied.
     */
    private OperationResult entryOperation(String type, String entry) {
        kd.bos.form.control.AbstractGrid grid = getControl(entry);
        switch (type) {
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "deleteentry":
                model.deleteEntryRows(entry, grid.getSelectRows());
                break;
            case "copyentryrow": {
                int row = grid.getEntryState().getFocusRow();
                DynamicObject src = model.getEntryRowEntity(entry, row);
                if (src != null) {
                    int at = model.insertEntryRow(entry, row + 1);
                    DynamicObject copy = model.getEntryRowEntity(entry, at);
                    src.values().forEach((k, v) -> {
                        if (!k.equals("id") && !k.equals("seq")) {
                            copy.set(k, v);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
        OperationResult done = new OperationResult();
        done.setSuccess(true);
        return done;
    }

    /** The operation object of an operation, of the class of its type (save, submit, push...). */
    private static FormOperate operate(String type) {
        switch (type) {
            case "save":
                return new kd.bos.entity.operate.Save();
            case "submit":
                return new kd.bos.entity.operate.Submit();
            case "push":
                return new kd.bos.form.operate.botp.Push();
            case "draw":
                return new kd.bos.form.operate.botp.Draw();
            case "new":
                return new kd.bos.form.operate.New();
            case "copy":
                return new kd.bos.form.operate.Copy();
            case "donothing":
                return new kd.bos.entity.operate.Donothing();
            case "newentry":
                return new kd.bos.form.operate.formop.NewEntry();
            case "deleteentry":
                return new kd.bos.form.operate.formop.DeleteEntry();
            case "copyentryrow":
                return new kd.bos.form.operate.formop.CopyEntryRow();
            default:
                return new kd.bos.entity.operate.DefaultEntityOperate();
        }
    }

    /**
     * The operation's work: on a list, on the selected bills; on a bill, on its data (stored again
     * after success); a dynamic form holds no stored data, so there it only runs the form's events.
     */
    protected OperationResult runOperation(String operationKey, OperateOption option) {
        if (this instanceof kd.bos.list.IListView) {
            List<DynamicObject> selected = new ArrayList<>();
            for (kd.bos.entity.datamodel.ListSelectedRow r : ((kd.bos.list.IListView) this).getSelectedRows()) {
                DynamicObject bill = Store.loadSingle(getEntityId(), r.getPrimaryKeyValue());
                if (bill != null) {
                    selected.add(bill);
                }
            }
            standin.Operations.byUser();
            return OperationServiceHelper.executeOperate(operationKey, getEntityId(), selected.toArray(new DynamicObject[0]), option);
        }
        if (!(parameter instanceof BillShowParameter)) {
            OperationResult done = new OperationResult();
            done.setSuccess(true);
            return done;
        }
        DynamicObject data = model.getDataEntity();
        standin.Operations.byUser();
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, getEntityId(), new DynamicObject[] {data}, option);
        if (result != null && result.isSuccess() && data.getPkValue() != null && standin.Operations.stores(getEntityId(), operationKey)) {
            DynamicObject stored = Store.loadSingle(getEntityId(), data.getPkValue());
            if (stored != null) {
                model.setDataEntity(stored);
                model.setDataChanged(false);
            }
        }
        return result;
    }

    public void setReturnData(Object data) {
        this.returnData = data;
        record("returnData " + data);
    }

    public void returnDataToParent(Object data) {
        setReturnData(data);
    }

    /** Closes the form: beforeClosed (may cancel); the parent's close callback gets the returned data. */
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        record("close");
        IFormView parent = getParentView();
        if (parent instanceof FormView) {
            ((FormView) parent).closeShownForm(parameter, returnData);
        }
    }

    public void addClientCallBack(String callBackId) {
        record("clientCallBack " + callBackId);
        clientCallBacks.add(callBackId);
    }

    public void addClientCallBack(String callBackId, int milliseconds) {
        record("clientCallBack " + callBackId + " after " + milliseconds + "ms");
        clientCallBacks.add(callBackId);
    }

    public void executeClientCommand(String command, Object... args) {
        record("clientCommand " + command + " " + java.util.Arrays.toString(args));
    }

    public void sendFormAction(IFormView view) {
    }

    /** Controls created at run time join the view's controls. */
    public void createControlIndex(List<Control> created) {
        for (Control c : created) {
            c.setView(this);
            controls.put(c.getKey(), c);
        }
    }

    /** Sends the actions gathered so far to the client (nothing to send here). */
    public void getActionResult() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + parameter + "]";
    }
}
