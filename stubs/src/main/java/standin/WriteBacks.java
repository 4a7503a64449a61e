// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;

/**
 * The write-back from target bills to the source bills they are linked to, run after an operation
 * on the targets (with no designer rule no amount is written: the plug-ins bound with {@link #bind}
 * run in the host's order and the source bills are saved).
 */
public final class WriteBacks {
    private static final Map<String, List<Supplier<? extends AbstractWriteBackPlugIn>>> PLUGINS = new ConcurrentHashMap<>();

    private WriteBacks() {
    }

    public static void bind(String sourceEntity, String targetEntity, Supplier<? extends AbstractWriteBackPlugIn> plugin) {
        PLUGINS.computeIfAbsent(sourceEntity + ">" + targetEntity, k -> new ArrayList<>()).add(plugin);
    }

    public static void clear() {
        PLUGINS.clear();
    }

    public static void run(String targetEntity, DynamicObject[] targets) {
        for (DynamicObject target : targets) {
            Map<String, List<Links.Link>> bySource = new LinkedHashMap<>();
            for (Links.Link l : Links.toTarget(targetEntity, Values.toLong(target.getPkValue()))) {
                bySource.computeIfAbsent(l.srcEntity, k -> new ArrayList<>()).add(l);
            }
            bySource.forEach((src, links) -> writeBack(src, targetEntity, target, links));
        }
    }

    private static void writeBack(String src, String tgt, DynamicObject target, List<Links.Link> links) {
        List<AbstractWriteBackPlugIn> plugins = new ArrayList<>();
        for (Supplier<? extends AbstractWriteBackPlugIn> s : PLUGINS.getOrDefault(src + ">" + tgt, List.of())) {
            AbstractWriteBackPlugIn p = s.get();
            p.bind(Metadata.type(tgt));
            plugins.add(p);
        }
        if (plugins.isEmpty()) {
            return;
        }
        BeforeReadSourceBillEventArgs read = new BeforeReadSourceBillEventArgs();
        plugins.forEach(p -> p.beforeReadSourceBill(read));
        Map<Long, DynamicObject> sources = new LinkedHashMap<>();
        for (Links.Link l : links) {
            DynamicObject s = sources.containsKey(l.srcBillId) ? sources.get(l.srcBillId) : Store.loadSingle(src, l.srcBillId);
            if (s == null) {
                continue;
            }
            sources.put(l.srcBillId, s);
            DynamicObject row = l.tgtEntryId == 0 ? target : row(target.getDynamicObjectCollection(l.tgtEntry), l.tgtEntryId);
            AfterCommitAmountEventArgs e = new AfterCommitAmountEventArgs(Metadata.type(src), row, target);
            plugins.forEach(p -> p.afterCommitAmount(e));
        }
        plugins.forEach(p -> p.beforeCloseRow(new BeforeCloseRowEventArgs()));
        DynamicObject[] srcs = sources.values().toArray(new DynamicObject[0]);
        plugins.forEach(p -> p.beforeSaveSourceBill(new BeforeSaveSourceBillEventArgs(srcs)));
        Store.save(srcs);
        plugins.forEach(p -> p.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(Metadata.type(src), srcs)));
    }

    private static DynamicObject row(DynamicObjectCollection rows, long id) {
        for (DynamicObject r : rows) {
            if (Values.toLong(r.getPkValue()) == id) {
                return r;
            }
        }
        return null;
    }
}
