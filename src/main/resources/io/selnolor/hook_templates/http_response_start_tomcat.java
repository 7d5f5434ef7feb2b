// Runs http_response_start once per request, before Tomcat's Response ($0) starts to send (meta:
// status, content_type, headers (lower-case name -> values joined by ", ")). Nested or repeated
// calls are told apart by a note on Tomcat's Request, which the application does not see.
// A block or override is written here, then thrown on: the application's ResponseFacade already
// counts as committed inside sendRedirect/sendError, and Tomcat's valves turn the exception into an
// error page before any catch of the agent could write it.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "http_response_start")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        if ($0.getRequest().getNote("io.selnolor.hooks.response") == null) {
            $0.getRequest().setNote("io.selnolor.hooks.response", Boolean.TRUE);
            java.util.Map __meta = new java.util.HashMap();
            __meta.put("status", Integer.valueOf({{status}}));
            __meta.put("content_type", $0.getContentType());
            java.util.Map __headers = new java.util.HashMap();
            org.apache.tomcat.util.http.MimeHeaders __mime = $0.getCoyoteResponse().getMimeHeaders();
            for (int __i = 0; __i < __mime.size(); __i++) {
                String __name = __mime.getName(__i).toString().toLowerCase(java.util.Locale.ROOT);
                String __value = __mime.getValue(__i).toString();
                __headers.put(__name, __headers.containsKey(__name) ? __headers.get(__name) + ", " + __value : __value);
            }
            __meta.put("headers", __headers);
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "http_response_start", __meta);
        }
    } catch (io.selnolor.OverrideResponseException __override) {
        __request.ignoreHooks();
        try {
            javax.servlet.http.HttpServletResponse __http = $0;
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
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "http_response_start hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
