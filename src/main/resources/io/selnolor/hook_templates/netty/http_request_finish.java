// Runs http_request_finish and finishes the request keyed by the channel ({{channel}}), which runs
// should_report and sends the request's report, once the server's encoder (an HttpResponseEncoder)
// has encoded the last part of the response ({{message}}): an HttpResponse that is not chunked, or
// the last HttpChunk (meta: status and headers (lower-case name -> values joined by ", ") of an
// HttpResponse). The response is already on its way, so a block or override is only logged.
if ($0 instanceof org.jboss.netty.handler.codec.http.HttpResponseEncoder
        && ({{message}} instanceof org.jboss.netty.handler.codec.http.HttpResponse
            ? !((org.jboss.netty.handler.codec.http.HttpResponse) {{message}}).isChunked()
            : {{message}} instanceof org.jboss.netty.handler.codec.http.HttpChunk && ((org.jboss.netty.handler.codec.http.HttpChunk) {{message}}).isLast())) {
    org.jboss.netty.channel.Channel __channel = {{channel}};
    io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
    if (__agent.enterHook("{{transformer}}", "http_request_finish", __channel)) {
        io.selnolor.Request __request = io.selnolor.Request.getCurrent(__channel);
        boolean __ignoring = __request.ignoreHooks();
        try {
            java.util.Map __meta = new java.util.HashMap();
            if ({{message}} instanceof org.jboss.netty.handler.codec.http.HttpResponse) {
                org.jboss.netty.handler.codec.http.HttpResponse __http = (org.jboss.netty.handler.codec.http.HttpResponse) {{message}};
                __meta.put("status", Integer.valueOf(__http.getStatus().getCode()));
                java.util.Map __headers = new java.util.HashMap();
                java.util.Iterator __names = __http.headers().names().iterator();
                while (__names.hasNext()) {
                    String __name = (String) __names.next();
                    __headers.put(__name.toLowerCase(java.util.Locale.ROOT), String.join(", ", __http.headers().getAll(__name)));
                }
                __meta.put("headers", __headers);
            }
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "http_request_finish", __meta, __channel);
        } catch (io.selnolor.OverrideResponseException __thrown) {
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Response already sent, can not send " + __thrown.getMessage() + " from {{location}}");
        } catch (Throwable __failure) {
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "http_request_finish hook failed in {{location}}", __failure);
        } finally {
            __request.setIgnoreHooks(__ignoring);
            __agent.exitHook(__channel);
        }
    }
    try {
        __agent.finishCurrentRequest(__channel);
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to finish request in {{location}}", __failure);
    }
}
