// Stand-in of the platform: one row of a query result.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public BigDecimal getBigDecimal(String column) {
        Object v = values.get(column.toLowerCase(Locale.ROOT));
        return v == null ? null : new BigDecimal(v.toString());
    }
}
