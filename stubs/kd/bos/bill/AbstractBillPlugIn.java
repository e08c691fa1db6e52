// Stand-in for the host platform's bill plug-in base.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugIn;

public abstract class AbstractBillPlugIn extends AbstractFormPlugIn {
}
