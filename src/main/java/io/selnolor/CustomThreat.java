/*
 * Reports a named threat with a free-text message and the inherited metadata, sent as display_meta
 * through the CustomThreat hook; only the name is validated, and the message may be null.
 */
package io.selnolor;

import java.util.HashMap;
import java.util.Map;

public class CustomThreat extends CustomEvent {
  private String name;
  private String message;

  public CustomThreat(String name, String message) {
    validateName("name", name);
    this.name = name;
    this.message = message;
  }

  public Map report() {
    Map<String, Object> meta = new HashMap();
    meta.put("threat_name", name);
    meta.put("message", message);
    meta.put("display_meta", metadata);
    return Agent.getInstance().runHook("CustomThreat", "custom_threat", meta);
  }
}
