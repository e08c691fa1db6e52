// Stand-in for the host platform's field control: the control of a field, with the field's property.
package kd.bos.form.field;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private FieldProp property;

    public FieldProp getProperty() {
        return property;
    }

    public void setProperty(FieldProp property) {
        this.property = property;
    }
}
