/*
 * Keeps listeners in insertion order and passes two kinds of events to each of them in that order:
 * incoming messages, and a report map that listeners can fill before it is sent. Subclasses
 * implement sendMessage and call the protected notify methods.
 */
package io.selnolor.channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A channel is responsible for communication between the agent and the agent
 * manager.
 */
public abstract class Channel {

    private List<ChannelListener> listeners;

    public Channel() {
        this.listeners = new ArrayList<ChannelListener>();
    }

    abstract public void sendMessage(Map message) throws IOException;

    public void addListener(ChannelListener listener) {
        this.listeners.add(listener);
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    protected void notifyListenersOfMessage(Message message) {
        for (ChannelListener listener : listeners) {
            listener.messageReceived(message);
        }
    }

    /**
     * Every listener gets the same map object, so a later listener sees entries added by earlier
     * ones and can overwrite their keys.
     */
    protected void notifyListenersOfReport(Map<String, Object> reportData) {
        for (ChannelListener listener : listeners) {
            listener.sendingReport(reportData);
        }
    }

}
