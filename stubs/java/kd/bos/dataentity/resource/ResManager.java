// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.dataentity.resource;

/**
 * Resource texts: the stand-in has one language, so a text is returned as given.
 */
public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
