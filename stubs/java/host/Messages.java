// Part of the host stand-in (not the platform itself): the message centre's record of sent messages.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * The messages sent to the message centre during a run.
 */
public final class Messages {
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    private Messages() {
    }

    static void clear() {
        SENT.clear();
    }

    public static void send(MessageInfo message) {
        SENT.add(message);
        Host.trace("message sent: " + describe(message));
    }

    public static List<MessageInfo> sent() {
        return new ArrayList<>(SENT);
    }

    /** Title, content, receivers and url of a message, on one line. */
    public static String describe(MessageInfo m) {
        return m.getMessageTitle() + " | " + m.getMessageContent() + " | receivers " + m.getUserIds() + " | "
                + m.getContentUrl();
    }
}
