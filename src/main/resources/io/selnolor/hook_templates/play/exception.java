// Catch handler of Play's Router.handlerFor ($e: the router failed). An exception that is not a
// block or override runs the exception hook (meta: exception (class name), message, and the
// context of its stack: stack, context_key, loose_context_key). A block or override, thrown by
// another hook or returned by this handler, becomes the router's answer: an action that answers
// every request with its status, headers and body. Otherwise the exception is thrown on.
io.selnolor.OverrideResponseException __override = null;
if ($e instanceof io.selnolor.OverrideResponseException) {
    __override = (io.selnolor.OverrideResponseException) $e;
} else {
    io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
    if (__agent.enterHook("{{transformer}}", "exception")) {
        io.selnolor.Request __request = io.selnolor.Request.getCurrent();
        boolean __ignoring = __request.ignoreHooks();
        try {
            java.util.Map __meta = new java.util.HashMap();
            __meta.putAll(new io.selnolor.Context($e.getStackTrace(), $e.getClass().getName()).toMap());
            __meta.put("exception", $e.getClass().getName());
            __meta.put("message", $e.getMessage());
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
if (__override != null) {
    try {
        play.api.mvc.Result __result = play.api.mvc.Results$.MODULE$.Status(__override.getStatus()).apply(__override.getBody() == null ? "" : __override.getBody(),
            play.api.http.Writeable$.MODULE$.wString(play.api.mvc.Codec$.MODULE$.utf_8()));
        java.util.Iterator __headers = __override.getHeaders().iterator();
        while (__headers.hasNext()) {
            java.util.List __header = (java.util.List) __headers.next();
            __result = __result.withHeaders(scala.Predef$.MODULE$.wrapRefArray(new Object[] {new scala.Tuple2(__header.get(0), __header.get(1))}));
        }
        return new scala.Some(io.selnolor.ScalaHelpers.constFunction(play.api.mvc.EssentialAction.class,
            play.api.libs.iteratee.Done$.MODULE$.apply(__result, play.api.libs.iteratee.Input$Empty$.MODULE$)));
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to send overridden response from {{location}}", __failure);
    }
}
throw $e;
