/*
 * Stand-in for the host platform (kd.bos), not the platform itself: localized texts. There is one
 * language, so the text given by the caller is the text returned.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
