// Stand-in for the host platform's Control: a control of a page, by key, with the listeners registered on it by kind.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Control {

    private String key;
    private final Map<String, List<Object>> listeners = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The listeners of one kind ("click", "itemClick", "hyperLink", "rowClick", "f7"). */
    public List<Object> getListeners(String kind) {
        return listeners.computeIfAbsent(kind, k -> new ArrayList<>());
    }
}
