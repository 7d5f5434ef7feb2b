// Runs the exception hook when the Future that Service.mk's apply returned ($_) has already failed
// (meta: exception (class name), message, and the context of its stack: stack, context_key,
// loose_context_key); a Future still pending is not waited for. A block or override, from this
// handler or from an earlier hook that failed the Future with it, replaces the Future: for an HTTP
// request ($1) by a response of its status, headers and body, else by a Future failed with it.
scala.Option __polled = $_.poll();
if (__polled.isDefined() && ((com.twitter.util.Try) __polled.get()).isThrow()) {
    io.selnolor.OverrideResponseException __override = null;
    Throwable __thrown = ((com.twitter.util.Try) __polled.get()).throwable();
    if (__thrown instanceof io.selnolor.OverrideResponseException) {
        __override = (io.selnolor.OverrideResponseException) __thrown;
    } else {
        io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
        if (__agent.enterHook("{{transformer}}", "exception")) {
            io.selnolor.Request __request = io.selnolor.Request.getCurrent();
            boolean __ignoring = __request.ignoreHooks();
            try {
                java.util.Map __meta = new java.util.HashMap();
                __meta.putAll(new io.selnolor.Context(__thrown.getStackTrace(), __thrown.getClass().getName()).toMap());
                __meta.put("exception", __thrown.getClass().getName());
                __meta.put("message", __thrown.getMessage());
                __request.setIgnoreHooks(__ignoring);
                __agent.runHook("{{transformer}}", "exception", __meta);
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
    if (__override != null && !($1 instanceof com.twitter.finagle.http.Request)) {
        $_ = com.twitter.util.Future.exception(__override);
    } else if (__override != null) {
        try {
            com.twitter.finagle.http.Response __answer = com.twitter.finagle.http.Response.apply(com.twitter.finagle.http.Status.apply(__override.getStatus()));
            java.util.Iterator __headers = __override.getHeaders().iterator();
            while (__headers.hasNext()) {
                java.util.List __header = (java.util.List) __headers.next();
                __answer.headerMap().add((String) __header.get(0), (String) __header.get(1));
            }
            __answer.setContentString(__override.getBody() == null ? "" : __override.getBody());
            $_ = com.twitter.util.Future.value(__answer);
        } catch (Throwable __failure) {
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to send overridden response from {{location}}", __failure);
        }
    }
}
