// Replacement for the AR/AP common module's InitHelper: an org's init record of a module (ap_init).
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitHelper {

    private final DynamicObject init;

    public InitHelper(long orgId, String initEntity) {
        this.init = BusinessDataServiceHelper.loadSingle(initEntity, "startdate",
                new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /** The start date of the org's init record; null when the org has none. */
    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }
}
