// Stand-in of the platform: the in-memory store of records behind the service helpers, ORM and DB.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    /**
     * Records live only in these static in-process maps, shared by every caller until reset()
     * clears them, unlike the platform, which keeps its records in a database.
     */
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();
    /** Link records of converted bills: source entity, source id, target entity, target id. */
    private static final List<Object[]> LINKS = new ArrayList<>();
    private static long nextId = 1000000L;

    private DataStore() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        LINKS.clear();
    }

    public static synchronized long newId() {
        return nextId++;
    }

    public static Map<String, Map<Long, Map<String, Object>>> tables() {
        return TABLES;
    }

    public static List<Object[]> links() {
        return LINKS;
    }

    public static long toLong(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }

    /** Stores a copy of the record under its type's table, giving ids to the record and rows that have none. */
    public static synchronized void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        Map<Long, Map<String, Object>> table = TABLES.computeIfAbsent(type.getTable(), k -> new LinkedHashMap<>());
        assignId(obj);
        long id = toLong(obj.getPkValue());
        table.put(id, toStorage(obj, table.get(id)));
    }

    private static void assignId(DynamicObject obj) {
        long id = toLong(obj.getPkValue());
        if (id == 0) {
            obj.set("id", newId());
        } else if (id >= nextId) {
            nextId = id + 1;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toStorage(DynamicObject obj, Map<String, Object> old) {
        Map<String, Object> stored = old == null ? new HashMap<>() : new HashMap<>(old);
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            Object raw = obj.getRaw(p.getName());
            if ("entry".equals(p.getKind())) {
                List<Map<String, Object>> oldRows = (List<Map<String, Object>>) stored.getOrDefault(p.getName(), Collections.emptyList());
                List<Map<String, Object>> rows = new ArrayList<>();
                DynamicObjectCollection coll = (DynamicObjectCollection) raw;
                for (int i = 0; i < coll.size(); i++) {
                    DynamicObject row = coll.get(i);
                    assignId(row);
                    row.set("seq", i + 1);
                    Object rowId = row.getPkValue();
                    rows.add(toStorage(row, oldRows.stream().filter(r -> rowId.equals(r.get("id"))).findFirst().orElse(null)));
                }
                raw = rows;
            } else if ("mulbasedata".equals(p.getKind())) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) raw) {
                    pks.add(row.getRaw("fbasedataid"));
                }
                raw = pks;
            } else if (raw instanceof Date) {
                raw = new Date(((Date) raw).getTime());
            }
            stored.put(p.getName(), raw);
        }
        return stored;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromStorage(Map<String, Object> stored, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            if (!stored.containsKey(p.getName())) {
                continue;
            }
            Object v = stored.get(p.getName());
            switch (p.getKind()) {
                case "entry":
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                    for (Map<String, Object> row : (List<Map<String, Object>>) v) {
                        rows.add(fromStorage(row, p.getItemType()));
                    }
                    break;
                case "mulbasedata":
                    DynamicObjectCollection refs = obj.getDynamicObjectCollection(p.getName());
                    for (Object pk : (List<Object>) v) {
                        refs.addNew().putRaw("fbasedataid", DynamicObject.refOf(p.getRefEntity(), pk));
                    }
                    break;
                case "basedata":
                    obj.putRaw(p.getName(), DynamicObject.refOf(p.getRefEntity(), v));
                    break;
                default:
                    obj.putRaw(p.getName(), v instanceof Date ? new Date(((Date) v).getTime()) : p.convert(v));
            }
        }
        return obj;
    }

    public static synchronized DynamicObject load(Object pk, MainEntityType type) {
        if (pk == null) {
            return null;
        }
        Map<String, Object> stored = TABLES.getOrDefault(type.getTable(), Collections.emptyMap()).get(toLong(pk));
        return stored == null ? null : fromStorage(stored, type);
    }

    public static DynamicObject loadRef(String entity, Object pk) {
        return load(pk, EntityMetadataCache.getDataEntityType(entity));
    }

    public static synchronized boolean exists(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return TABLES.getOrDefault(type.getTable(), Collections.emptyMap()).containsKey(toLong(pk));
    }

    /** The records of the entity that pass all filters, sorted by an order such as "a desc,b asc". */
    public static synchronized List<DynamicObject> query(MainEntityType type, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> stored : TABLES.getOrDefault(type.getTable(), Collections.emptyMap()).values()) {
            DynamicObject obj = fromStorage(stored, type);
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass = pass && (filter == null || filter.test(obj));
            }
            if (pass) {
                result.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> QFilter.compareValues(a.get(words[0]), b.get(words[0]));
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        return result;
    }

    /** Deletes records by id, or entry rows by their own ids when the type is an entry type. */
    public static synchronized void delete(DynamicObjectType type, Object[] pks) {
        Set<Long> ids = new HashSet<>();
        for (Object pk : pks) {
            if (pk != null) {
                ids.add(toLong(pk));
            }
        }
        MainEntityType root = (MainEntityType) type.getRootType();
        Map<Long, Map<String, Object>> table = TABLES.getOrDefault(root.getTable(), Collections.emptyMap());
        if (type == root) {
            table.keySet().removeAll(ids);
        } else {
            table.values().forEach(record -> deleteRows(record, type.getName(), ids));
        }
    }

    @SuppressWarnings("unchecked")
    private static void deleteRows(Map<String, Object> record, String entryName, Set<Long> ids) {
        for (Map.Entry<String, Object> field : record.entrySet()) {
            if (field.getValue() instanceof List) {
                List<Object> rows = (List<Object>) field.getValue();
                if (field.getKey().equals(entryName)) {
                    rows.removeIf(r -> r instanceof Map && ids.contains(toLong(((Map<String, Object>) r).get("id"))));
                }
                rows.stream().filter(r -> r instanceof Map).forEach(r -> deleteRows((Map<String, Object>) r, entryName, ids));
            }
        }
    }
}
