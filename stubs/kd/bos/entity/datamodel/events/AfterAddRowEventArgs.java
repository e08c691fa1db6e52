// Stand-in for the host platform's AfterAddRowEventArgs.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends RowEventArgs {

    public AfterAddRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        super(entryProp, rowIndexs);
    }
}
