// Stand-in for the host platform's ItemClassEdit: an item-class field's control.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
