// Runs framework_session once per request and session, after the application got the session
// (meta: session_id, is_new, creation_time and last_accessed_time in ms, attribute_names).
// The session comes from the hooked method's result, so no getSession() call recurses here. A block
// or override is written to the request's response here, then thrown on: the session is also got
// by container code (a form login valve, say) that no catch of the agent encloses.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if ({{session}} != null && __agent.enterHook("{{transformer}}", "framework_session")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        javax.servlet.http.HttpSession __session = {{session}};
        String __id = __session.getId();
        if (!__id.equals({{request}}.getAttribute("io.selnolor.hooks.session"))) {
            {{request}}.setAttribute("io.selnolor.hooks.session", __id);
            java.util.Map __meta = new java.util.HashMap();
            __meta.put("session_id", __id);
            __meta.put("is_new", Boolean.valueOf(__session.isNew()));
            __meta.put("creation_time", Long.valueOf(__session.getCreationTime()));
            __meta.put("last_accessed_time", Long.valueOf(__session.getLastAccessedTime()));
            java.util.List __names = new java.util.ArrayList();
            java.util.Enumeration __attributes = __session.getAttributeNames();
            while (__attributes.hasMoreElements()) {
                __names.add(__attributes.nextElement());
            }
            __meta.put("attribute_names", __names);
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "framework_session", __meta);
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
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_session hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
