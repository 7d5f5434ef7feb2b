// Runs framework_redirect when a response's Location header is set (meta: url, the header's value
// $2); other headers, and the headers of requests, run no hook. A block or override is thrown on:
// where it fails the Future that Service.mk's apply returns, that exception hook answers with it.
if ("Location".equalsIgnoreCase($1) && httpMessage instanceof com.twitter.finagle.http.Response) {
    io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
    if (__agent.enterHook("{{transformer}}", "framework_redirect")) {
        io.selnolor.Request __request = io.selnolor.Request.getCurrent();
        boolean __ignoring = __request.ignoreHooks();
        try {
            java.util.Map __meta = new java.util.HashMap();
            __meta.put("url", $2);
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "framework_redirect", __meta);
        } catch (io.selnolor.OverrideResponseException __override) {
            throw __override;
        } catch (Throwable __failure) {
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_redirect hook failed in {{location}}", __failure);
        } finally {
            __request.setIgnoreHooks(__ignoring);
            __agent.exitHook();
        }
    }
}
