// Stand-in for the host platform's DataSet: the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row> {

    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    /** Lets go of the rows; the set is not read again. */
    public void close() {
        rows.clear();
    }
}
