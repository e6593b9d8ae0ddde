// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.form.i18n;

/**
 * Message texts with a help code: the stand-in has no help centre, so the text is returned as given.
 */
public final class MMPMsgUtils {
    private MMPMsgUtils() {
    }

    public static String getMessageInfo(String message, String code) {
        return message;
    }
}
