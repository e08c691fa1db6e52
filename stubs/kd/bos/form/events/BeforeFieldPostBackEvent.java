// Stand-in for the host platform's BeforeFieldPostBackEvent: a value the person entered, before the model takes it.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends CancelEvent {

    private final Object value;
    private final int rowIndex;

    public BeforeFieldPostBackEvent(Object control, Object value, int rowIndex) {
        super(control);
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
