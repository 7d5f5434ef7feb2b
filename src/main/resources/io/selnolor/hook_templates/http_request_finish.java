// Runs http_request_finish (meta: status, headers (lower-case name -> values joined by ", ") of
// the response) and finishes the agent's request, which runs should_report and sends the request's
// report. Inserted as a finally block, so nothing may be thrown from here: a block or override from
// the handler is written to the client while the response is not committed yet.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
/**
 * A caught override waits here until after exitHook, so the response is written outside the
 * enterHook/exitHook pair.
 */
io.selnolor.OverrideResponseException __override = null;
if (__agent.enterHook("{{transformer}}", "http_request_finish")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        javax.servlet.http.HttpServletResponse __http = {{response}};
        java.util.Map __meta = new java.util.HashMap();
        __meta.put("status", Integer.valueOf(__http.getStatus()));
        java.util.Map __headers = new java.util.HashMap();
        java.util.Iterator __names = __http.getHeaderNames().iterator();
        while (__names.hasNext()) {
            String __name = (String) __names.next();
            // Stays null for a name with no values; each further value is appended, so two
            // Set-Cookie values a=1 and b=2 give "a=1, b=2".
            String __value = null;
            java.util.Iterator __values = __http.getHeaders(__name).iterator();
            while (__values.hasNext()) {
                String __one = (String) __values.next();
                __value = __value == null ? __one : __value + ", " + __one;
            }
            // Names that differ only in case land on one lower-case key, and the later one
            // replaces the earlier.
            __headers.put(__name.toLowerCase(java.util.Locale.ROOT), __value);
        }
        __meta.put("headers", __headers);
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "http_request_finish", __meta);
    } catch (io.selnolor.OverrideResponseException __thrown) {
        __override = __thrown;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "http_request_finish hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
/**
 * Reached whether or not the hook ran; __override is set only by the catch above.
 */
if (__override != null) {
    javax.servlet.ServletResponse __response = {{response}};
    io.selnolor.Request __current = io.selnolor.Request.getCurrent();
    // False when there is no current request; the saved flag is put back in the finally.
    boolean __was = __current != null && __current.ignoreHooks();
    try {
        if (__response instanceof javax.servlet.http.HttpServletResponse && !__response.isCommitted()) {
            javax.servlet.http.HttpServletResponse __http = (javax.servlet.http.HttpServletResponse) __response;
            // reset() drops the status, headers and buffered body the application set, which is
            // why the committed check comes first.
            __http.reset();
            __http.setStatus(__override.getStatus());
            java.util.Iterator __headers = __override.getHeaders().iterator();
            while (__headers.hasNext()) {
                java.util.List __header = (java.util.List) __headers.next();
                __http.addHeader((String) __header.get(0), (String) __header.get(1));
            }
            // Content-Length counts UTF-8 bytes, not characters: a body of "é" gives 2, and a null
            // body sends an empty one with length 0.
            byte[] __body = __override.getBody() == null ? new byte[0] : __override.getBody().getBytes("UTF-8");
            __http.setContentLength(__body.length);
            java.io.OutputStream __out = __http.getOutputStream();
            __out.write(__body);
            __out.close();
        } else {
            // A committed response can no longer be replaced, so the override is only logged.
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Response already committed, can not send " + __override.getMessage() + " from {{location}}");
        }
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to send overridden response from {{location}}", __failure);
    } finally {
        if (__current != null) {
            __current.setIgnoreHooks(__was);
        }
    }
}
/**
 * Runs whether or not enterHook succeeded or the override was sent, and its failure is only
 * logged, keeping this finally block from throwing.
 */
try {
    __agent.finishCurrentRequest();
} catch (Throwable __failure) {
    java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to finish request in {{location}}", __failure);
}
