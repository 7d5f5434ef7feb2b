package io.selnolor.channel;

import io.selnolor.deps.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.selnolor.deps.com.fasterxml.jackson.annotation.JsonSubTypes;
import io.selnolor.deps.com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A message from the agent manager, told apart by its "type". Types without a class of their own
 * decode as a plain Message.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, property="type", visible=true, defaultImpl=Message.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value=CodeUpdateMessage.class, name="vmcode"),
    @JsonSubTypes.Type(value=DataUpdateMessage.class, name="vmdata")
})
public class Message {
    private String type;
    private String version;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
