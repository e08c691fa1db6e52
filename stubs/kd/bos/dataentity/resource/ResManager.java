// Stand-in for the host platform's ResManager: gives the text itself, formatted with the args when there are any.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String id, String system, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
