// Stand-in of the platform: the data model of an open form. Entry fields without a row index mean the
// entry's focused row; a sub-entry's rows are those of its parent entry's focused row. setValue outside
// beginInit/endInit tells the plug-ins of a changed value, with parent row -1 outside sub-entries; a changed
// value, an added row or a deleted row there marks the data changed.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> changeListener;
    private final Map<String, Integer> focus = new HashMap<>();
    private DynamicObject data;
    private int initDepth;
    private boolean dataChanged;

    public FormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> changeListener) {
        this.type = type;
        this.changeListener = changeListener;
    }

    public void createNewData() {
        data = new DynamicObject(type);
        // Only billstatus gets a default here; the platform fills the default values set for the
        // fields in the form's design.
        if (type.getProperty("billstatus") != null) {
            data.set("billstatus", "A");
        }
        focus.clear();
        dataChanged = false;
    }

    public void load(Object pk) {
        data = DataStore.load(pk, type);
        focus.clear();
        dataChanged = false;
    }

    /** Loads the stored bill again, as refresh does: the entries keep their focused rows where those still exist. */
    public void reload() {
        data = DataStore.load(data.getPkValue(), type);
        focus.keySet().removeIf(entryName -> focus.get(entryName) >= rows(entryName, -1).size());
        dataChanged = false;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.findProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + name);
        }
        return p;
    }

    /** The record or row that holds the field: row and parent row -1 mean the focused ones. */
    private DynamicObject holder(DynamicProperty p, int row, int parentRow) {
        DynamicObjectType owner = p.getOwner();
        if (owner == type) {
            return data;
        }
        DynamicObjectCollection rows = rows(owner.getName(), parentRow);
        int index = row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
        return index < 0 || index >= rows.size() ? null : rows.get(index);
    }

    private DynamicObjectCollection rows(String entryName, int parentRow) {
        DynamicObjectType entryType = type.findEntryType(entryName);
        if (entryType == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no entry " + entryName);
        }
        if (entryType.getParent() == type) {
            return data.getDynamicObjectCollection(entryName);
        }
        String parentName = entryType.getParent().getName();
        DynamicObjectCollection parents = rows(parentName, -1);
        int index = parentRow < 0 ? getEntryCurrentRowIndex(parentName) : parentRow;
        return index < 0 || index >= parents.size()
                ? new DynamicObjectCollection(entryType, null) : parents.get(index).getDynamicObjectCollection(entryName);
    }

    private String fieldName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(dot + 1);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject holder = holder(property(name), rowIndex, -1);
        return holder == null ? null : holder.get(fieldName(name));
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        DynamicProperty p = property(name);
        DynamicObject holder = holder(p, rowIndex, parentRowIndex);
        if (holder == null) {
            return;
        }
        Object oldValue = holder.get(p.getName());
        holder.set(p.getName(), value);
        Object newValue = holder.get(p.getName());
        if (initDepth == 0 && !sameValue(oldValue, newValue)) {
            dataChanged = true;
            boolean header = p.getOwner() == type;
            int row = header ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(p.getOwner().getName()) : rowIndex;
            int parentRow = header || p.getOwner().getParent() == type ? -1
                    : parentRowIndex < 0 ? getEntryCurrentRowIndex(p.getOwner().getParent().getName()) : parentRowIndex;
            changeListener.accept(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(row, parentRow, oldValue, newValue)}));
        }
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return false;
        }
        return a == null || b == null ? a == b : Objects.equals(a, b) || QFilter.compareValues(a, b) == 0;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // includeEntries is ignored because every entry row is always held in the record here,
        // unlike the platform, where the flag asks for the entry rows to be included.
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return rows(entryName, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = rows(entryName, -1);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return rows(entryName, -1).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        int size = rows(entryName, -1).size();
        return size == 0 ? -1 : Math.min(focus.getOrDefault(entryName, 0), size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        if (!Objects.equals(focus.put(entryName, rowIndex), rowIndex)) {
            for (DynamicProperty p : type.findEntryType(entryName).getProperties()) {
                if ("entry".equals(p.getKind())) {
                    focus.remove(p.getName());
                }
            }
        }
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = rows(entryName, -1);
        rows.addNew();
        setEntryCurrentRowIndex(entryName, rows.size() - 1);
        dataChanged |= initDepth == 0;
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryName) {
        DynamicObjectCollection rows = rows(entryName, -1);
        dataChanged |= initDepth == 0 && !rows.isEmpty();
        rows.clear();
        focus.remove(entryName);
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryName, -1);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                dataChanged |= initDepth == 0;
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /**
     * Does nothing in this stub; on the platform it refreshes the page cache with entry rows
     * changed directly on the collection.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /**
     * Does nothing in this stub, where the model stays in memory; on the platform it writes the
     * model to the page cache so that later requests see the changes.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
