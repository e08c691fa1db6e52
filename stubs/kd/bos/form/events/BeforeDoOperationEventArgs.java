// Stand-in for the host platform's BeforeDoOperationEventArgs: its source is the operation; cancelling stops it.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEvent {

    public BeforeDoOperationEventArgs(Object operate) {
        super(operate);
    }
}
