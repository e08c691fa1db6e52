// Stand-in for the host platform's BasedataEdit: a basedata field's control, whose F7 list has listeners.
package kd.bos.form.field;

import kd.bos.form.control.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        getListeners("f7").add(listener);
    }
}
