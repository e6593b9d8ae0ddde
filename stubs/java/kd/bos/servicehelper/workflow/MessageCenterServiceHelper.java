// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * The message centre: a sent message is recorded for the run and printed by the start.
 */
public final class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo message) {
        host.Messages.send(message);
        return (long) host.Messages.sent().size();
    }
}
