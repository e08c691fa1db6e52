// Stand-in for the host platform's entry property: an entry, or a sub-entry under its parent entry.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryProp implements IDataEntityProperty {

    private final String name;
    private final String parent;

    public EntryProp(String name, String parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public String getParent() {
        return parent;
    }
}
