package io.selnolor.channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A dummy channel that saves sent messages for later assertion.
 */
public class CollectorChannel extends Channel {

    /**
     * Stores the Map objects exactly as passed. No encoding or size limits are applied.
     */
    private List<Map> sentMessages;

    public CollectorChannel() {
        this.sentMessages = new ArrayList<Map>();
    }

    /**
     * Record message to be sent.
     */
    @Override
    public void sendMessage(Map message) throws IOException {
        sentMessages.add(message);
    }

    /**
     * Intentionally records nothing.
     */
    public void sendReportData(String name, Object value) throws IOException {
    }

    /**
     * Get list of data that would have been sent to the backend.
     */
    public List<Map> getSentMessages() {
        return sentMessages;
    }

    /**
     * Get the data that would have been last successfully sent to the backend.
     */
    public Map getLastSentMessage() {
        // Returns null when nothing has been sent.
        if (sentMessages.isEmpty()) {
            return null;
        }
        return sentMessages.get(sentMessages.size() - 1);
    }

    /**
     * Provide a message to be received from the backend.
     * This will notify any configured listeners of the message.
     */
    public void receiveMessage(Message message) {
        // Incoming messages reach listeners exactly as with a real backend poll.
        notifyListenersOfMessage(message);
    }

    public void clear() {
        sentMessages.clear();
    }

}
