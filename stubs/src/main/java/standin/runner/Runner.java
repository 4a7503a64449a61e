// Stand-in for the host platform: the runner plays the host's part (it starts the plug-ins the host would).
package standin.runner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Conversions;
import standin.Links;
import standin.Operations;
import standin.Queues;
import standin.Store;
import standin.WriteBacks;

/**
 * The host's part, played in one process: loads records into the store (--records FILE), takes
 * settings (--set key=value, as system properties), creates the plug-in classes named on the command
 * line by reflection (as the designer metadata would bind them), fires the events the host fires for
 * that kind of entry point and prints what the view showed, what an operation returned and the
 * records that changed. Kinds: form, op, convert, report, task, consume, api, call (see usage()).
 */
public final class Runner {
    /** The setting that sends every outside call of the code (HttpServiceHelper) to the stand-in outside server. */
    static final String REDIRECT = "er.http.baseUrl";

    private final List<String[]> options = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    private final Map<String, String> saved = new LinkedHashMap<>();
    private boolean failed;
    /** The --parent page of a form run. */
    private FormView parentView;

    private Runner() {
    }

    public static void main(String[] args) {
        Runner r = new Runner();
        System.out.print(r.start(args));
        System.out.flush();
        System.exit(r.failed ? 1 : 0);
    }

    /** Runs a job as the command line does; returns what it printed. */
    public static String run(String... args) {
        return new Runner().start(args);
    }

    private String start(String[] args) {
        if (args.length == 0) {
            failed = true;
            return usage();
        }
        for (int i = 1; i < args.length; i++) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("expected an option, got " + args[i] + "\n" + usage());
            }
            String name = args[i].substring(2);
            boolean flag = name.equals("draw") || name.equals("resend") || name.equals("merge") || name.equals("leave") || name.equals("close")
                || name.equals("pushed") || name.equals("search");
            // a flag takes no value, but a value after it (not an option) is taken as its value
            options.add(new String[] {name, flag && (i + 1 >= args.length || args[i + 1].startsWith("--")) ? "true" : args[++i]});
        }
        Map<String, Map<Object, Map<String, Object>>> before = null;
        Map<String, Map<Object, Map<String, Object>>> tablesBefore = null;
        OutsideServer server = null;
        try {
            reset();
            server = new OutsideServer(opt("server", null));
            setProperty(REDIRECT, server.base());
            for (String[] o : options) {
                o[1] = o[1].replace("${server}", server.base());
            }
            for (String kv : all("set")) {
                setProperty(key(kv), val(kv));
            }
            for (String kv : all("consumer")) {
                Queues.register(key(kv), (MessageConsumer) create(val(kv)));
            }
            for (String kv : all("service")) {
                bindService(key(kv), val(kv));
            }
            for (String kv : all("optype")) {
                if (key(kv).contains("/")) {
                    Operations.bindType(key(kv).substring(0, key(kv).indexOf('/')), key(kv).substring(key(kv).indexOf('/') + 1), val(kv));
                }
            }
            Records.load(all("records"), server.base());
            before = Records.snapshot();
            tablesBefore = Records.tables();
            switch (args[0]) {
                case "form":
                    form();
                    break;
                case "op":
                    op();
                    break;
                case "convert":
                    convert();
                    break;
                case "report":
                    report();
                    break;
                case "task":
                    task();
                    break;
                case "consume":
                    consume();
                    break;
                case "api":
                    api();
                    break;
                case "call":
                    call();
                    break;
                case "import":
                    importBills();
                    break;
                default:
                    throw new IllegalArgumentException("no kind " + args[0] + "\n" + usage());
            }
            kd.bos.threads.ThreadPools.awaitAll();
        } catch (Throwable ex) {
            Throwable t = ex instanceof java.lang.reflect.InvocationTargetException ? ex.getCause() : ex;
            failed = true;
            out.append("failed: ").append(t).append('\n');
            t.printStackTrace();
        }
        if (before != null) {
            Records.printChanges(before, out);
        }
        if (tablesBefore != null) {
            try {
                Records.printChanges(tablesBefore, Records.tables(), out);
            } catch (RuntimeException ex) {
                out.append("tables not read: ").append(ex.getMessage()).append('\n');
            }
        }
        if (server != null) {
            server.close();
            server.got().forEach(g -> out.append("server got: ").append(g).append('\n'));
        }
        Queues.kept().forEach((q, msgs) -> msgs.forEach(m -> out.append("published ").append(q).append(' ').append(show(m)).append('\n')));
        standin.Journal.lines().forEach(l -> out.append(l).append('\n'));
        saved.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
        return out.toString();
    }

    /** A setting for this run (the value before it comes back after the run). */
    private void setProperty(String key, String value) {
        if (!saved.containsKey(key)) {
            saved.put(key, System.getProperty(key));
        }
        System.setProperty(key, value);
    }

    /** A new host process: empty store, no bindings, a new request context. */
    private static void reset() throws java.sql.SQLException {
        kd.bos.db.DB.reset();
        Store.clear();
        Operations.clear();
        Conversions.clear();
        WriteBacks.clear();
        Links.clear();
        Queues.clear();
        standin.Dispatch.clear();
        standin.Journal.clear();
        kd.bos.cache.ThreadCache.clear();
        kd.bos.cache.CacheFactory.clear();
        kd.bos.entity.cache.AppCache.clear();
        kd.bos.servicehelper.parameter.SystemParamServiceHelper.clear();
        kd.bos.servicehelper.AttachmentServiceHelper.clear();
        kd.bos.fileservice.FileServiceFactory.clear();
        kd.bos.dlock.DLock.clear();
        kd.bos.mutex.DataMutex.clear();
        standin.Numbers.clear();
        standin.Metadata.clear();
        FormView.clear();
        RequestContext.set(null);
    }

    // ---------------------------------------------------------------- kinds

    /**
     * form: open the form with its plug-ins on a record or a new one (--parent: opened from a parent
     * view), then the user's steps in order; --enter opens the form shown last as the current view,
     * --leave / --close go back to its parent. A KDException a plug-in throws in a step is shown as
     * the host shows it, an error message, and the step stops.
     */
    private void form() throws Exception {
        String formId = one("form");
        String type = opt("type", "bill");
        FormShowParameter p;
        switch (type) {
            case "list":
            case "mobilelist":
                ListShowParameter l = type.equals("list") ? new ListShowParameter() : new MobileListShowParameter();
                l.setBillFormId(formId);
                l.setFormId(opt("listform", "bos_list"));
                p = l;
                break;
            case "bill":
            case "mobile":
                BillShowParameter b = type.equals("bill") ? new BillShowParameter() : new MobileBillShowParameter();
                b.setFormId(formId);
                b.setPkId(opt("pk", null) == null ? null : Records.value(opt("pk", null)));
                p = b;
                break;
            case "form":
            case "mobileform":
                p = type.equals("form") ? new FormShowParameter() : new MobileFormShowParameter();
                p.setFormId(formId);
                break;
            case "report": {
                kd.bos.report.ReportShowParameter r = new kd.bos.report.ReportShowParameter();
                r.setFormId(formId);
                ReportQueryParam q = new ReportQueryParam();
                for (String kv : all("filter")) {
                    q.getFilter().addFilterItem(key(kv), Records.value(val(kv)));
                }
                r.setQueryParam(q);
                p = r;
                break;
            }
            default:
                throw new IllegalArgumentException("no form type " + type);
        }
        for (String kv : all("param")) {
            p.setCustomParam(key(kv), param(val(kv)));
        }
        if (opt("status", null) != null) {
            p.setStatus(OperationStatus.valueOf(opt("status", null).toUpperCase()));
        }
        if (p instanceof BillShowParameter && !(p instanceof ListShowParameter)) {
            String st = opt("status", opt("pk", null) == null ? "addnew" : "edit").toUpperCase();
            ((BillShowParameter) p).setBillStatus(kd.bos.bill.BillOperationStatus.valueOf(st));
        }
        p.setAppId(opt("app", null));
        bindOperations(formId, all("opplugin"));
        bindTypes(formId);
        List<FormView> views = new ArrayList<>();
        if (opt("parent", null) != null) {
            String parent = opt("parent", null);
            FormShowParameter pp = parent.contains("=") ? new BillShowParameter() : new FormShowParameter();
            pp.setFormId(key(parent));
            FormView pv = FormView.open(pp);
            pv.start(parent.contains("=") ? Records.value(val(parent)) : null);
            p.setParentPageId(pv.getPageId());
            p.setParentFormId(key(parent));
            views.add(pv);
            parentView = pv;
        }
        FormView view = FormView.open(p);
        views.add(view);
        for (String kv : all("control")) {
            String[] w = val(kv).split(":", 2);
            view.declareControl(key(kv), w[0].equals("none") ? null : load(w[0]).asSubclass(Control.class),
                w.length > 1 ? w[1].split(",") : new String[0]);
        }
        for (String kv : all("listentity")) {
            String[] w = val(kv).split(":");
            if (!(view.getControl(key(kv)) instanceof kd.bos.list.BillList)) {
                view.declareControl(key(kv), kd.bos.list.BillList.class);
            }
            ((kd.bos.list.BillList) view.getControl(key(kv))).bind(w[0], w.length > 1 ? w[1] : null);
        }
        for (String c : all("plugin")) {
            view.addPlugin((AbstractFormPlugin) create(c));
        }
        if (view instanceof AbstractListView) {
            ((AbstractListView) view).declareColumns(all("column"), all("filtercolumn"));
        }
        for (String kv : all("default")) {
            ((kd.bos.mvc.bill.BillModel) view.getModel()).setDefault(key(kv), Records.value(val(kv)));
        }
        try {
            if (opt("pushfrom", null) != null || opt("pushed", null) != null) {
                view.startPushed(pushed(formId));
            } else {
                view.start(opt("pk", null) == null || p instanceof ListShowParameter ? null : Records.value(opt("pk", null)));
            }
            if (view instanceof kd.bos.mvc.list.ListView && !view.isOpenCancelled()) {
                ((kd.bos.mvc.list.ListView) view).initializeTree();
            }
            if (p instanceof kd.bos.report.ReportShowParameter && !view.isOpenCancelled()) {
                reportOpened(view);
            }
            if (view instanceof AbstractListView && !view.isOpenCancelled()) {
                ((AbstractListView) view).initFilterContainer();
                ((AbstractListView) view).loadRows();
            }
        } catch (kd.bos.exception.KDException ex) {
            view.log().add("error " + ex.getMessage());
        }
        for (String[] o : options) {
            if (view.isOpenCancelled()) {
                break;
            }
            try {
                // each user action is a request of its own: the thread cache is per request
                kd.bos.cache.ThreadCache.clear();
                FormView next = step(view, o[0], o[1]);
                if (next != view && !views.contains(next)) {
                    views.add(next);
                }
                view = next;
                kd.bos.cache.ThreadCache.clear();
                view.fireClientCallBacks();
            } catch (kd.bos.exception.KDException ex) {
                view.log().add("error " + ex.getMessage());
            }
            kd.bos.threads.ThreadPools.awaitAll();
        }
        for (FormView v : views) {
            printView(v);
        }
    }

    /**
     * The bill a push made that the form opens on: the stored --pk record (--pushed), or the target
     * that pushing --pushfrom SOURCE=ID[,ID] makes (not saved), with the conversion plug-ins --convplugin.
     */
    private DynamicObject pushed(String formId) {
        DynamicObject bill;
        if (opt("pushfrom", null) == null) {
            bill = Store.loadSingle(formId, Records.value(one("pk")));
        } else {
            String src = key(opt("pushfrom", null));
            for (String c : all("convplugin")) {
                Conversions.bind(src, formId, () -> (AbstractConvertPlugIn) create(c));
            }
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(src);
            args.setTargetEntityNumber(formId);
            args.setRuleId(opt("rule", null));
            List<ListSelectedRow> rows = new ArrayList<>();
            for (String pk : val(opt("pushfrom", null)).split(",")) {
                rows.add(new ListSelectedRow(Records.value(pk)));
            }
            args.setSelectedRows(rows);
            List<DynamicObject> made = Conversions.convert(args, false).getTargets();
            if (made.isEmpty()) {
                throw new IllegalArgumentException("the push from " + src + " made no " + formId);
            }
            bill = made.get(0);
        }
        bill.getDataEntityState().setPushChanged(true);
        return bill;
    }

    /** A report page opens: its list has the page's query; filterContainerInit(event, query) on the report plug-ins. */
    private static void reportOpened(FormView view) throws Exception {
        ReportQueryParam q = ((kd.bos.report.ReportShowParameter) view.getFormShowParameter()).getQueryParam();
        ((kd.bos.report.ReportList) view.getControl("reportlistap")).setQueryParam(q);
        Method init = kd.bos.report.plugin.AbstractReportFormPlugin.class.getDeclaredMethod("filterContainerInit",
            kd.bos.form.control.events.FilterContainerInitEvent.class, ReportQueryParam.class);
        init.setAccessible(true);
        kd.bos.form.control.events.FilterContainerInitEvent e = new kd.bos.form.control.events.FilterContainerInitEvent(new ArrayList<>(), new ArrayList<>());
        for (AbstractFormPlugin pl : view.getPlugins()) {
            if (pl instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                init.invoke(pl, e, q);
            }
        }
    }

    /**
     * The user searches on a report page: beforeQuery(query) on the report plug-ins, the query
     * plug-in (--query CLASS) gives the rows, processRowData on them, packageData per cell, the rows
     * go to the page's "reportlistap" list, afterQuery; the rows are recorded.
     */
    private void reportQuery(FormView view) throws Exception {
        ReportQueryParam q = ((kd.bos.report.ReportShowParameter) view.getFormShowParameter()).getQueryParam();
        for (String kv : all("param")) {
            q.getCustomParam().put(key(kv), Records.value(val(kv)));
        }
        view.fire(pl -> {
            if (pl instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) pl).beforeQuery(q);
            }
        });
        DataSet data;
        try {
            data = ((AbstractReportListDataPlugin) create(one("query"))).query(q, null);
        } catch (Exception | Error ex) {
            throw ex;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        // the rows have the report form's type: its declared columns ("_fields", e.g. ref:…) make ids records
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType = standin.Metadata.type(view.getFormShowParameter().getFormId());
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(rowType, null);
        if (data != null) {
            for (Row r : data) {
                DynamicObject o = new DynamicObject(rowType);
                String[] names = r.getRowMeta().getFieldNames();
                for (int i = 0; i < names.length; i++) {
                    Object v = r.get(i);
                    if (rowType.getProperty(names[i]) instanceof kd.bos.entity.property.BasedataProp && v != null) {
                        v = standin.References.resolve(rowType, names[i], v, null);
                    }
                    v = standin.Values.as(rowType.getProperty(names[i]), v);
                    o.set(names[i], v);
                }
                rows.add(o);
            }
        }
        view.fire(pl -> {
            if (pl instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) pl).processRowData("reportlistap", rows, q);
            }
        });
        kd.bos.report.ReportList list = view.getControl("reportlistap");
        list.getRows().clear();
        for (DynamicObject o : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String k : new ArrayList<>(o.values().keySet())) {
                kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.ColumnDesc(k), o, o.get(k));
                view.fire(pl -> pl.packageData(e));
                shown.put(k, Records.renderValue(e.getFormatValue()));
            }
            list.getRows().add(o);
            view.log().add("report row " + JSON.toJSONString(shown, SerializerFeature.WriteMapNullValue));
        }
        view.log().add("report " + rows.size() + " rows");
        view.fire(pl -> {
            if (pl instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) pl).afterQuery(q);
            }
        });
    }

    /** One user step on the current view; returns the view that is current after it. */
    private FormView step(FormView view, String name, String v) throws Exception {
        switch (name) {
            case "value": {
                String k = key(v);
                int at = k.indexOf('@');
                view.getModel().setValue(at < 0 ? k : k.substring(0, at), Records.value(val(v)), at < 0 ? -1 : Integer.parseInt(k.substring(at + 1)));
                break;
            }
            case "newrow":
                view.getModel().createNewEntryRow(v);
                break;
            case "delrow": {
                String[] w = v.split("@");
                view.getModel().deleteEntryRows(w[0], java.util.Arrays.stream(w[1].split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            }
            case "click":
                view.click(v);
                break;
            case "item": {
                String[] w = v.split(":");
                view.itemClick(w[0], w[1], w.length > 2 ? w[2] : null);
                break;
            }
            case "op":
                view.invokeOperation(v);
                break;
            case "confirm":
                view.answerConfirm(MessageBoxResult.valueOf(v));
                break;
            case "f7": {
                int at = v.indexOf('@');
                view.selectF7(at < 0 ? v : v.substring(0, at), at < 0 ? -1 : Integer.parseInt(v.substring(at + 1)));
                break;
            }
            case "select":
                if (view instanceof AbstractListView) {
                    ((AbstractListView) view).select((Object[]) java.util.Arrays.stream(v.split(",")).map(Records::value).toArray());
                } else if (!v.contains(":")) {
                    for (Control c : view.getControls().values()) {
                        if (c instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) c).isBound()) {
                            ((kd.bos.list.BillList) c).check(java.util.Arrays.stream(v.split(",")).map(Records::value).collect(java.util.stream.Collectors.toList()));
                        }
                    }
                } else {
                    String entry = v.substring(0, v.indexOf(':'));
                    int[] rows = java.util.Arrays.stream(v.substring(v.indexOf(':') + 1).split(",")).mapToInt(Integer::parseInt).toArray();
                    ((kd.bos.form.control.AbstractGrid) view.getControl(entry)).selectRows(rows, rows[0]);
                    view.getModel().setEntryCurrentRowIndex(entry, rows[0]);
                }
                break;
            case "rowclick": {
                String[] w = v.split("@");
                view.rowClick(w[0], Integer.parseInt(w[1]));
                break;
            }
            case "hyperlink": {
                String[] w = v.split("@");
                int row = w.length > 1 ? Integer.parseInt(w[1]) : 0;
                if (view instanceof AbstractListView) {
                    ((AbstractListView) view).hyperLinkClick(w[0], row);
                } else {
                    view.hyperLinkClick(w[0].substring(0, w[0].indexOf(':')), w[0].substring(w[0].indexOf(':') + 1), row);
                }
                break;
            }
            case "tab":
                view.tabSelect(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1));
                break;
            case "segment": {
                kd.bos.form.control.SegmentedControl c = view.getControl(v.substring(0, v.indexOf(':')));
                kd.bos.form.control.events.SegmentedControlSelectEvent e = new kd.bos.form.control.events.SegmentedControlSelectEvent(
                    v.substring(v.indexOf(':') + 1));
                for (kd.bos.form.control.events.SegmentedControlSelectListener l : new ArrayList<>(c.getSegmentedControlSelectListeners())) {
                    l.segmentedControlSelected(e);
                }
                break;
            }
            case "menu": {
                kd.bos.form.events.ContextMenuClickEvent e = new kd.bos.form.events.ContextMenuClickEvent(v.substring(v.indexOf(':') + 1));
                view.fire(pl -> pl.contextMenuClick(e));
                break;
            }
            case "event": {
                String k = key(v);
                kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(val(v), k.substring(k.indexOf(':') + 1));
                view.fire(pl -> pl.customEvent(e));
                break;
            }
            case "open":
                ((AbstractListView) view).openBill(Records.value(v));
                break;
            case "search":
                reportQuery(view);
                break;
            case "cellclick": {
                String[] w = v.split("@");
                kd.bos.report.ReportList list = view.getControl("reportlistap");
                list.selectRows(w.length > 1 ? Integer.parseInt(w[1]) : 0);
                kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(w[0]);
                view.fire(pl -> pl.reportListCellClick(e));
                break;
            }
            case "filterf7":
                ((AbstractListView) view).filterF7(v);
                break;
            case "treenode": {
                kd.bos.form.control.TreeView tree = view.getControl(v.substring(0, v.indexOf(':')));
                String[] w = v.substring(v.indexOf(':') + 1).split(":");
                String node = w[0];
                if (tree.getNodes().get(node) != null) {
                    tree.focusNode(tree.getNodes().get(node));
                }
                kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(w.length > 1 ? w[1] : null, node);
                for (kd.bos.form.control.events.TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
                    l.treeNodeClick(e);
                }
                break;
            }
            case "treecheck": {
                kd.bos.form.control.TreeView tree = view.getControl(v.substring(0, v.indexOf(':')));
                List<kd.bos.entity.tree.TreeNode> checked = new ArrayList<>();
                for (String id : v.substring(v.indexOf(':') + 1).split(",")) {
                    checked.add(tree.getNodes().get(id) != null ? tree.getNodes().get(id) : new kd.bos.entity.tree.TreeNode(null, id, id));
                }
                tree.checkNodes(checked);
                kd.bos.form.control.events.TreeNodeCheckEvent e = new kd.bos.form.control.events.TreeNodeCheckEvent(tree);
                for (kd.bos.form.control.events.TreeNodeCheckListener l : new ArrayList<>(tree.getTreeNodeCheckListeners())) {
                    l.treeNodeCheck(e);
                }
                break;
            }
            case "node":
                ((kd.bos.mvc.list.ListView) view).clickNode(Records.value(v));
                break;
            case "upload": {
                java.nio.file.Path file = java.nio.file.Path.of(val(v));
                String path = "/upload/" + file.getFileName();
                kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(
                    new kd.bos.fileservice.FileItem(file.getFileName().toString(), path, java.nio.file.Files.newInputStream(file)));
                view.upload(key(v), path);
                break;
            }
            case "return": {
                FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
                view.closeShownForm(shown, returned(shown, Records.returned(v)));
                break;
            }
            case "enter": {
                FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
                // the host sends the custom params to the new page as JSON: objects arrive as fastjson JSON
                for (Map.Entry<String, Object> e : shown.getCustomParams().entrySet()) {
                    Object pv = e.getValue();
                    if (pv != null && !(pv instanceof String || pv instanceof Number || pv instanceof Boolean || pv instanceof java.util.Date
                        || pv instanceof DynamicObject || pv instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                        e.setValue(JSON.parse(JSON.toJSONString(pv, SerializerFeature.DisableCircularReferenceDetect)));
                    }
                }
                FormView child = FormView.open(shown);
                for (String c : v.isEmpty() ? new String[0] : v.split(",")) {
                    child.addPlugin((AbstractFormPlugin) create(c));
                }
                child.start(shown instanceof BillShowParameter && !(shown instanceof ListShowParameter) ? ((BillShowParameter) shown).getPkId() : null);
                if (child instanceof AbstractListView && !child.isOpenCancelled()) {
                    ((AbstractListView) child).initFilterContainer();
                    ((AbstractListView) child).loadRows();
                }
                return child;
            }
            case "close":
                view.close();
                return view.getParentView() instanceof FormView && view.isClosed() ? (FormView) view.getParentView() : view;
            case "leave":
                return view.getParentView() instanceof FormView ? (FormView) view.getParentView() : view;
            default:
                break;
        }
        return view;
    }

    private void printView(FormView view) {
        String id = view instanceof AbstractListView ? ((AbstractListView) view).getBillFormId() : view.getFormShowParameter().getFormId();
        out.append("view ").append(id).append(" (").append(view.getClass().getSimpleName()).append(")\n");
        view.log().forEach(line -> out.append("  ").append(line).append('\n'));
        view.getShownForms().forEach(f -> out.append("shown ").append(f).append('\n'));
        view.getControls().forEach((k, c) -> {
            if (c instanceof kd.bos.form.control.TreeView && !((kd.bos.form.control.TreeView) c).getNodes().isEmpty()) {
                out.append("control ").append(k).append(" nodes ").append(((kd.bos.form.control.TreeView) c).describe()).append('\n');
            }
            if (c instanceof kd.bos.list.BillList && !(view instanceof AbstractListView)
                && !((kd.bos.list.BillList) c).getQueryFilterParameter().getQFilters().isEmpty()) {
                out.append("control ").append(k).append(" filters ").append(((kd.bos.list.BillList) c).getQueryFilterParameter().getQFilters()).append('\n');
            }
        });
        line("visible", view.getVisibleChanges().isEmpty() ? null : view.getVisibleChanges());
        line("enabled", view.getEnableChanges().isEmpty() ? null : view.getEnableChanges());
        view.getClientActions().forEach(a -> out.append("client ").append(a).append('\n'));
        line("returned", view.getReturnData());
        if (view.isClosed()) {
            out.append("closed\n");
        }
        out.append("data ").append(JSON.toJSONString(Records.render(view.getModel().getDataEntity()))).append('\n');
        // the --parent page has no plug-ins: what its page cache holds, the forms it opened left there
        if (view == parentView && !((standin.PageCache) view.getPageCache()).values().isEmpty()) {
            out.append("cache ").append(((standin.PageCache) view.getPageCache()).values()).append('\n');
        }
    }

    /**
     * A custom parameter as the host hands it to the form: it travels as JSON, so as fastjson reads it
     * (Integer when a whole number fits, else Long; objects and arrays as JSONObject/JSONArray); a text
     * that is no JSON as it is (a date text: a date).
     */
    private static Object param(String text) {
        Object v = Records.value(text);
        if (v instanceof Number || v instanceof Map || v instanceof List || v instanceof Boolean) {
            return JSON.parse(text, com.alibaba.fastjson.parser.Feature.OrderedField);
        }
        return v;
    }

    /** op: the operation with its plug-ins and validators on the records (--pk, else all of the entity). */
    private void op() {
        String entity = one("entity");
        String key = one("op");
        List<String> bound = new ArrayList<>();
        for (String c : all("plugin")) {
            bound.add(key + "=" + c);
        }
        for (String c : all("validator")) {
            bound.add(key + "=" + c);
        }
        bindOperations(entity, bound);
        bindTypes(entity);
        for (String kv : all("writeback")) {
            WriteBacks.bind(key(kv), entity, () -> (AbstractWriteBackPlugIn) create(val(kv)));
        }
        List<DynamicObject> data = new ArrayList<>();
        if (all("pk").isEmpty()) {
            Store.all(entity).forEach(o -> data.add(Store.loadSingle(entity, o.getPkValue())));
        }
        for (String pk : all("pk")) {
            DynamicObject o = Store.loadSingle(entity, Records.value(pk));
            if (o == null) {
                throw new IllegalArgumentException("no " + entity + " " + pk + " in the records");
            }
            data.add(o);
        }
        OperateOption option = OperateOption.create();
        for (String kv : all("option")) {
            option.setVariableValue(key(kv), val(kv));
        }
        Operations.byUser();
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, data.toArray(new DynamicObject[0]), option);
        out.append("operation ").append(key).append(' ').append(result.isSuccess() ? "success" : "failed")
            .append(result.getMessage() == null ? "" : ": " + result.getMessage()).append('\n');
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.append("  error ").append(info.getPkValue()).append(": ").append(info.getMessage()).append('\n');
        }
        out.append("  pks ").append(result.getSuccessPkIds()).append('\n');
    }

    /**
     * Binds a service that dispatch reaches ("cloud.app/serviceName", as the deployment binds it) to
     * an instance of the class: each public method answers calls of its name and argument count.
     */
    private static void bindService(String appAndService, String cls) {
        Object service = create(cls);
        String app = appAndService.substring(0, appAndService.indexOf('/'));
        String name = appAndService.substring(appAndService.indexOf('/') + 1);
        for (Method m : service.getClass().getMethods()) {
            if (m.getDeclaringClass() == Object.class) {
                continue;
            }
            standin.Dispatch.register(app, name, m.getName(), args -> {
                for (Method c : service.getClass().getMethods()) {
                    if (c.getName().equals(m.getName()) && c.getParameterCount() == (args == null ? 0 : args.length)) {
                        try {
                            return c.invoke(service, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                throw new IllegalArgumentException("no method " + m.getName() + " with " + args.length + " arguments in " + cls);
            });
        }
    }

    /** Gives operations their types (--optype opKey=type), as the designer metadata would. */
    private void bindTypes(String entity) {
        for (String kv : all("optype")) {
            if (!key(kv).contains("/")) {
                Operations.bindType(entity, key(kv), val(kv));
            }
        }
    }

    /**
     * What a shown form returns: a list form the rows picked (a JSON array of ids → its selected
     * rows); a JSON object as the pages return it, a fastjson JSONObject. Inside, {"_rows": [ids]}
     * is a ListSelectedRowCollection and {"_entity": E, "id": ID} the record (as pickers return them).
     */
    @SuppressWarnings("unchecked")
    private static Object returned(FormShowParameter shown, Object v) {
        if (shown instanceof ListShowParameter && v instanceof List) {
            return rows((List<Object>) v);
        }
        Object r = picked(v);
        return r instanceof Map ? new com.alibaba.fastjson.JSONObject((Map<String, Object>) r) : r;
    }

    @SuppressWarnings("unchecked")
    private static Object picked(Object v) {
        if (v instanceof List && v.getClass() == ArrayList.class) {
            List<Object> l = new ArrayList<>();
            ((List<Object>) v).forEach(x -> l.add(picked(x)));
            return l;
        }
        if (!(v instanceof Map)) {
            return v;
        }
        Map<Object, Object> m = (Map<Object, Object>) v;
        if (m.containsKey("id") && m.keySet().stream().allMatch(k -> "id".equals(k) || "_entity".equals(k))) {
            return standin.References.record((String) m.get("_entity"), m.get("id"));
        }
        Map<Object, Object> c = new LinkedHashMap<>();
        m.forEach((k, x) -> c.put(k, picked(x)));
        return c;
    }

    static kd.bos.entity.datamodel.ListSelectedRowCollection rows(List<Object> pks) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (Object pk : pks) {
            // primary keys are longs (a JSON number that fits an int is read as an Integer)
            rows.add(new ListSelectedRow(pk instanceof Integer ? (Object) ((Integer) pk).longValue() : pk));
        }
        return rows;
    }

    /**
     * Binds operation plug-ins and validators ("opKey=class") to an entity's operations; a validator
     * "class:ARG" is made with its one-argument constructor (ARG: an enum constant's name, an entity
     * name for a MainEntityType, a number or a text), as the plug-in that adds it would.
     */
    private static void bindOperations(String entity, List<String> bindings) {
        for (String kv : bindings) {
            String cls = val(kv).split(":", 2)[0];
            String arg = val(kv).contains(":") ? val(kv).split(":", 2)[1] : null;
            if (AbstractValidator.class.isAssignableFrom(load(cls))) {
                Operations.bindValidator(entity, key(kv), () -> (AbstractValidator) (arg == null ? create(cls) : create(cls, arg)));
            } else {
                Operations.bind(entity, key(kv), () -> (AbstractOperationServicePlugIn) create(cls));
            }
        }
    }

    /**
     * convert: push (or --draw) the source bills --pk of --from to --to, with the conversion plug-ins;
     * saving the targets writes back to the sources with the write-back plug-ins (--writeback).
     */
    private void convert() {
        String src = one("from");
        String tgt = one("to");
        for (String c : all("plugin")) {
            Conversions.bind(src, tgt, () -> (AbstractConvertPlugIn) create(c));
        }
        for (String c : all("writeback")) {
            WriteBacks.bind(src, tgt, () -> (AbstractWriteBackPlugIn) create(c));
        }
        Conversions.rule(src, tgt).headToEntry = opt("entry", null);
        Conversions.rule(src, tgt).sourceEntry = opt("srcentry", null);
        Conversions.rule(src, tgt).merge = opt("merge", null) != null;
        List<ListSelectedRow> rows = new ArrayList<>();
        for (String pk : all("pk")) {
            ListSelectedRow row = new ListSelectedRow(Records.value(pk));
            DynamicObject bill = Store.loadSingle(src, row.getPrimaryKeyValue());
            if (bill != null) {
                row.setBillNo(bill.containsProperty("billno") ? bill.getString("billno") : null);
                row.setBillStatus(bill.containsProperty("billstatus") ? bill.getString("billstatus") : null);
            }
            rows.add(row);
        }
        boolean draw = opt("draw", null) != null;
        PushArgs args = draw ? new DrawArgs() : new PushArgs();
        args.setSourceEntityNumber(src);
        args.setTargetEntityNumber(tgt);
        args.setRuleId(opt("rule", null));
        args.setSelectedRows(rows);
        ConvertOperationResult result = draw ? ConvertServiceHelper.draw((DrawArgs) args) : ConvertServiceHelper.pushAndSave(args);
        out.append("conversion ").append(src).append(" -> ").append(tgt).append(' ').append(result.isSuccess() ? "success" : "failed")
            .append(result.getMessage() == null ? "" : ": " + result.getMessage()).append('\n');
        result.getBillReports().forEach(r -> out.append("  report ").append(r).append('\n'));
        if (draw) {
            result.getTargets().forEach(t -> out.append("  target ").append(JSON.toJSONString(Records.render(t))).append('\n'));
        }
    }

    /** report: the query plug-in with the filter values (--filter field=value) gives the rows. */
    private void report() throws Throwable {
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) create(one("plugin"));
        ReportQueryParam param = new ReportQueryParam();
        for (String kv : all("filter")) {
            param.getFilter().addFilterItem(key(kv), Records.value(val(kv)));
        }
        for (String kv : all("param")) {
            param.getCustomParam().put(key(kv), Records.value(val(kv)));
        }
        DataSet rows = plugin.query(param, null);
        if (rows == null) {
            out.append("no rows\n");
            return;
        }
        out.append(String.join(" | ", rows.getRowMeta().getFieldNames())).append('\n');
        int n = 0;
        for (Row row : rows) {
            List<String> cells = new ArrayList<>();
            for (Object v : row.values()) {
                cells.add(String.valueOf(Records.renderValue(v)));
            }
            out.append(String.join(" | ", cells)).append('\n');
            n++;
        }
        out.append(n).append(" rows\n");
    }

    /** task: the schedule task with its parameters (--param key=value). */
    private void task() {
        AbstractTask task = (AbstractTask) create(one("plugin"));
        task.execute(RequestContext.get(), params());
        out.append("task done\n");
    }

    /** consume: the message consumer gets the message (JSON). */
    private void consume() {
        MessageConsumer consumer = (MessageConsumer) create(one("plugin"));
        MessageAcker acker = new MessageAcker();
        String id = UUID.randomUUID().toString();
        consumer.onMessage(Records.value(one("message")), id, opt("resend", null) != null, acker);
        out.append("message ").append(acker.getAcked().contains(id) ? "acked" : acker.getDiscarded().contains(id) ? "discarded" : "taken").append('\n');
    }

    /** api: the web API plug-in (bound to --form) serves the JSON body: an assistant command, else a custom service call. */
    @SuppressWarnings("unchecked")
    private void api() throws Exception {
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) create(one("plugin"));
        Map<String, Object> body = (Map<String, Object>) Records.value(opt("body", "{}"));
        ApiResult result;
        if (plugin instanceof AbstractBillWebApiPlugin) {
            ((AbstractBillWebApiPlugin) plugin).setFormId(opt("form", null));
        }
        if (plugin instanceof AbstractBillWebApiPlugin
            && plugin.getClass().getMethod("doAICommand", AICommandEvent.class).getDeclaringClass() != AbstractBillWebApiPlugin.class) {
            AICommandEvent e = new AICommandEvent(plugin, new AICommand(body));
            ((AbstractBillWebApiPlugin) plugin).doAICommand(e);
            result = e.getResult();
        } else {
            result = plugin.doCustomService(body);
        }
        out.append("result ").append(show(result)).append('\n');
    }

    /**
     * import: the import plug-in of --form saves the bills of --data (a JSON array of {"data": {...the
     * bill as the import read it}, "start": ROW, "end": ROW}), with --option key=value in its context.
     */
    @SuppressWarnings("unchecked")
    private void importBills() throws Exception {
        kd.bos.form.plugin.impt.BatchImportPlugin plugin = (kd.bos.form.plugin.impt.BatchImportPlugin) create(one("plugin"));
        for (String kv : all("option")) {
            plugin.getContext().getOption().put(key(kv), Records.value(val(kv)));
        }
        List<kd.bos.form.plugin.impt.ImportBillData> rows = new ArrayList<>();
        for (Object o : com.alibaba.fastjson.JSON.parseArray(java.nio.file.Files.readString(java.nio.file.Path.of(one("data"))))) {
            com.alibaba.fastjson.JSONObject b = (com.alibaba.fastjson.JSONObject) o;
            rows.add(new kd.bos.form.plugin.impt.ImportBillData(one("form"), b.getJSONObject("data"), b.getIntValue("start"), b.getIntValue("end")));
        }
        plugin.setRows(rows);
        Method importData = kd.bos.form.plugin.impt.BatchImportPlugin.class.getDeclaredMethod("importData");
        importData.setAccessible(true);
        importData.invoke(plugin);
        plugin.getLogger().getLines().forEach(l -> out.append("log ").append(l).append('\n'));
        out.append("failed ").append(plugin.getLogger().getFailed()).append('\n');
        out.append("result ").append(show(plugin.getResult())).append('\n');
    }

    /** call: a public method of a service class (--method class.method) with JSON arguments (--args [..]). */
    @SuppressWarnings("unchecked")
    private void call() throws Exception {
        String m = one("method");
        Class<?> cls = load(m.substring(0, m.lastIndexOf('.')));
        String name = m.substring(m.lastIndexOf('.') + 1);
        List<Object> args = (List<Object>) Records.value(opt("args", "[]"));
        Method method = null;
        for (Method c : cls.getMethods()) {
            if (c.getName().equals(name) && c.getParameterCount() == args.size()) {
                method = c;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no public method " + name + " with " + args.size() + " arguments in " + cls.getName());
        }
        Object[] values = new Object[args.size()];
        Type[] types = method.getGenericParameterTypes();
        for (int i = 0; i < values.length; i++) {
            values[i] = TypeUtils.cast(args.get(i), types[i], ParserConfig.getGlobalInstance());
        }
        Object target = Modifier.isStatic(method.getModifiers()) ? null : create(cls.getName());
        Object result = method.invoke(target, values);
        out.append("result ").append(method.getReturnType() == void.class ? "(void)" : show(result)).append('\n');
    }

    // ---------------------------------------------------------------- helpers

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("no class " + name, ex);
        }
    }

    static Object create(String name) {
        try {
            java.lang.reflect.Constructor<?> c = load(name).getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create " + name + ": " + ex, ex);
        }
    }

    /** An object made with its one-argument constructor from a command-line text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object create(String name, String arg) {
        for (java.lang.reflect.Constructor<?> c : load(name).getDeclaredConstructors()) {
            if (c.getParameterCount() != 1) {
                continue;
            }
            Class<?> t = c.getParameterTypes()[0];
            Object v = t.isEnum() ? Enum.valueOf((Class<Enum>) t, arg)
                : kd.bos.entity.MainEntityType.class.isAssignableFrom(t) ? standin.Metadata.type(arg)
                : TypeUtils.cast(arg, t, ParserConfig.getGlobalInstance());
            try {
                c.setAccessible(true);
                return c.newInstance(v);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create " + name + "(" + arg + "): " + ex, ex);
            }
        }
        throw new IllegalArgumentException("no one-argument constructor in " + name);
    }

    /** A value with the records in it rendered as records (maps, lists and arrays followed). */
    @SuppressWarnings("unchecked")
    private static Object rendered(Object v) {
        if (v instanceof DynamicObject || v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            return Records.renderValue(v);
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<Object, Object>) v).forEach((k, x) -> m.put(k, rendered(x)));
            return m;
        }
        if (v instanceof java.util.Collection || v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object x : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (java.util.Collection<Object>) v) {
                l.add(rendered(x));
            }
            return l;
        }
        return v;
    }

    /** A value printed: records as records, others as JSON. */
    private static String show(Object v) {
        if (v instanceof Map || v instanceof java.util.Collection && !(v instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
            return JSON.toJSONString(rendered(v), SerializerFeature.DisableCircularReferenceDetect);
        }
        if (v instanceof DynamicObject || v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            return JSON.toJSONString(Records.renderValue(v));
        }
        if (v instanceof DynamicObject[] || v instanceof java.util.Collection && ((java.util.Collection<?>) v).stream().anyMatch(o -> o instanceof DynamicObject)) {
            List<Object> l = new ArrayList<>();
            for (Object o : v instanceof DynamicObject[] ? java.util.Arrays.asList((Object[]) v) : (java.util.Collection<?>) v) {
                l.add(o instanceof DynamicObject ? Records.render((DynamicObject) o) : o);
            }
            return JSON.toJSONString(l);
        }
        return JSON.toJSONString(v, SerializerFeature.DisableCircularReferenceDetect);
    }

    private void line(String label, Object v) {
        if (v != null) {
            out.append(label).append(' ').append(show(v)).append('\n');
        }
    }

    private Map<String, Object> params() {
        Map<String, Object> p = new LinkedHashMap<>();
        for (String kv : all("param")) {
            p.put(key(kv), Records.value(val(kv)));
        }
        return p;
    }

    private List<String> all(String name) {
        List<String> l = new ArrayList<>();
        for (String[] o : options) {
            if (o[0].equals(name)) {
                l.add(o[1]);
            }
        }
        return l;
    }

    private String opt(String name, String dflt) {
        List<String> l = all(name);
        return l.isEmpty() ? dflt : l.get(l.size() - 1);
    }

    private String one(String name) {
        String v = opt(name, null);
        if (v == null) {
            throw new IllegalArgumentException("--" + name + " is needed\n" + usage());
        }
        return v;
    }

    private static String key(String kv) {
        int i = kv.indexOf('=');
        return i < 0 ? kv : kv.substring(0, i);
    }

    private static String val(String kv) {
        int i = kv.indexOf('=');
        return i < 0 ? "" : kv.substring(i + 1);
    }

    static String usage() {
        return String.join("\n",
            "usage: run KIND [--records FILE]... [--set key=value]... [--server FILE] [--consumer QUEUE=CLASS]... [--service CLOUD.APP/NAME=CLASS]...",
            "          OPTIONS   (records: see examples/records.json)",
            "  --set: a system property for the run (e.g. standin.userId=1001; standin.mq.down=QUEUE,...|* : no message server)",
            "  --consumer: a message consumer bound to a queue for the run (what is published there reaches it)",
            "  --service CLOUD.APP/NAME=CLASS: a service that dispatch reaches (invokeBizService(CLOUD, APP, NAME, method, args)), as the deployment binds it",
            "  --optype ENTITY/OPKEY=TYPE: an operation's type (save, submit, ...) for operations the code runs, as the designer gives it",
            "  --server FILE: the answers of the stand-in outside server (invoice cloud, travel suppliers) on this machine,",
            "          by method and path: {\"POST /api/x\": {\"status\": 200, \"headers\": {..}, \"body\": {..} or \"text\"}, \"GET /y\": [answer, ...]}",
            "          (a list answers in turn, its last again; no answer: 404). The server runs on every run; all outside calls",
            "          go to it (system property " + REDIRECT + "), \"${server}\" in the records, the options and FILE is its",
            "          address, and what it was sent is printed after the run: server got: METHOD PATH[?QUERY] BODY",
            "  form    --form FORMID [--type bill|list|mobile|mobilelist|form|mobileform|report] [--listform ID] --plugin CLASS... [--pk ID]",
            "          reports: [--filter field=value]... [--param key=value]... --query CLASS (the query plug-in);",
            "          steps --search (beforeQuery, query, processRowData, packageData, afterQuery; rows printed) --cellclick FIELD@ROW",
            "          [--param key=value]... [--status addnew|edit|view] [--opplugin OPKEY=CLASS[:ARG]]... [--optype OPKEY=TYPE[:ENTRY]]...",
            "          [--control key=CLASS[:CHILDKEY,...]|none]... (a control's kind and a container's children, as the layout gives them;",
            "          none: the layout has no such control, getControl answers null)",
            "          [--listentity KEY=ENTITY[:ENTRY]]... (a form's list control bound to an entity or its entry's rows, as the layout gives it)",
            "          [--default field=value]... (a new bill's designer defaults) [--app APPID] [--parent FORMID[=PK]]",
            "          [--pushed] (the --pk bill as a push made it) | [--pushfrom SOURCE=ID[,ID] [--convplugin CLASS]... [--rule RULEID]]",
            "          lists: [--column KEY]... (packageData per row) [--filtercolumn FIELD]... (filterContainerInit); rows printed",
            "          then steps in order: --value field[@row]=value --newrow ENTRY --delrow ENTRY@ROW[,ROW] --click KEY",
            "          --item TOOLBAR:ITEM[:OPKEY] --op OPKEY --confirm Yes|No|OK|Cancel --f7 field[@row]",
            "          --select ID,... (a list; a form's bound list: its bills, or entry rows) | ENTRY:ROW,... (entry rows) --rowclick GRID@ROW --hyperlink [GRID:]FIELD[@ROW]",
            "          --tab TAB:PAGE --segment CONTROL:SEGMENT --menu MENU:ITEM --event KEY:NAME=ARGS --open ID (a list's bill) --filterf7 FIELD (a list)",
            "          --node ID (a tree list's node: treeNodeClick, buildTreeListFilter, rows again) --treenode TREE:NODEID[:PARENTID] --treecheck TREE:ID,… (a form's tree)",
            "          --upload CONTROL=LOCALFILE (stored as /upload/NAME in the attachment file service) --return JSON",
            "          --enter CLASS[,CLASS] (the form shown last becomes the current view) --close | --leave (back to its parent)",
            "  op      --entity ENTITY --op OPKEY [--optype OPKEY=TYPE]... [--plugin CLASS]... [--validator CLASS[:ARG]]... [--pk ID]... [--option key=value]...",
            "          [--writeback SOURCE=CLASS]... (write-back to the source bills linked in the records' \"_links\")",
            "  convert --from SOURCE --to TARGET [--plugin CLASS]... [--writeback CLASS]... --pk ID... [--draw] [--rule RULEID]",
            "          [--entry TARGETENTRY] (each source head → a row of it) [--srcentry ENTRY] (the source rows read) [--merge] (one target)",
            "  report  --plugin CLASS [--filter field=value]... [--param key=value]...",
            "  task    --plugin CLASS [--param key=value]...",
            "  consume --plugin CLASS --message JSON [--resend]",
            "  api     --plugin CLASS [--form FORMID] [--body JSON]",
            "  call    --method CLASS.METHOD [--args JSON-ARRAY]",
            "  import  --form ENTITY --plugin CLASS --data FILE (JSON [{\"data\": {bill}, \"start\": ROW, \"end\": ROW}]) [--option key=value]...",
            "");
    }
}
