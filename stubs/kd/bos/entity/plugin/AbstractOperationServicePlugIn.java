// Stand-in for the host platform's operation plug-in base: OperationServiceHelper hands it the option and the
// stored records to work on, then saves them.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Works on the records; a KDBizException fails the operation with its message. */
    public abstract void execute(DynamicObject[] dataEntities);
}
