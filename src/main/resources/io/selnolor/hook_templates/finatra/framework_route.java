// Runs framework_route before a Finatra route ($0) handles the request it matched (meta:
// route_name, the route's path pattern, e.g. /users/:id). A block or override is answered here:
// handleMatch returns a response of its status, headers and body, and the route's callback does
// not run.
io.selnolor.OverrideResponseException __override = null;
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "framework_route")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        java.util.Map __meta = new java.util.HashMap();
        __meta.put("route_name", $0.path());
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "framework_route", __meta);
    } catch (io.selnolor.OverrideResponseException __thrown) {
        __override = __thrown;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_route hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
if (__override != null) {
    com.twitter.finagle.http.Response __answer = com.twitter.finagle.http.Response.apply(com.twitter.finagle.http.Status.apply(__override.getStatus()));
    java.util.Iterator __headers = __override.getHeaders().iterator();
    while (__headers.hasNext()) {
        java.util.List __header = (java.util.List) __headers.next();
        __answer.headerMap().add((String) __header.get(0), (String) __header.get(1));
    }
    __answer.setContentString(__override.getBody() == null ? "" : __override.getBody());
    return new scala.Some(com.twitter.util.Future.value(__answer));
}
