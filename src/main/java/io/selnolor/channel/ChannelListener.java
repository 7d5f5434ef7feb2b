/*
 * Callbacks a channel invokes: one fills the outgoing report map, the other handles each incoming
 * message.
 */
package io.selnolor.channel;

import java.util.Map;

public interface ChannelListener {

    public void sendingReport(Map<String, Object> reportData);

    public void messageReceived(Message message);

}
