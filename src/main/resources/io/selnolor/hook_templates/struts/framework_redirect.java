// Runs framework_redirect before Struts' ServletRedirectResult redirects to its final location
// (meta: url, $1). Struts turns an exception from a result into its own error page, so a block or
// override is written to the action's response here and the redirect is left out.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "framework_redirect")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        java.util.Map __meta = new java.util.HashMap();
        __meta.put("url", $1);
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "framework_redirect", __meta);
    } catch (io.selnolor.OverrideResponseException __override) {
        __request.ignoreHooks();
        try {
            javax.servlet.http.HttpServletResponse __http = org.apache.struts2.ServletActionContext.getResponse();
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
        return;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_redirect hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
