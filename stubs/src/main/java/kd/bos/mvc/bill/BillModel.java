// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Metadata;
import standin.Store;

/**
 * The data model of a form: it holds the data entity; setValue changes it and fires propertyChanged
 * to the plug-ins of the view; entry rows are created and deleted with their events.
 */
public class BillModel extends AbstractFormDataModel implements IBillModel, IListModel {
    private final String entityId;
    private DynamicObject dataEntity;
    private FormView view;
    private boolean dataChanged;
    private int initDepth;
    private boolean fromImport;
    private String lastEntry;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> defaults = new java.util.LinkedHashMap<>();

    public BillModel(String entityId) {
        this.entityId = entityId;
        this.dataEntity = newEntity();
    }

    public void setView(FormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return entityId;
    }

    public MainEntityType getDataEntityType() {
        return Metadata.type(entityId);
    }

    /** A new bill: the declared defaults and default entry rows, then those given as the form's defaults (--default). */
    private DynamicObject newEntity() {
        if (entityId == null) {
            return new DynamicObject();
        }
        DynamicObject bill = getDataEntityType().createInstance();
        Metadata.addDefaultRows(bill);
        defaults.forEach((k, v) -> bill.set(k, convert(bill.getDynamicObjectType().getProperty(k), reference(bill, k, v, null))));
        return bill;
    }

    /** Values a new bill of this form starts with (the runner's --default), set at once on the current new data. */
    public void setDefault(String name, Object value) {
        defaults.put(name, value);
        if (dataEntity != null && dataEntity.getPkValue() == null) {
            dataEntity.set(name, convert(dataEntity.getDynamicObjectType().getProperty(name), reference(dataEntity, name, value, null)));
        }
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored in this stub, which always returns the same entity with all its
     * entry rows; on the platform the flag chooses whether entry data comes with the returned
     * entity.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** Puts an entity into the model (no events). */
    public void setDataEntity(DynamicObject entity) {
        this.dataEntity = entity;
        currentRows.clear();
    }

    public void load(Object pkId) {
        DynamicObject loaded = Store.loadSingle(entityId, pkId);
        if (loaded != null) {
            setDataEntity(loaded);
            dataChanged = false;
        }
    }

    public void push(DynamicObject pushed) {
        setDataEntity(pushed);
        pushed.getDataEntityState().setPushChanged(true);
    }

    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    // ---------------------------------------------------------------- where a field lives

    /** The entry holding field `name` (null: the head). */
    private String entryOf(String name, int rowIndex) {
        DynamicObjectType head = dataEntity.getDynamicObjectType();
        DynamicProperty p = head.getProperty(name);
        if (p != null && !p.isCollection()) {
            return null;
        }
        for (String entry : entries(head)) {
            DynamicObjectType item = Metadata.entryType(head, entry);
            if (item.getProperty(name) != null) {
                return entry;
            }
            for (String sub : entries(item)) {
                if (Metadata.entryType(item, sub).getProperty(name) != null) {
                    return sub;
                }
            }
        }
        if (rowIndex < 0) {
            return null;
        }
        List<String> withRows = new ArrayList<>();
        for (String entry : entries(head)) {
            if (!dataEntity.getDynamicObjectCollection(entry).isEmpty()) {
                withRows.add(entry);
            }
        }
        if (withRows.size() == 1) {
            return withRows.get(0);
        }
        return lastEntry;
    }

    private static List<String> entries(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                names.add(p.getName());
            }
        }
        return names;
    }

    /** The entry that holds entry `entryName` as a sub-entry, or null. */
    private String parentEntryOf(String entryName) {
        DynamicObjectType head = dataEntity.getDynamicObjectType();
        if (head.getProperty(entryName) != null) {
            return null;
        }
        for (String entry : entries(head)) {
            if (Metadata.entryType(head, entry).getProperty(entryName) != null) {
                return entry;
            }
        }
        return null;
    }

    private DynamicObject target(String name, int rowIndex, int parentRowIndex) {
        String entry = entryOf(name, rowIndex);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry, parentRowIndex);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    // ---------------------------------------------------------------- values

    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = getDataEntityType().findProperty(name);
        return p != null ? p : dataEntity.getDynamicObjectType().getProperty(name);
    }

    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    public Object getValue(String name, int rowIndex) {
        return getValue(name, rowIndex, -1);
    }

    public Object getValue(String name, int rowIndex, int parentRowIndex) {
        DynamicObject t = target(name, rowIndex, parentRowIndex);
        return t == null ? null : t.get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, -1);
    }

    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        DynamicObject t = target(name, rowIndex, parentRowIndex);
        if (t == null) {
            return;
        }
        Object old = t.get(name);
        Object v = convert(t.getDynamicObjectType().getProperty(name), reference(t, name, value, old));
        if (same(old, v)) {
            return;
        }
        t.set(name, v);
        dataChanged = true;
        if (initDepth == 0 && view != null) {
            String entry = t == dataEntity ? null : entryOf(name, rowIndex);
            int row = t == dataEntity ? -1 : (rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex);
            String parent = entry == null ? null : parentEntryOf(entry);
            int prow = parent == null ? parentRowIndex : parentRowIndex < 0 ? getEntryCurrentRowIndex(parent) : parentRowIndex;
            ChangeData change = new ChangeData(row, t, old, v, prow);
            view.firePropertyChanged(new PropertyChangedArgs(t.getDynamicObjectType().getProperty(name),
                new ChangeData[] {change}));
        }
    }

    /** Sets a field on an entity of this model (the head or an entry row) and fires propertyChanged. */
    public void setValue(IDataEntityProperty property, DynamicObject t, Object value) {
        String name = property.getName();
        Object old = t.get(name);
        Object v = convert(t.getDynamicObjectType().getProperty(name), reference(t, name, value, old));
        if (same(old, v)) {
            return;
        }
        t.set(name, v);
        dataChanged = true;
        if (initDepth == 0 && view != null) {
            int row = t.getParent() instanceof DynamicObject && t != dataEntity
                ? rowIndexOf(t) : -1;
            view.firePropertyChanged(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(row, t, old, v)}));
        }
    }

    private static int rowIndexOf(DynamicObject row) {
        DynamicObject parent = (DynamicObject) row.getParent();
        for (Object v : parent.values().values()) {
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).contains(row)) {
                return ((DynamicObjectCollection) v).indexOf(row);
            }
        }
        return -1;
    }

    /** No change: equal values, references to the same record, numbers of equal value (7 and 7.0). */
    private static boolean same(Object old, Object v) {
        if (Objects.equals(old, v)) {
            return true;
        }
        if (old instanceof DynamicObject && v instanceof DynamicObject) {
            Object a = ((DynamicObject) old).getPkValue();
            Object b = ((DynamicObject) v).getPkValue();
            return a != null && b != null && Objects.equals(Store.entityOf((DynamicObject) old), Store.entityOf((DynamicObject) v))
                && standin.Values.toStr(a).equals(standin.Values.toStr(b));
        }
        if (old instanceof java.math.BigDecimal && v instanceof Number || old instanceof Number && v instanceof java.math.BigDecimal) {
            return standin.Values.toDecimal(old).compareTo(standin.Values.toDecimal(v)) == 0;
        }
        return false;
    }

    /** A value as the field's type keeps it (standin.Values.as). */
    private static Object convert(DynamicProperty p, Object v) {
        return standin.Values.as(p, v);
    }

    /** A reference field set by its primary key (or {"id": …}) gets the referenced record (standin.References). */
    private static Object reference(DynamicObject t, String name, Object value, Object old) {
        return standin.References.resolve(t.getDynamicObjectType(), name, value, old);
    }

    public void setItemValueByNumber(String name, String number, int rowIndex) {
        DynamicObject t = target(name, rowIndex, -1);
        if (t == null) {
            return;
        }
        DynamicProperty p = t.getDynamicObjectType().getProperty(name);
        Object old = t.get(name);
        String refEntity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
            : old instanceof DynamicObject ? ((DynamicObject) old).getDynamicObjectType().getName() : null;
        if (refEntity == null) {
            return;
        }
        DynamicObject[] found = Store.load(refEntity, new QFilter[] {new QFilter("number", "=", number)});
        setValue(name, found.length == 0 ? null : found[0], rowIndex);
    }

    // ---------------------------------------------------------------- entries

    public DynamicObjectCollection getEntryEntity(String entryName) {
        return getEntryEntity(entryName, -1);
    }

    private DynamicObjectCollection getEntryEntity(String entryName, int parentRowIndex) {
        String parent = parentEntryOf(entryName);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }
        int prow = parentRowIndex < 0 ? getEntryCurrentRowIndex(parent) : parentRowIndex;
        DynamicObjectCollection parents = dataEntity.getDynamicObjectCollection(parent);
        if (prow < 0 || prow >= parents.size()) {
            return new DynamicObjectCollection(Metadata.entryType(Metadata.entryType(dataEntity.getDynamicObjectType(), parent), entryName), null);
        }
        return parents.get(prow).getDynamicObjectCollection(entryName);
    }

    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        return getEntryRowEntity(entryName, rowIndex, -1);
    }

    public DynamicObject getEntryRowEntity(String entryName, int rowIndex, int parentRowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName, parentRowIndex);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    public int getEntryCurrentRowIndex(String entryName) {
        Integer row = currentRows.get(entryName);
        if (row != null) {
            return row;
        }
        return getEntryEntity(entryName).isEmpty() ? -1 : 0;
    }

    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
        lastEntry = entryName;
    }

    public int createNewEntryRow(String entryName) {
        return insertEntryRow(entryName, getEntryRowCount(entryName));
    }

    public int insertEntryRow(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int at = Math.max(0, Math.min(rowIndex, rows.size()));
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType() != null ? rows.getDynamicObjectType()
            : Metadata.entryType(dataEntity.getDynamicObjectType(), entryName));
        Metadata.applyDefaults(row);
        rows.add(at, row);
        row.setParent(rows.getParent());
        rows.renumber();
        setEntryCurrentRowIndex(entryName, at);
        dataChanged = true;
        fireAdded(entryName, new int[] {at});
        return at;
    }

    public int[] appendEntryRow(String entryName, int afterRowIndex, int count) {
        int[] added = new int[Math.max(0, count)];
        for (int i = 0; i < added.length; i++) {
            added[i] = insertEntryRow(entryName, afterRowIndex + 1 + i);
        }
        return added;
    }

    public int[] batchCreateNewEntryRow(String entryName, int count) {
        int[] added = new int[Math.max(0, count)];
        beginInit();
        try {
            for (int i = 0; i < added.length; i++) {
                added[i] = insertEntryRow(entryName, getEntryRowCount(entryName));
            }
        } finally {
            endInit();
        }
        fireAdded(entryName, added);
        return added;
    }

    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter values) {
        int[] added = new int[values.getCount()];
        beginInit();
        try {
            for (int i = 0; i < added.length; i++) {
                added[i] = insertEntryRow(entryName, getEntryRowCount(entryName));
                DynamicObject row = getEntryRowEntity(entryName, added[i]);
                for (Map.Entry<String, Object> e : values.getRow(i).entrySet()) {
                    row.set(e.getKey(), reference(row, e.getKey(), e.getValue(), row.get(e.getKey())));
                }
            }
        } finally {
            endInit();
        }
        fireAdded(entryName, added);
        return added;
    }

    private void fireAdded(String entryName, int[] rows) {
        if (initDepth > 0 || view == null || rows.length == 0) {
            return;
        }
        RowDataEntity[] data = new RowDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            data[i] = new RowDataEntity(rows[i], getEntryRowEntity(entryName, rows[i]));
        }
        view.fireAfterAddRow(new AfterAddRowEventArgs(entryProp(entryName), data));
    }

    private EntryProp entryProp(String entryName) {
        IDataEntityProperty p = getDataEntityType().findProperty(entryName);
        if (p instanceof EntryProp) {
            return (EntryProp) p;
        }
        Metadata.entryType(dataEntity.getDynamicObjectType(), entryName);
        return (EntryProp) dataEntity.getDynamicObjectType().getProperty(entryName);
    }

    public void deleteEntryRow(String entryName, int rowIndex) {
        deleteEntryRows(entryName, new int[] {rowIndex});
    }

    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        if (view != null && initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryName), rowIndexes);
            view.fireBeforeDeleteRow(before);
            if (before.isCancel()) {
                return;
            }
        }
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        rows.renumber();
        dataChanged = true;
        currentRows.put(entryName, rows.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entryName), rows.size() - 1));
        if (view != null && initDepth == 0) {
            view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(entryProp(entryName), rowIndexes));
        }
    }

    public void deleteEntryData(String entryName) {
        if (view != null && initDepth == 0) {
            BeforeDeleteEntryEventArgs before = new BeforeDeleteEntryEventArgs(entryProp(entryName));
            view.fireBeforeDeleteEntry(before);
            if (before.isCancel()) {
                return;
            }
        }
        getEntryEntity(entryName).clear();
        currentRows.put(entryName, -1);
        dataChanged = true;
        if (view != null && initDepth == 0) {
            view.fireAfterDeleteEntry(new AfterDeleteEntryEventArgs(entryProp(entryName)));
        }
    }

    // ---------------------------------------------------------------- state

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    /** Between beginInit and endInit values change without events. */
    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public void updateCache() {
        // the model is the cache here
    }
}
