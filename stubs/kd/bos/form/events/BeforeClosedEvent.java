// Stand-in for the host platform's BeforeClosedEvent: the page is closing.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEvent {

    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isSkipNoField() {
        return skipNoField;
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
