package io.selnolor.channel;

import java.util.Map;

/**
 * New server data, which handlers see as "serverdata".
 */
public class DataUpdateMessage extends Message {
    private Map<String, Object> data;

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
