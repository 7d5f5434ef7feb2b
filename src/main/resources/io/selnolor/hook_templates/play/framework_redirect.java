// Runs framework_redirect when the application makes a Play redirect result ($_) (meta: url, its
// Location header: the target with its query string). A block or override replaces the result
// with one of its status, headers and body, which Play then sends.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "framework_redirect")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        java.util.Map __meta = new java.util.HashMap();
        __meta.put("url", $_.header().headers().apply("Location"));
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "framework_redirect", __meta);
    } catch (io.selnolor.OverrideResponseException __override) {
        __request.ignoreHooks();
        try {
            $_ = play.api.mvc.Results$.MODULE$.Status(__override.getStatus()).apply(__override.getBody() == null ? "" : __override.getBody(),
                play.api.http.Writeable$.MODULE$.wString(play.api.mvc.Codec$.MODULE$.utf_8()));
            java.util.Iterator __headers = __override.getHeaders().iterator();
            while (__headers.hasNext()) {
                java.util.List __header = (java.util.List) __headers.next();
                $_ = $_.withHeaders(scala.Predef$.MODULE$.wrapRefArray(new Object[] {new scala.Tuple2(__header.get(0), __header.get(1))}));
            }
        } catch (Throwable __failure) {
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to send overridden response from {{location}}", __failure);
        }
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_redirect hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
