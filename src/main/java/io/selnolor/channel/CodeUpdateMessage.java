package io.selnolor.channel;

import java.util.Map;

/**
 * New hook handlers: Lua source by hook name ("__init__" builds the shared utils).
 */
public class CodeUpdateMessage extends Message {
    private Map<String, String> code;

    public Map<String, String> getCode() {
        return code;
    }

    public void setCode(Map<String, String> code) {
        this.code = code;
    }
}
