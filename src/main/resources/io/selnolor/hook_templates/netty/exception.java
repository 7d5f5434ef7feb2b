// Runs the exception hook for an exception ({{exception}}) on the pipeline of a channel
// ({{channel}}), for the request keyed by that channel (meta: exception (class name), message, and
// the context of its stack: stack, context_key, loose_context_key). A block or override, thrown by
// another hook or returned by this handler, is written to the channel as the response and the
// exception goes no further; otherwise the "after" code rethrows or returns as before.
org.jboss.netty.channel.Channel __channel = {{channel}};
io.selnolor.OverrideResponseException __override = null;
Throwable __thrown = {{exception}};
if (__thrown instanceof io.selnolor.OverrideResponseException) {
    __override = (io.selnolor.OverrideResponseException) __thrown;
} else {
    io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
    if (__agent.enterHook("{{transformer}}", "exception", __channel)) {
        io.selnolor.Request __request = io.selnolor.Request.getCurrent(__channel);
        boolean __ignoring = __request.ignoreHooks();
        try {
            java.util.Map __meta = new java.util.HashMap();
            __meta.putAll(new io.selnolor.Context(__thrown.getStackTrace(), __thrown.getClass().getName()).toMap());
            __meta.put("exception", __thrown.getClass().getName());
            __meta.put("message", __thrown.getMessage());
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "exception", __meta, __channel);
        } catch (io.selnolor.OverrideResponseException __blocked) {
            __override = __blocked;
        } catch (Throwable __failure) {
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "exception hook failed in {{location}}", __failure);
        } finally {
            __request.setIgnoreHooks(__ignoring);
            __agent.exitHook(__channel);
        }
    }
}
if (__override != null) {
    try {
        org.jboss.netty.handler.codec.http.HttpResponse __answer = new org.jboss.netty.handler.codec.http.DefaultHttpResponse(org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1, org.jboss.netty.handler.codec.http.HttpResponseStatus.valueOf(__override.getStatus()));
        java.util.Iterator __headers = __override.getHeaders().iterator();
        while (__headers.hasNext()) {
            java.util.List __header = (java.util.List) __headers.next();
            __answer.headers().add((String) __header.get(0), (String) __header.get(1));
        }
        byte[] __body = __override.getBody() == null ? new byte[0] : __override.getBody().getBytes("UTF-8");
        __answer.headers().set("Content-Length", String.valueOf(__body.length));
        __answer.setContent(org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(__body));
        org.jboss.netty.channel.Channels.write(__channel, __answer);
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to send overridden response from {{location}}", __failure);
    }
    return;
}
