// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.message.api;

/**
 * The channels a message can go out on.
 */
public final class MessageChannels {
    public static final String MC = "msgcenter";
    public static final String SMS = "sms";
    public static final String EMAIL = "email";
    public static final String YUNZHIJIA = "yunzhijia";

    private MessageChannels() {
    }
}
