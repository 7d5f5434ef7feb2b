// Runs http_response_start when an HttpResponse ($1's message) is passed down a handler context,
// for the request keyed by the channel (getChannel()) (meta: status, content_type, headers
// (lower-case name -> values joined by ", ")). A block or override replaces the response that goes
// on down ($1) with one of its status, headers and body.
if ($1 instanceof org.jboss.netty.channel.MessageEvent
        && ((org.jboss.netty.channel.MessageEvent) $1).getMessage() instanceof org.jboss.netty.handler.codec.http.HttpResponse) {
    org.jboss.netty.channel.MessageEvent __event = (org.jboss.netty.channel.MessageEvent) $1;
    org.jboss.netty.channel.Channel __channel = getChannel();
    // Stays null unless the hook throws OverrideResponseException, and only then is the response
    // below replaced.
    io.selnolor.OverrideResponseException __override = null;
    io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
    // When enterHook refuses, no meta is built and $1 passes on unchanged; when it accepts,
    // exitHook in the finally always pairs with it.
    if (__agent.enterHook("{{transformer}}", "http_response_start", __channel)) {
        io.selnolor.Request __request = io.selnolor.Request.getCurrent(__channel);
        // The ignore-hooks flag is saved here and set back both right before runHook and in the
        // finally, so the hook and the code after it see it as it was on entry.
        boolean __ignoring = __request.ignoreHooks();
        try {
            org.jboss.netty.handler.codec.http.HttpResponse __http = (org.jboss.netty.handler.codec.http.HttpResponse) __event.getMessage();
            java.util.Map __meta = new java.util.HashMap();
            __meta.put("status", Integer.valueOf(__http.getStatus().getCode()));
            // Null when the response has no Content-Type header.
            __meta.put("content_type", __http.headers().get("Content-Type"));
            java.util.Map __headers = new java.util.HashMap();
            java.util.Iterator __names = __http.headers().names().iterator();
            while (__names.hasNext()) {
                String __name = (String) __names.next();
                // A header with several values becomes one string, e.g. Vary "Accept" and "Origin"
                // give "Accept, Origin".
                __headers.put(__name.toLowerCase(java.util.Locale.ROOT), String.join(", ", __http.headers().getAll(__name)));
            }
            __meta.put("headers", __headers);
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "http_response_start", __meta, __channel);
        } catch (io.selnolor.OverrideResponseException __thrown) {
            // The replacement is built only after the finally, so exitHook has already run.
            __override = __thrown;
        } catch (Throwable __failure) {
            // Any other failure is only logged, and the original response goes on.
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "http_response_start hook failed in {{location}}", __failure);
        } finally {
            __request.setIgnoreHooks(__ignoring);
            __agent.exitHook(__channel);
        }
    }
    if (__override != null) {
        try {
            // The new response is always HTTP/1.1, whatever the original used.
            org.jboss.netty.handler.codec.http.HttpResponse __answer = new org.jboss.netty.handler.codec.http.DefaultHttpResponse(org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1, org.jboss.netty.handler.codec.http.HttpResponseStatus.valueOf(__override.getStatus()));
            java.util.Iterator __headers = __override.getHeaders().iterator();
            while (__headers.hasNext()) {
                java.util.List __header = (java.util.List) __headers.next();
                // Each header is a list of name then value; add keeps repeated names.
                __answer.headers().add((String) __header.get(0), (String) __header.get(1));
            }
            // A null body becomes zero bytes; UTF-8 makes the length count bytes, so "é" counts 2.
            byte[] __body = __override.getBody() == null ? new byte[0] : __override.getBody().getBytes("UTF-8");
            // Set after the override's headers, so it replaces any Content-Length they gave.
            __answer.headers().set("Content-Length", String.valueOf(__body.length));
            __answer.setContent(org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(__body));
            $1 = new org.jboss.netty.channel.DownstreamMessageEvent(__channel, __event.getFuture(), __answer, __event.getRemoteAddress());
        } catch (Throwable __failure) {
            // On failure $1 still holds the original response.
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to send overridden response from {{location}}", __failure);
        }
    }
}
