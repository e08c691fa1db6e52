// Stand-in for the host platform's OperationServiceHelper: runs an operation plug-in that the entity's metadata
// declares on the stored records, and saves them.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MemoryStore;

/**
 * Creates the plug-in class named for the operation, runs it on the stored records found for the
 * pks, then saves them; a KDBizException becomes a failed result.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            String kind = EntityMetadataCache.getDataEntityType(entity).getOperation(operationKey);
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(kind).newInstance();
            plugin.setOption(option == null ? OperateOption.create() : option);
            DynamicObject[] records = Arrays.stream(pks).map(pk -> MemoryStore.get(entity, pk))
                    .filter(Objects::nonNull).toArray(DynamicObject[]::new);
            plugin.execute(records);
            SaveServiceHelper.save(records);
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation " + operationKey + " of " + entity + " cannot run", e);
        }
        return result;
    }
}
