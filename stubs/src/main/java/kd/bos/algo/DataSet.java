/*
 * Stand-in for the host platform (kd.bos), not the platform itself: a query result read row by row,
 * held in memory.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable {

    private final List<String> names;
    private final Iterator<Object[]> rows;

    public DataSet(List<String> names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(names, rows.next());
    }

    @Override
    public void close() {
        // the rows are already read
    }
}
