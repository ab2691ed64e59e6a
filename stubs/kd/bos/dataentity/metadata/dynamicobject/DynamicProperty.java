// Stand-in of the platform: one field of an entity or entry type and the conversion of its values.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType owner;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType owner) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.owner = owner;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getOwner() {
        return owner;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    public Object defaultValue() {
        switch (kind) {
            case "text": return "";
            case "boolean": return Boolean.FALSE;
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            default: return null;
        }
    }

    /** Converts a value set on this field to the type the field holds; a basedata key stays a key. */
    public Object convert(Object v) {
        if (v == null) {
            return defaultValue();
        }
        switch (kind) {
            case "text":
                return v.toString();
            case "boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
            case "long":
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
            case "decimal":
                if (v instanceof BigDecimal) {
                    return v;
                }
                return v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
            case "date":
                return (Date) v;
            default:
                return v;
        }
    }
}
