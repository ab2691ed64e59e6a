// Stand-in of the platform: the type of a record or of an entry row, built from the entity metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public DynamicObjectType getRootType() {
        return parent == null ? this : parent.getRootType();
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase(Locale.ROOT));
    }

    public DynamicProperty addProperty(String name, String kind, String refEntity) {
        DynamicProperty property = new DynamicProperty(name.toLowerCase(Locale.ROOT), kind, refEntity, this);
        if (property.isCollection()) {
            DynamicObjectType itemType = new DynamicObjectType(property.getName(), this);
            itemType.addProperty("id", "long", null);
            if ("entry".equals(kind)) {
                itemType.addProperty("seq", "int", null);
            } else {
                itemType.addProperty("fbasedataid", "basedata", refEntity);
            }
            property.setItemType(itemType);
        }
        properties.put(property.getName(), property);
        return property;
    }

    /** Finds a field here or in the entries below, header fields first; "entry.field" names the entry. */
    public DynamicProperty findProperty(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty entry = findProperty(name.substring(0, dot));
            return entry == null || entry.getItemType() == null ? null : entry.getItemType().findProperty(name.substring(dot + 1));
        }
        DynamicProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (DynamicProperty p : properties.values()) {
            if ("entry".equals(p.getKind())) {
                DynamicProperty found = p.getItemType().findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Finds an entry type here or below by its name. */
    public DynamicObjectType findEntryType(String entryName) {
        DynamicProperty p = findProperty(entryName);
        return p != null && "entry".equals(p.getKind()) ? p.getItemType() : null;
    }
}
