// Stand-in for the host platform's entry row events: the entry and the rows.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class RowEventArgs {

    private final EntryProp entryProp;
    private final int[] rowIndexs;
    private boolean cancel;

    public RowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
