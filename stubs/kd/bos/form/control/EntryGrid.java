// Stand-in for the host platform's EntryGrid: an entry's grid, with its selected rows.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public void addHyperClickListener(HyperLinkClickListener listener) {
        getListeners("hyperLink").add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        getListeners("rowClick").add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }
}
