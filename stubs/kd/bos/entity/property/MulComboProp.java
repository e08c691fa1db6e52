// Stand-in for the host platform's multi-select combo property: its items come from the metadata's "items".
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class MulComboProp extends FieldProp {

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        for (Map.Entry<String, Object> item : getJson().getJSONObject("items").entrySet()) {
            items.add(new ValueMapItem(item.getKey(), new LocaleString((String) item.getValue())));
        }
        return items;
    }
}
