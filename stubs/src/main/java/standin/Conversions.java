// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

/**
 * Conversions from source bills to target bills. With no designer rule, a target bill takes the
 * source's fields and entry rows of the same names (not its id, number or status); the plug-ins bound
 * to the pair with {@link #bind} run in the host's order, and each target row is linked to its source
 * (and carries the link in its "<entry>_lk" rows). {@link #rule} gives the rule's settings: the
 * source heads as rows of a target entry, the source entry read, several sources merged into one bill.
 */
public final class Conversions {
    private static final Map<String, List<Supplier<? extends AbstractConvertPlugIn>>> PLUGINS = new ConcurrentHashMap<>();
    private static final Set<String> NOT_COPIED = Set.of("id", "billno", "billstatus", "auditstatus", "status");

    private Conversions() {
    }

    public static void bind(String sourceEntity, String targetEntity, Supplier<? extends AbstractConvertPlugIn> plugin) {
        PLUGINS.computeIfAbsent(sourceEntity + ">" + targetEntity, k -> new ArrayList<>()).add(plugin);
    }

    public static void clear() {
        PLUGINS.clear();
        RULES.clear();
    }

    /** The conversion rule's settings for a pair, as its designer rule gives them. */
    public static final class Rule {
        /** Each source bill's head becomes one row of this target entry (same-named fields); entries are not copied. */
        public String headToEntry;
        /** The source entry whose rows the rule reads (one source row each); else the first copied entry with rows. */
        public String sourceEntry;
        /** All selected source bills make one target bill. */
        public boolean merge;
    }

    private static final Map<String, Rule> RULES = new ConcurrentHashMap<>();

    public static Rule rule(String sourceEntity, String targetEntity) {
        return RULES.computeIfAbsent(sourceEntity + ">" + targetEntity, k -> new Rule());
    }

    /**
     * A row condition on the source entry (a filter through "entry."): the entry rows that do not
     * meet it are left out of the bill the conversion reads (no rows left: the bill does not meet it).
     */
    private static boolean keepRows(DynamicObject s, String entry, QFilter[] filters) {
        if (entry == null || filters.length == 0) {
            return true;
        }
        boolean onEntry = false;
        for (QFilter f : filters) {
            for (String p : f.getProperties()) {
                onEntry |= p.startsWith(entry + ".");
            }
        }
        if (!onEntry) {
            return true;
        }
        List<QFilter> byBill = new ArrayList<>(List.of(filters));
        byBill.add(new QFilter("id", "=", s.getPkValue()));
        Set<Object> keep = new LinkedHashSet<>();
        for (DynamicObject r : Store.query(Store.entityOf(s), "id, " + entry + ".id as rowid", byBill.toArray(new QFilter[0]), null, -1)) {
            keep.add(Values.toLong(r.get("rowid")));
        }
        s.getDynamicObjectCollection(entry).removeIf(row -> !keep.contains(Values.toLong(row.getPkValue())));
        return !keep.isEmpty();
    }

    /** The source entry the rule reads: as set, else the first entry of the source with rows that the target has too. */
    private static String sourceEntry(DynamicObject s, DynamicObject t, Rule r) {
        if (r.headToEntry != null) {
            return null;
        }
        if (r.sourceEntry != null) {
            return r.sourceEntry;
        }
        for (Map.Entry<String, Object> e : s.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && !((DynamicObjectCollection) e.getValue()).isEmpty()
                && !(e.getValue() instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * The rule's source rows (the host's "ConvertSource"): flat query rows, one per row of the source
     * entry (one per bill when none), with the head fields by name and the entry's as "entry.field"
     * (and by the bare field key), references as their id.
     */
    private static List<DynamicObject> sourceRows(DynamicObject s, String entry) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(
            s.getDynamicObjectType().getName());
        List<DynamicObject> rows = new ArrayList<>();
        List<DynamicObject> entryRows = entry == null ? null : s.getDynamicObjectCollection(entry);
        for (int i = 0; i < (entryRows == null || entryRows.isEmpty() ? 1 : entryRows.size()); i++) {
            DynamicObject row = new DynamicObject(type);
            for (Map.Entry<String, Object> e : s.values().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    row.values().put(e.getKey(), Store.plain(e.getValue()));
                }
            }
            if (entryRows != null && !entryRows.isEmpty()) {
                for (Map.Entry<String, Object> e : entryRows.get(i).values().entrySet()) {
                    if (!(e.getValue() instanceof DynamicObjectCollection)) {
                        row.values().put(entry + "." + e.getKey(), Store.plain(e.getValue()));
                        // field keys are unique in an entity: an entry field answers by its bare key too (not the row's id)
                        if (!e.getKey().equals("id") && !e.getKey().equals("seq")) {
                            row.values().putIfAbsent(e.getKey(), Store.plain(e.getValue()));
                        }
                    }
                }
            }
            rows.add(row);
        }
        return rows;
    }

    public static ConvertOperationResult convert(PushArgs args, boolean save) {
        String src = args.getSourceEntityNumber();
        String tgt = args.getTargetEntityNumber();
        ConvertRuleElement rule = new ConvertRuleElement(src, tgt);
        rule.setId(args.getRuleId());
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Supplier<? extends AbstractConvertPlugIn> s : PLUGINS.getOrDefault(src + ">" + tgt, List.of())) {
            AbstractConvertPlugIn p = s.get();
            p.bind(rule);
            plugins.add(p);
        }
        ConvertOperationResult result = new ConvertOperationResult(src, tgt);
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(args.getSelectedRows());
        plugins.forEach(p -> p.beforeBuildRowCondition(condition));
        // A fresh args object is passed and then dropped: query fields a plug-in adds change
        // nothing, since every source field is read anyway.
        plugins.forEach(p -> p.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs()));
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow r : args.getSelectedRows()) {
            ids.add(r.getPrimaryKeyValue());
        }
        QFilter[] filters = condition.getCustQFilters().toArray(new QFilter[0]);
        List<DynamicObject> sources = new ArrayList<>();
        Rule rule0 = RULES.getOrDefault(src + ">" + tgt, new Rule());
        for (Object id : ids) {
            DynamicObject s = Store.loadSingle(src, id);
            if (s == null) {
                result.getBillReports().add(new SourceBillReport(id, "not found"));
            } else {
                String entry = sourceEntry(s, null, rule0);
                int before = entry == null ? 0 : s.getDynamicObjectCollection(entry).size();
                if (!keepRows(s, entry, filters) || !Store.matches(s, filters)) {
                    result.getBillReports().add(new SourceBillReport(id, condition.getCustFilterDesc() == null
                        ? "does not meet the conversion's conditions" : condition.getCustFilterDesc()));
                } else {
                    if (entry != null && s.getDynamicObjectCollection(entry).size() < before && condition.getCustFilterDesc() != null) {
                        // rows left out by the row condition: reported for the bill, the rest pushed
                        result.getBillReports().add(new SourceBillReport(id, condition.getCustFilterDesc()));
                    }
                    sources.add(s);
                }
            }
        }
        plugins.forEach(p -> p.afterGetSourceData(new AfterGetSourceDataEventArgs(sources)));
        Rule r = RULES.getOrDefault(src + ">" + tgt, new Rule());
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        List<DynamicObject> targets = new ArrayList<>();
        List<Links.Link> links = new ArrayList<>();
        // a draw onto an open page fills the bill open there (a copy of it): its head kept, the source rows added
        DynamicObject page = null;
        if (args instanceof kd.bos.entity.botp.runtime.DrawArgs && ((kd.bos.entity.botp.runtime.DrawArgs) args).getTargetPageId() != null) {
            kd.bos.mvc.form.FormView view = kd.bos.mvc.form.FormView.byPageId(((kd.bos.entity.botp.runtime.DrawArgs) args).getTargetPageId());
            page = view == null ? null : Store.copy(view.getModel().getDataEntity());
        }
        List<List<DynamicObject>> groups = new ArrayList<>();
        for (DynamicObject s : sources) {
            if ((r.merge || page != null) && !groups.isEmpty()) {
                groups.get(0).add(s);
            } else {
                groups.add(new ArrayList<>(List.of(s)));
            }
        }
        for (int i = 0; i < groups.size(); i++) {
            DynamicObject t = page != null ? page : Store.newObject(tgt);
            t.getDataEntityState().setPushChanged(true);
            List<Object[]> made = new ArrayList<>();
            List<DynamicObject> sourceRows = new ArrayList<>();
            for (DynamicObject s : groups.get(i)) {
                String srcEntry = sourceEntry(s, t, r);
                for (Map.Entry<String, Object> e : s.values().entrySet()) {
                    if (NOT_COPIED.contains(e.getKey())) {
                        continue;
                    }
                    if (e.getValue() instanceof DynamicObjectCollection) {
                        if (r.headToEntry != null) {
                            continue;
                        }
                        DynamicObjectCollection rows = t.getDynamicObjectCollection(e.getKey());
                        for (DynamicObject srcRow : (DynamicObjectCollection) e.getValue()) {
                            DynamicObject row = rows.addNew();
                            for (Map.Entry<String, Object> c : srcRow.values().entrySet()) {
                                if (!c.getKey().equals("id") && !c.getKey().equals("seq") && !(c.getValue() instanceof DynamicObjectCollection)) {
                                    row.set(c.getKey(), c.getValue());
                                }
                            }
                            made.add(new Object[] {s, e.getKey(), srcRow, e.getKey(), row});
                        }
                    } else if (!t.values().containsKey(e.getKey())) {
                        t.set(e.getKey(), e.getValue());
                    }
                }
                if (r.headToEntry != null) {
                    DynamicObject row = t.getDynamicObjectCollection(r.headToEntry).addNew();
                    for (Map.Entry<String, Object> e : s.values().entrySet()) {
                        if (!NOT_COPIED.contains(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)) {
                            row.set(e.getKey(), e.getValue());
                        }
                    }
                    made.add(new Object[] {s, null, null, r.headToEntry, row});
                }
                sourceRows.addAll(sourceRows(s, srcEntry));
            }
            Store.giveIds(t);
            targets.add(t);
            ExtendedDataEntity head = new ExtendedDataEntity(t, i, 0);
            head.setExtendedValue("ConvertSource", sourceRows);
            set.add(tgt, head);
            for (DynamicObject row : sourceRows) {
                for (String k : row.values().keySet()) {
                    fields.putIfAbsent(k, new DynamicProperty(k, Object.class));
                }
            }
            for (DynamicObject s : groups.get(i)) {
                links.add(new Links.Link(src, null, Values.toLong(s.getPkValue()), 0, tgt, null, Values.toLong(t.getPkValue()), 0));
            }
            Map<String, Integer> rowIndex = new LinkedHashMap<>();
            for (Object[] m : made) {
                DynamicObject s = (DynamicObject) m[0];
                String srcEntry = (String) m[1];
                DynamicObject srcRow = (DynamicObject) m[2];
                String tgtEntry = (String) m[3];
                DynamicObject row = (DynamicObject) m[4];
                long srcRowId = srcRow == null ? 0 : Values.toLong(srcRow.getPkValue());
                int n = rowIndex.merge(tgtEntry, 1, Integer::sum) - 1;
                set.add(tgtEntry, new ExtendedDataEntity(row, i, n));
                links.add(new Links.Link(src, srcEntry, Values.toLong(s.getPkValue()), srcRowId, tgt, tgtEntry, Values.toLong(t.getPkValue()),
                    Values.toLong(row.getPkValue())));
                DynamicObject lk = row.getDynamicObjectCollection(tgtEntry + "_lk").addNew();
                lk.set(tgtEntry + "_lk_stableid", Links.tableId(src, srcEntry));
                lk.set(tgtEntry + "_lk_sbillid", Values.toLong(s.getPkValue()));
                lk.set(tgtEntry + "_lk_sid", srcRow == null ? Values.toLong(s.getPkValue()) : srcRowId);
            }
        }
        plugins.forEach(p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(set, fields)));
        links.forEach(Links::add);
        plugins.forEach(p -> p.afterCreateLink(new AfterCreateLinkEventArgs(set, fields)));
        if (save && !targets.isEmpty()) {
            Store.save(targets.toArray(new DynamicObject[0]));
            WriteBacks.run(tgt, targets.toArray(new DynamicObject[0]));
        }
        for (DynamicObject t : targets) {
            result.getTargetBillIds().add(t.getPkValue());
        }
        result.getTargets().addAll(targets);
        result.setSuccess(!targets.isEmpty());
        if (targets.isEmpty()) {
            result.setMessage("no target bill was made");
        }
        return result;
    }
}
