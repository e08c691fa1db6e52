// Replacement for the AR/AP common module's FormServiceHelper.
package kd.fi.arapcommon.form;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormServiceHelper {

    /** Puts the record with that pk back into the basedata field, without firing propertyChanged. */
    public static void recoverOldValue(IFormView view, String key, Object pk) {
        FieldProp field = ((BasedataEdit) view.getControl(key)).getProperty();
        view.getModel().getDataEntity().set(key,
                BusinessDataServiceHelper.loadSingle(pk, field.getBaseEntity(view.getModel().getDataEntity())));
        view.updateView(key);
    }
}
