// Catch handler. A block or override (OverrideResponseException), also one that the framework
// wrapped (Spring MVC's NestedServletException), is written to the client while the response is not
// committed yet. Any other exception is run through the exception hook once per request,
// however many catches it passes (meta: exception (class name), message, and the context
// of its stack: stack, context_key, loose_context_key); a block or override from that handler is
// written to the client too. The "after" code then rethrows or returns as before.
io.selnolor.OverrideResponseException __override = null;
Throwable __thrown = {{exception}};
Throwable __wrapped = __thrown;
while (__wrapped != null && !(__wrapped instanceof io.selnolor.OverrideResponseException)) {
    __wrapped = __wrapped.getCause();
}
if (__wrapped != null) {
    __override = (io.selnolor.OverrideResponseException) __wrapped;
} else {
    io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
    if (__agent.enterHook("{{transformer}}", "exception")) {
        io.selnolor.Request __request = io.selnolor.Request.getCurrent();
        boolean __ignoring = __request.ignoreHooks();
        try {
            Object __reported = {{request}}.getAttribute("io.selnolor.hooks.exception");
            Throwable __cause = __thrown;
            while (__cause != null && __cause != __reported) {
                __cause = __cause.getCause();
            }
            if (__cause == null) {
                {{request}}.setAttribute("io.selnolor.hooks.exception", __thrown);
                java.util.Map __meta = new java.util.HashMap();
                __meta.putAll(new io.selnolor.Context(__thrown.getStackTrace(), __thrown.getClass().getName()).toMap());
                __meta.put("exception", __thrown.getClass().getName());
                __meta.put("message", __thrown.getMessage());
                __request.setIgnoreHooks(__ignoring);
                __agent.runHook("{{transformer}}", "exception", __meta);
            }
        } catch (io.selnolor.OverrideResponseException __blocked) {
            __override = __blocked;
        } catch (Throwable __failure) {
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "exception hook failed in {{location}}", __failure);
        } finally {
            __request.setIgnoreHooks(__ignoring);
            __agent.exitHook();
        }
    }
}
if (__override != null) {
    javax.servlet.ServletResponse __response = {{response}};
    io.selnolor.Request __current = io.selnolor.Request.getCurrent();
    boolean __was = __current != null && __current.ignoreHooks();
    try {
        if (__response instanceof javax.servlet.http.HttpServletResponse && !__response.isCommitted()) {
            javax.servlet.http.HttpServletResponse __http = (javax.servlet.http.HttpServletResponse) __response;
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
    } finally {
        if (__current != null) {
            __current.setIgnoreHooks(__was);
        }
    }
}
