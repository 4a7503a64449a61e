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
 * to the pair with {@link #bind} run in the host's order, and each target row is linked to its source.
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
        plugins.forEach(p -> p.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs()));
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow r : args.getSelectedRows()) {
            ids.add(r.getPrimaryKeyValue());
        }
        QFilter[] filters = condition.getCustQFilters().toArray(new QFilter[0]);
        List<DynamicObject> sources = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject s = Store.loadSingle(src, id);
            if (s == null) {
                result.getBillReports().add(new SourceBillReport(id, "not found"));
            } else if (!Store.matches(s, filters)) {
                result.getBillReports().add(new SourceBillReport(id, condition.getCustFilterDesc() == null
                    ? "does not meet the conversion's conditions" : condition.getCustFilterDesc()));
            } else {
                sources.add(s);
            }
        }
        plugins.forEach(p -> p.afterGetSourceData(new AfterGetSourceDataEventArgs(sources)));
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        List<DynamicObject> targets = new ArrayList<>();
        List<Links.Link> links = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            DynamicObject s = sources.get(i);
            for (IDataEntityProperty p : s.getDynamicObjectType().getProperties()) {
                if (p instanceof DynamicProperty) {
                    fields.putIfAbsent(p.getName(), (DynamicProperty) p);
                }
            }
            DynamicObject t = Store.newObject(tgt);
            t.getDataEntityState().setPushChanged(true);
            for (Map.Entry<String, Object> e : s.values().entrySet()) {
                if (NOT_COPIED.contains(e.getKey())) {
                    continue;
                }
                if (e.getValue() instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = t.getDynamicObjectCollection(e.getKey());
                    for (DynamicObject srcRow : (DynamicObjectCollection) e.getValue()) {
                        DynamicObject row = rows.addNew();
                        for (Map.Entry<String, Object> c : srcRow.values().entrySet()) {
                            if (!c.getKey().equals("id") && !(c.getValue() instanceof DynamicObjectCollection)) {
                                row.set(c.getKey(), c.getValue());
                            }
                        }
                    }
                } else {
                    t.set(e.getKey(), e.getValue());
                }
            }
            Store.giveIds(t);
            targets.add(t);
            set.add(tgt, new ExtendedDataEntity(t, i, 0));
            links.add(new Links.Link(src, null, Values.toLong(s.getPkValue()), 0, tgt, null, Values.toLong(t.getPkValue()), 0));
            for (Map.Entry<String, Object> e : t.values().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection && s.values().get(e.getKey()) instanceof DynamicObjectCollection) {
                    DynamicObjectCollection tr = (DynamicObjectCollection) e.getValue();
                    DynamicObjectCollection sr = (DynamicObjectCollection) s.values().get(e.getKey());
                    for (int r = 0; r < tr.size(); r++) {
                        set.add(e.getKey(), new ExtendedDataEntity(tr.get(r), i, r));
                        links.add(new Links.Link(src, e.getKey(), Values.toLong(s.getPkValue()), Values.toLong(sr.get(r).getPkValue()), tgt,
                            e.getKey(), Values.toLong(t.getPkValue()), Values.toLong(tr.get(r).getPkValue())));
                    }
                }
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
