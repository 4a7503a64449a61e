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
    private final List<String[]> options = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    private boolean failed;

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
            boolean flag = name.equals("draw") || name.equals("resend");
            options.add(new String[] {name, flag ? "true" : args[++i]});
        }
        reset();
        Map<String, Map<Object, Map<String, Object>>> before = null;
        try {
            for (String kv : all("set")) {
                System.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
            Records.load(all("records"));
            before = Records.snapshot();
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
                default:
                    throw new IllegalArgumentException("no kind " + args[0] + "\n" + usage());
            }
        } catch (Throwable ex) {
            Throwable t = ex instanceof java.lang.reflect.InvocationTargetException ? ex.getCause() : ex;
            failed = true;
            out.append("failed: ").append(t).append('\n');
            t.printStackTrace();
        }
        if (before != null) {
            Records.printChanges(before, out);
        }
        Queues.kept().forEach((q, msgs) -> msgs.forEach(m -> out.append("published ").append(q).append(' ').append(show(m)).append('\n')));
        return out.toString();
    }

    /** A new host process: empty store, no bindings, a new request context. */
    private static void reset() {
        Store.clear();
        Operations.clear();
        Conversions.clear();
        WriteBacks.clear();
        Links.clear();
        Queues.clear();
        kd.bos.cache.ThreadCache.clear();
        RequestContext.set(null);
    }

    // ---------------------------------------------------------------- kinds

    /** form: open the form with its plug-ins on a record or a new one, then the user's steps in order. */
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
            default:
                throw new IllegalArgumentException("no form type " + type);
        }
        for (String kv : all("param")) {
            p.setCustomParam(key(kv), Records.value(val(kv)));
        }
        if (opt("status", null) != null) {
            p.setStatus(OperationStatus.valueOf(opt("status", null).toUpperCase()));
        }
        bindOperations(formId, all("opplugin"));
        FormView view = FormView.open(p);
        for (String kv : all("control")) {
            view.declareControl(key(kv), load(val(kv)).asSubclass(Control.class));
        }
        for (String c : all("plugin")) {
            view.addPlugin((AbstractFormPlugin) create(c));
        }
        view.start(opt("pk", null) == null || p instanceof ListShowParameter ? null : Records.value(opt("pk", null)));
        for (String[] o : options) {
            String v = o[1];
            switch (o[0]) {
                case "value": {
                    String k = key(v);
                    int at = k.indexOf('@');
                    view.getModel().setValue(at < 0 ? k : k.substring(0, at), Records.value(val(v)), at < 0 ? -1 : Integer.parseInt(k.substring(at + 1)));
                    break;
                }
                case "newrow":
                    view.getModel().createNewEntryRow(v);
                    break;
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
                    ((AbstractListView) view).select((Object[]) java.util.Arrays.stream(v.split(",")).map(Records::value).toArray());
                    break;
                case "return":
                    view.closeShownForm(view.getShownForms().get(view.getShownForms().size() - 1), Records.value(v));
                    break;
                default:
                    break;
            }
        }
        out.append("view ").append(formId).append(" (").append(view.getClass().getSimpleName()).append(")\n");
        view.log().forEach(line -> out.append("  ").append(line).append('\n'));
        view.getShownForms().forEach(f -> out.append("shown ").append(f).append('\n'));
        line("visible", view.getVisibleChanges().isEmpty() ? null : view.getVisibleChanges());
        line("enabled", view.getEnableChanges().isEmpty() ? null : view.getEnableChanges());
        view.getClientActions().forEach(a -> out.append("client ").append(a).append('\n'));
        line("returned", view.getReturnData());
        if (view.isClosed()) {
            out.append("closed\n");
        }
        out.append("data ").append(JSON.toJSONString(Records.render(view.getModel().getDataEntity()))).append('\n');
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
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, data.toArray(new DynamicObject[0]), option);
        out.append("operation ").append(key).append(' ').append(result.isSuccess() ? "success" : "failed")
            .append(result.getMessage() == null ? "" : ": " + result.getMessage()).append('\n');
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.append("  error ").append(info.getPkValue()).append(": ").append(info.getMessage()).append('\n');
        }
        out.append("  pks ").append(result.getSuccessPkIds()).append('\n');
    }

    /** Binds operation plug-ins and validators ("opKey=class") to an entity's operations. */
    private static void bindOperations(String entity, List<String> bindings) {
        for (String kv : bindings) {
            String cls = val(kv);
            if (AbstractValidator.class.isAssignableFrom(load(cls))) {
                Operations.bindValidator(entity, key(kv), () -> (AbstractValidator) create(cls));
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
        List<ListSelectedRow> rows = new ArrayList<>();
        for (String pk : all("pk")) {
            rows.add(new ListSelectedRow(Records.value(pk)));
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

    /** A value printed: records as records, others as JSON. */
    private static String show(Object v) {
        if (v instanceof DynamicObject || v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            return JSON.toJSONString(Records.renderValue(v));
        }
        if (v instanceof DynamicObject[]) {
            List<Object> l = new ArrayList<>();
            for (DynamicObject o : (DynamicObject[]) v) {
                l.add(Records.render(o));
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
            "usage: run KIND [--records FILE]... [--set key=value]... OPTIONS   (records: see examples/records.json)",
            "  form    --form FORMID [--type bill|list|mobile|mobilelist|form|mobileform] [--listform ID] --plugin CLASS... [--pk ID]",
            "          [--param key=value]... [--status addnew|edit|view] [--opplugin OPKEY=CLASS]... [--control key=CLASS]...",
            "          then steps in order: --value field[@row]=value --newrow ENTRY --click KEY --item TOOLBAR:ITEM[:OPKEY]",
            "          --op OPKEY --confirm Yes|No|OK|Cancel --f7 field[@row] --select ID,... --return JSON",
            "  op      --entity ENTITY --op OPKEY [--plugin CLASS]... [--validator CLASS]... [--pk ID]... [--option key=value]...",
            "          [--writeback SOURCE=CLASS]... (write-back to the source bills linked in the records' \"_links\")",
            "  convert --from SOURCE --to TARGET [--plugin CLASS]... [--writeback CLASS]... --pk ID... [--draw] [--rule RULEID]",
            "  report  --plugin CLASS [--filter field=value]... [--param key=value]...",
            "  task    --plugin CLASS [--param key=value]...",
            "  consume --plugin CLASS --message JSON [--resend]",
            "  api     --plugin CLASS [--form FORMID] [--body JSON]",
            "  call    --method CLASS.METHOD [--args JSON-ARRAY]",
            "");
    }
}
