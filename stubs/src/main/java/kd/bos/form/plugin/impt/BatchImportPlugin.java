// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The import of bills from a file: importData() hands the bills read (given with {@link #setRows})
 * to save() in one batch; plug-ins override save to store them their way.
 */
public abstract class BatchImportPlugin extends AbstractFormPlugin {
    protected ImportContext ctx = new ImportContext();
    private List<ImportBillData> rows = new ArrayList<>();
    private final ImportLogger logger = new ImportLogger();
    private ApiResult result;

    /** The bills the import has read. */
    public void setRows(List<ImportBillData> rows) {
        this.rows = rows;
    }

    public ImportContext getContext() {
        return ctx;
    }

    public ImportLogger getLogger() {
        return logger;
    }

    public ApiResult getResult() {
        return result;
    }

    protected void importData() throws Throwable {
        result = save(rows, logger);
    }

    /**
     * Stores the bills with the entity's save operation: fields as given, entries as rows, a base-data
     * value {"importprop": FIELD, FIELD: value} (or {"number": …}, {"name": …}) the record of the
     * field's entity (else of any entity) whose FIELD has that value. With the option importtype
     * override/overridenew, a bill whose KeyFields (option, comma-separated) match a stored record
     * updates that record. A bill whose save fails is logged at its first file row and counted.
     */
    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        int saved = 0;
        String type = String.valueOf(ctx.getOption().get("importtype"));
        List<String> keys = new ArrayList<>();
        for (String k : String.valueOf(ctx.getOption().getOrDefault("KeyFields", "")).split(",")) {
            if (!k.trim().isEmpty()) {
                keys.add(k.trim());
            }
        }
        for (ImportBillData row : rows) {
            String entity = row.getEntityMapping().getEntityType().getName();
            kd.bos.dataentity.entity.DynamicObject bill = standin.Store.newObject(entity);
            fill(bill, row.getData());
            if (type.startsWith("override") && !keys.isEmpty()) {
                List<kd.bos.orm.query.QFilter> same = new ArrayList<>();
                for (String k : keys) {
                    same.add(new kd.bos.orm.query.QFilter(k, "=", standin.Values.key(bill.get(k))));
                }
                kd.bos.dataentity.entity.DynamicObject[] found = standin.Store.load(entity, same.toArray(new kd.bos.orm.query.QFilter[0]));
                if (found.length > 0) {
                    kd.bos.dataentity.entity.DynamicObject stored = found[0];
                    bill.values().forEach((k, v) -> {
                        if (!k.equals("id")) {
                            stored.set(k, v);
                        }
                    });
                    bill = stored;
                }
            }
            kd.bos.entity.operate.result.OperationResult r = standin.Operations.execute("save", entity,
                new kd.bos.dataentity.entity.DynamicObject[] {bill}, kd.bos.dataentity.OperateOption.create());
            if (r.isSuccess()) {
                saved++;
            } else {
                logger.log(row.getStartIndex(), r.getMessage());
                logger.fail();
            }
        }
        ApiResult r = new ApiResult();
        r.setSuccess(logger.getFailed() == 0);
        r.setData(saved);
        return r;
    }

    private static void fill(kd.bos.dataentity.entity.DynamicObject target, com.alibaba.fastjson.JSONObject data) {
        for (java.util.Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if (v instanceof com.alibaba.fastjson.JSONArray) {
                kd.bos.dataentity.entity.DynamicObjectCollection entry = target.getDynamicObjectCollection(e.getKey());
                for (Object item : (com.alibaba.fastjson.JSONArray) v) {
                    if (item instanceof com.alibaba.fastjson.JSONObject) {
                        fill(entry.addNew(), (com.alibaba.fastjson.JSONObject) item);
                    }
                }
            } else if (v instanceof com.alibaba.fastjson.JSONObject && !((com.alibaba.fastjson.JSONObject) v).containsKey("id")
                && (((com.alibaba.fastjson.JSONObject) v).containsKey("importprop") || ((com.alibaba.fastjson.JSONObject) v).containsKey("number")
                    || ((com.alibaba.fastjson.JSONObject) v).containsKey("name"))) {
                com.alibaba.fastjson.JSONObject ref = (com.alibaba.fastjson.JSONObject) v;
                String prop = ref.containsKey("importprop") ? ref.getString("importprop") : ref.containsKey("number") ? "number" : "name";
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = target.getDynamicObjectType().getProperty(e.getKey());
                String refEntity = p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() : null;
                kd.bos.orm.query.QFilter[] byProp = {new kd.bos.orm.query.QFilter(prop, "=", ref.get(prop))};
                kd.bos.dataentity.entity.DynamicObject found = null;
                for (String ent : refEntity != null ? java.util.List.of(refEntity) : new ArrayList<>(standin.Store.entities())) {
                    kd.bos.dataentity.entity.DynamicObject[] hit = standin.Store.load(ent, byProp);
                    if (hit.length > 0) {
                        found = hit[0];
                        break;
                    }
                }
                target.set(e.getKey(), found);
            } else {
                target.set(e.getKey(), standin.Values.as(target.getDynamicObjectType().getProperty(e.getKey()),
                    standin.References.resolve(target.getDynamicObjectType(), e.getKey(), v, null)));
            }
        }
    }

    protected List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    protected List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    protected String getDefaultKeyFields() {
        return "number";
    }
}
