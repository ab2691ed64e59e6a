// Stand-in of the platform: the type of a bill or basedata entity, with its storage table and form controls.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String table;
    private final Map<String, String> controls = new HashMap<>();

    public MainEntityType(String name, String table) {
        super(name, null);
        this.table = table;
        addProperty("id", "long", null);
    }

    public String getTable() {
        return table;
    }

    public Map<String, String> getControls() {
        return controls;
    }
}
