// Stand-in for the host platform's ComboEdit: a combo field's control, with the options it offers.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
