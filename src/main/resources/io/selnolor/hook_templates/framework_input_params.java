// Runs framework_input_params once per request, before the application first reads a parameter
// (meta: params, name -> array of values). Reading them calls the request's own hooked methods,
// which the ignored hooks skip. A block or override is written to the request's response here,
// then thrown on: parameters are also read by container code (a form login valve, say) that no
// catch of the agent encloses.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "framework_input_params")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        if ({{request}}.getAttribute("io.selnolor.hooks.params") == null) {
            {{request}}.setAttribute("io.selnolor.hooks.params", Boolean.TRUE);
            java.util.Map __meta = new java.util.HashMap();
            __meta.put("params", new java.util.HashMap({{request}}.getParameterMap()));
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "framework_input_params", __meta);
        }
    } catch (io.selnolor.OverrideResponseException __override) {
        __request.ignoreHooks();
        try {
            javax.servlet.http.HttpServletResponse __http = {{request}}.getResponse();
            if (!__http.isCommitted()) {
                __http.reset();
                __http.setStatus(__override.getStatus());
                java.util.Iterator __headers = __override.getHeaders().iterator();
                while (__headers.hasNext()) {
                    java.util.List __header = (java.util.List) __headers.next();
                    __http.addHeader((String) __header.get(0), (String) __header.get(1));
                }
                byte[] __body = __override.getBody() == null ? new byte[0] : __override.getBody().getBytes("UTF-8");
                __http.setContentLength(__body.length);
                java.io.OutputStream __out = __http.getOutputStream();
                __out.write(__body);
                __out.close();
            }
        } catch (Throwable __failure) {
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to send overridden response from {{location}}", __failure);
        }
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_input_params hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
