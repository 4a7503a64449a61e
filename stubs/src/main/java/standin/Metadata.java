// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

/**
 * The entity types of the process, one per entity name. With no designer metadata, a type learns
 * its properties from the data that sets them; names starting with bd_ or bos_ are base data, the
 * others bills.
 */
public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Object> FIELDS = new ConcurrentHashMap<>();
    private static volatile boolean shipped;

    private Metadata() {
    }

    /** A new host process (the runner): types are learned again. */
    public static void clear() {
        TYPES.clear();
        FIELDS.clear();
        shipped = false;
    }

    /**
     * Declares field `path` ("field", "entry.field", "entry.subentry.field") of entity `entity`, as
     * the designer would; its type knows it from the start. The kind: "text", "decimal", "long",
     * "int", "boolean", "date", "combo" or "combo:value=name,..." (with its items), "amount" or
     * "amount:currencyField" (the currency field controls its precision), "ref:ENTITY" (also
     * "basedata:ENTITY"), "org:ENTITY[:VIEWID]" (an organisation), "mulbasedata:ENTITY", or "entry" (an entry); or {"kind": KIND, "mustinput": true,
     * "default": value, "orgprop": FIELD (a reference's control org field), "rows": N (an entry's rows on a new bill)}.
     */
    public static void declareField(String entity, String path, Object kind) {
        FIELDS.put(entity + "." + path, kind);
        MainEntityType t = TYPES.get(entity);
        if (t != null) {
            declare(t, path, kind);
        }
    }

    /**
     * Declared fields that the parts ship with their main code: every classpath resource
     * "entityfields.json", {"entity": {"path": KIND}} as in {@link #declareField}.
     */
    @SuppressWarnings("unchecked")
    private static void loadShipped() {
        shipped = true;
        try {
            for (java.net.URL url : java.util.Collections.list(Metadata.class.getClassLoader().getResources("entityfields.json"))) {
                try (java.io.InputStream in = url.openStream()) {
                    Map<String, Object> doc = com.alibaba.fastjson.JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8),
                        java.util.LinkedHashMap.class, com.alibaba.fastjson.parser.Feature.OrderedField);
                    doc.forEach((entity, fields) -> ((Map<String, Object>) fields).forEach((path, kind) -> FIELDS.putIfAbsent(entity + "." + path, kind)));
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static void declare(DynamicObjectType type, String path, Object kind) {
        DynamicObjectType owner = type;
        String[] w = path.split("\\.");
        for (int i = 0; i < w.length - 1; i++) {
            owner = entryType(owner, w[i]);
        }
        String name = w[w.length - 1];
        if ("entry".equals(kind) || kind instanceof Map && "entry".equals(((Map<?, ?>) kind).get("kind"))) {
            entryType(owner, name);
        } else if (owner.getProperty(name) == null) {
            owner.addProperty(declared(name, kind));
        }
    }

    /** The property of a declared kind. */
    @SuppressWarnings("unchecked")
    private static DynamicProperty declared(String name, Object declaration) {
        String kind = declaration instanceof Map ? (String) ((Map<String, Object>) declaration).get("kind") : (String) declaration;
        String arg = kind.indexOf(':') < 0 ? null : kind.substring(kind.indexOf(':') + 1);
        String k = kind.indexOf(':') < 0 ? kind : kind.substring(0, kind.indexOf(':'));
        DynamicProperty p;
        switch (k) {
            case "text":
                p = new TextProp(name, String.class);
                break;
            case "decimal":
                p = new DecimalProp(name, BigDecimal.class);
                break;
            case "long":
                p = new LongProp(name, Long.class);
                break;
            case "int":
            case "integer":
                p = new IntegerProp(name, Integer.class);
                break;
            case "boolean":
                p = new BooleanProp(name, Boolean.class);
                break;
            case "date":
                p = new DateTimeProp(name, Date.class);
                break;
            case "combo": {
                ComboProp c = new ComboProp(name, String.class);
                for (String item : arg == null ? new String[0] : arg.split(",")) {
                    kd.bos.entity.ValueMapItem i = new kd.bos.entity.ValueMapItem();
                    i.setValue(item.split("=", 2)[0]);
                    i.setName(new kd.bos.dataentity.entity.LocaleString(item.contains("=") ? item.split("=", 2)[1] : item));
                    c.getComboItems().add(i);
                }
                p = c;
                break;
            }
            case "amount": {
                AmountProp a = new AmountProp(name, BigDecimal.class);
                if (arg != null) {
                    a.setControlPropName(arg);
                }
                p = a;
                break;
            }
            case "ref":
            case "basedata": {
                BasedataProp b = new BasedataProp(name, DynamicObject.class);
                b.setBaseEntityId(arg);
                p = b;
                break;
            }
            case "org": {
                String[] w = arg == null ? new String[] {"bos_org"} : arg.split(":");
                kd.bos.entity.property.OrgProp o = new kd.bos.entity.property.OrgProp(name, DynamicObject.class);
                o.setBaseEntityId(w[0]);
                if (w.length > 1) {
                    o.setOrgViewScheme(new kd.bos.entity.property.OrgProp.OrgViewScheme(w[1]));
                }
                p = o;
                break;
            }
            case "mulbasedata": {
                MulBasedataProp m = new MulBasedataProp(name, DynamicObjectCollection.class);
                m.setBaseEntityId(arg);
                p = m;
                break;
            }
            default:
                throw new IllegalArgumentException("no field kind " + kind + " (" + name + ")");
        }
        if (declaration instanceof Map && p instanceof kd.bos.entity.property.FieldProp) {
            Map<String, Object> d = (Map<String, Object>) declaration;
            ((kd.bos.entity.property.FieldProp) p).setMustInput(Boolean.TRUE.equals(d.get("mustinput")));
            ((kd.bos.entity.property.FieldProp) p).setDefValue(d.get("default"));
            if (p instanceof BasedataProp && d.get("orgprop") != null) {
                ((BasedataProp) p).setOrgProp((String) d.get("orgprop"));
            }
        }
        return p;
    }

    /** The designer's default values: each unset field with a default gets it (a new object or entry row). */
    public static void applyDefaults(DynamicObject o) {
        if (o.getDynamicObjectType() == null) {
            return;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty ip : new java.util.ArrayList<>(o.getDynamicObjectType().getProperties())) {
            if (ip instanceof kd.bos.entity.property.FieldProp && ((kd.bos.entity.property.FieldProp) ip).getDefValue() != null
                && !o.values().containsKey(ip.getName())) {
                Object v = References.resolve(o.getDynamicObjectType(), ip.getName(), ((kd.bos.entity.property.FieldProp) ip).getDefValue(), null);
                o.set(ip.getName(), Values.as((DynamicProperty) ip, v));
            }
        }
    }

    /** A new bill of a form: its defaults, and the rows its entries start with ({"kind": "entry", "rows": N}). */
    @SuppressWarnings("unchecked")
    public static void addDefaultRows(DynamicObject bill) {
        String entity = bill.getDynamicObjectType().getName();
        for (Map.Entry<String, Object> f : FIELDS.entrySet()) {
            if (f.getKey().startsWith(entity + ".") && f.getValue() instanceof Map && "entry".equals(((Map<String, Object>) f.getValue()).get("kind"))
                && !f.getKey().substring(entity.length() + 1).contains(".")) {
                Object rows = ((Map<String, Object>) f.getValue()).get("rows");
                for (long i = rows == null ? 0 : Values.toLong(rows); i > 0; i--) {
                    bill.getDynamicObjectCollection(f.getKey().substring(entity.length() + 1)).addNew();
                }
            }
        }
    }

    public static boolean isBasedata(String entityName) {
        return entityName.startsWith("bd_") || entityName.startsWith("bos_");
    }

    /** The type of the entity named `name`. */
    public static MainEntityType type(String name) {
        if (!shipped) {
            loadShipped();
        }
        MainEntityType t = TYPES.get(name);
        if (t != null) {
            return t;
        }
        t = isBasedata(name) ? new BasedataEntityType(name) : new BillEntityType(name);
        MainEntityType known = TYPES.putIfAbsent(name, t);
        if (known != null) {
            return known;
        }
        for (Map.Entry<String, Object> f : FIELDS.entrySet()) {
            if (f.getKey().startsWith(name + ".")) {
                declare(t, f.getKey().substring(name.length() + 1), f.getValue());
            }
        }
        return t;
    }

    /** The property that a first value set under `name` implies (a declared field: its kind). */
    public static DynamicProperty propertyFor(DynamicObjectType owner, String name, Object value) {
        String path = name;
        kd.bos.dataentity.metadata.IDataEntityType o = owner;
        while (o != null) {
            path = o.getName() + "." + path;
            o = o.getParent();
        }
        Object kind = FIELDS.get(path);
        if (kind != null && !"entry".equals(kind) && !(kind instanceof Map && "entry".equals(((Map<?, ?>) kind).get("kind")))) {
            return declared(name, kind);
        }
        if (value instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataProp p = new MulBasedataProp(name, DynamicObjectCollection.class);
            return p;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectType item = rows.getDynamicObjectType();
            if (item == null) {
                item = newEntryType(owner, name);
            }
            return owner instanceof EntryType ? new SubEntryProp(name, item) : new EntryProp(name, item);
        }
        if (value instanceof DynamicObject) {
            BasedataProp p = new BasedataProp(name, DynamicObject.class);
            DynamicObjectType t = ((DynamicObject) value).getDynamicObjectType();
            p.setBaseEntityId(t == null ? null : t.getName());
            return p;
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return new DecimalProp(name, BigDecimal.class);
        }
        if (value instanceof Long) {
            return new LongProp(name, Long.class);
        }
        if (value instanceof Integer) {
            return new IntegerProp(name, Integer.class);
        }
        if (value instanceof Boolean) {
            return new BooleanProp(name, Boolean.class);
        }
        if (value instanceof Date) {
            return new DateTimeProp(name, Date.class);
        }
        if (value instanceof ILocaleString) {
            return new MuliLangTextProp(name, ILocaleString.class);
        }
        if (value instanceof String) {
            return new TextProp(name, String.class);
        }
        return new DynamicProperty(name, value == null ? Object.class : value.getClass());
    }

    /** The row type of the entry `name` of `owner`, registering the entry when it is new. */
    public static DynamicObjectType entryType(DynamicObjectType owner, String name) {
        DynamicProperty p = owner.getProperty(name);
        if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType() != null) {
            return ((EntryProp) p).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType item = newEntryType(owner, name);
        if (p == null) {
            owner.addProperty(owner instanceof EntryType ? new SubEntryProp(name, item) : new EntryProp(name, item));
        }
        return item;
    }

    private static DynamicObjectType newEntryType(DynamicObjectType owner, String name) {
        EntryType item = owner instanceof EntryType ? new SubEntryType(name) : new EntryType(name);
        item.setParent(owner);
        return item;
    }
}
