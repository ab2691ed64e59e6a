// Stand-in of the platform: a record or entry row holding the values of its type's fields.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            values.put(p.getName(), p.isCollection() ? new DynamicObjectCollection(p.getItemType(), this) : p.defaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + name);
        }
        Object v = values.get(p.getName());
        if (v instanceof Ref) {
            Ref ref = (Ref) v;
            v = DataStore.loadRef(ref.entity, ref.pk);
            values.put(p.getName(), v);
        }
        return v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + name);
        }
        switch (p.getKind()) {
            case "basedata":
                values.put(p.getName(), toRef(p.getRefEntity(), value));
                break;
            case "entry":
            case "mulbasedata":
                DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
                if (value == rows) {
                    break;
                }
                rows.clear();
                for (Object item : value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.Collections.emptyList()) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).type == p.getItemType()) {
                        rows.add((DynamicObject) item);
                    } else {
                        rows.addNew().set("fbasedataid", item);
                    }
                }
                break;
            default:
                values.put(p.getName(), p.convert(value));
        }
    }

    private static Object toRef(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String pk = value.toString().trim();
        return pk.isEmpty() || "0".equals(pk) ? null : new Ref(entity, value);
    }

    /** The stored value without loading a referenced record: a referenced record gives its key. */
    public Object getRaw(String name) {
        Object v = values.get(name);
        if (v instanceof Ref) {
            return ((Ref) v).pk;
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public void putRaw(String name, Object value) {
        values.put(name, value);
    }

    public static Object refOf(String entity, Object pk) {
        return toRef(entity, pk);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        // Wraps the stored text in a one-language LocaleString; on the platform a multilingual
        // field stores a LocaleString with a value per language.
        return new LocaleString(getString(name));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** A referenced record not read yet: it is loaded from the store when first read. */
    private static final class Ref {
        private final String entity;
        private final Object pk;

        private Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }

        @Override
        public String toString() {
            return entity + "#" + pk;
        }
    }
}
