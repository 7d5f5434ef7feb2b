// Runs http_response_start once per request, before the response ($0) starts to send (meta:
// status, content_type, headers (lower-case name -> values joined by ", ")). Nested or repeated
// calls are told apart by an attribute of Jetty's Request.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "http_response_start")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        // The marker sits on the request of Jetty's HttpChannel for this response, as an attribute
        // the application can also read.
        javax.servlet.ServletRequest __http = $0.getHttpChannel().getRequest();
        if (__http.getAttribute("io.selnolor.hooks.response") == null) {
            // Set before runHook, so a nested call from within the hook, or a later call after a
            // failed run, finds the marker and does nothing.
            __http.setAttribute("io.selnolor.hooks.response", Boolean.TRUE);
            java.util.Map __meta = new java.util.HashMap();
            // The status comes from the {{status}} value the transformer fills in, not from $0's
            // current status.
            __meta.put("status", Integer.valueOf({{status}}));
            __meta.put("content_type", $0.getContentType());
            java.util.Map __headers = new java.util.HashMap();
            java.util.Iterator __names = $0.getHeaderNames().iterator();
            while (__names.hasNext()) {
                String __name = (String) __names.next();
                String __value = null;
                java.util.Iterator __values = $0.getHeaders(__name).iterator();
                while (__values.hasNext()) {
                    String __one = (String) __values.next();
                    // Values of one name are joined in order: Vary values Accept and Origin give
                    // "Accept, Origin".
                    __value = __value == null ? __one : __value + ", " + __one;
                }
                __headers.put(__name.toLowerCase(java.util.Locale.ROOT), __value);
            }
            __meta.put("headers", __headers);
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "http_response_start", __meta);
        }
    } catch (io.selnolor.OverrideResponseException __override) {
        // Thrown on, unlike other failures, which the next catch only logs.
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "http_response_start hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
