// Replacement for the AR/AP common module's service factory: creates the service class that the value names.
package kd.fi.arapcommon.factory;

public class ArApServiceAPIFactory {

    public static Object getService(String serviceClass) {
        try {
            return Class.forName(serviceClass).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + serviceClass + " cannot be created", e);
        }
    }
}
