// Stand-in of the platform: the rows of a query result, read one after another.
package kd.bos.algo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataSet {
    private Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    public Row next() {
        return rows.hasNext() ? rows.next() : null;
    }

    /** Releases the rows not yet read. */
    public void close() {
        rows = Collections.emptyIterator();
    }
}
