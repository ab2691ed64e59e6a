// Stand-in of the platform: a query condition, evaluated on records; and() and or() extend it in place.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the record passes; the conditions joined by and() or or() are taken from left to right. */
    public boolean test(DynamicObject obj) {
        boolean pass = matches(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            pass = (Boolean) nest[0] ? pass && next : pass || next;
        }
        return pass;
    }

    private boolean matches(DynamicObject obj) {
        List<Object> values = new ArrayList<>();
        collect(obj, property.split("\\."), 0, values);
        if (values.isEmpty()) {
            values.add(null);
        }
        if ("not in".equals(cp) || "!=".equals(cp) || "<>".equals(cp)) {
            return values.stream().allMatch(this::compare);
        }
        return values.stream().anyMatch(this::compare);
    }

    private static void collect(Object current, String[] path, int i, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(i == path.length && row.getDataEntityType().getProperty("fbasedataid") != null
                        ? row.get("fbasedataid") : row, path, i, out);
            }
        } else if (i == path.length || current == null) {
            out.add(current);
        } else {
            collect(((DynamicObject) current).get(path[i]), path, i + 1, out);
        }
    }

    private boolean compare(Object left) {
        switch (cp) {
            case "=":
                return equalValues(left, value);
            case "!=":
            case "<>":
                return !equalValues(left, value);
            case ">":
                return left != null && compareValues(left, value) > 0;
            case ">=":
                return left != null && compareValues(left, value) >= 0;
            case "<":
                return left != null && compareValues(left, value) < 0;
            case "<=":
                return left != null && compareValues(left, value) <= 0;
            case "in":
                return values(value).stream().anyMatch(v -> equalValues(left, v));
            case "not in":
                return values(value).stream().noneMatch(v -> equalValues(left, v));
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            case "like":
                // In this stub only % becomes a wildcard, and the pattern is read as a Java
                // regular expression over the whole value. So _ matches only itself, and
                // characters such as . or ( act as regex syntax, unlike the platform's SQL LIKE,
                // where _ matches any single character.
                return left != null && left.toString().matches(value.toString().replace("%", ".*"));
            default:
                throw new IllegalArgumentException("Unknown compare " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v;
    }

    private static Object[] alike(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a instanceof BigDecimal && b instanceof String && ((String) b).trim().matches("-?\\d+(\\.\\d+)?")) {
            b = new BigDecimal(((String) b).trim());
        } else if (b instanceof BigDecimal && a instanceof String && ((String) a).trim().matches("-?\\d+(\\.\\d+)?")) {
            a = new BigDecimal(((String) a).trim());
        } else if (a instanceof Boolean && b instanceof String) {
            b = "1".equals(b) || "true".equalsIgnoreCase((String) b);
        } else if (b instanceof Boolean && a instanceof String) {
            a = "1".equals(a) || "true".equalsIgnoreCase((String) a);
        }
        return new Object[]{a, b};
    }

    private static boolean equalValues(Object a, Object b) {
        Object[] pair = alike(a, b);
        if (pair[0] == null || pair[1] == null) {
            return pair[0] == pair[1];
        }
        return pair[0] instanceof BigDecimal && pair[1] instanceof BigDecimal
                ? ((BigDecimal) pair[0]).compareTo((BigDecimal) pair[1]) == 0 : pair[0].equals(pair[1]);
    }

    /** Orders two field values: ids and numbers by value, dates by time, nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        Object[] pair = alike(a, b);
        if (pair[0] == null || pair[1] == null) {
            return pair[0] == null ? (pair[1] == null ? 0 : -1) : 1;
        }
        if (pair[0] instanceof Date && pair[1] instanceof Date) {
            return ((Date) pair[0]).compareTo((Date) pair[1]);
        }
        return ((Comparable) pair[0]).compareTo(pair[1]);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
