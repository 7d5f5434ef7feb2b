/*
 * Collects an event type and named metadata values, checks every name against a fixed character
 * set, and hands them to Agent's runHook under the CustomEvent hook, returning the map it
 * produces. The protected no-argument constructor lets a subclass skip the type check and leave
 * type null.
 */
package io.selnolor;

import java.util.HashMap;
import java.util.Map;

public class CustomEvent {
  protected String type;
  protected Map<String, Object> metadata = new HashMap();

  public CustomEvent(String type) {
    validateName("type", type);
    this.type = type;
  }

  protected CustomEvent() {}

  protected void addMetaData(String name, Object value) {
    validateName("name", name);
    metadata.put(name, value);
  }

  public void addMetaData(String name, String value) {
    addMetaData(name, (Object) value);
  }

  public void addMetaData(String name, Number value) {
    addMetaData(name, (Object) value);
  }

  public void addMetaData(String name, boolean value) {
    addMetaData(name, (Object) value);
  }

  /**
   * Accepts one or more ASCII letters, digits, dashes or underscores: user_login-2 passes, while
   * an empty string or user login throws.
   */
  protected void validateName(String name, String value) {
    if(value == null) {
      throw new IllegalArgumentException(name + " is required");
    } else if(!value.matches("^[a-zA-Z0-9_-]+$")) {
      throw new IllegalArgumentException(name + " can only contain letters, numbers, dashes, and underscores");
    }
  }

  public Map report() {
    Map<String, Object> meta = new HashMap();
    meta.put("event_type", type);
    meta.put("metadata", metadata);
    return Agent.getInstance().runHook("CustomEvent", "custom_event", meta);
  }
}
