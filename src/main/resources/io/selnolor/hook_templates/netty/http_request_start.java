// Starts the agent's request, keyed by the channel (getChannel()), when the HTTP decoder (a
// HttpMessageDecoder or HttpServerCodec, this context's handler) passes an HttpRequest ($1) on, and
// runs http_request_start (meta: method, url, path, query_string, headers (lower-case name -> values
// joined by ", "), remote_addr, remote_port, protocol, scheme, server_name, server_port). Handlers
// further up that pass the same message on start nothing. A block or override is written to the
// channel as the response through the HTTP encoder, and the request goes no further up.
if ($1 instanceof org.jboss.netty.channel.MessageEvent
        && ((org.jboss.netty.channel.MessageEvent) $1).getMessage() instanceof org.jboss.netty.handler.codec.http.HttpRequest
        && (getHandler() instanceof org.jboss.netty.handler.codec.http.HttpMessageDecoder
            || getHandler() instanceof org.jboss.netty.handler.codec.http.HttpServerCodec)) {
    // getChannel() belongs to the ChannelHandlerContext being hooked; the channel keys the
    // request, so later templates that pass the same channel find it.
    org.jboss.netty.channel.Channel __channel = getChannel();
    io.selnolor.OverrideResponseException __override = null;
    io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
    // A disabled agent starts no request, but enterHook below is still asked.
    if (__agent.getConfig().isAgentEnabled()) {
        __agent.newRequest(null, __channel);
    }
    if (__agent.enterHook("{{transformer}}", "http_request_start", __channel)) {
        io.selnolor.Request __request = io.selnolor.Request.getCurrent(__channel);
        boolean __ignoring = __request.ignoreHooks();
        try {
            org.jboss.netty.handler.codec.http.HttpRequest __http = (org.jboss.netty.handler.codec.http.HttpRequest) ((org.jboss.netty.channel.MessageEvent) $1).getMessage();
            java.util.Map __meta = new java.util.HashMap();
            String __uri = __http.getUri();
            // For "/a/b?x=1" the split gives path "/a/b" and query "x=1"; without '?' the query is
            // null, and "/a?" gives an empty one.
            int __question = __uri.indexOf('?');
            // Any SslHandler anywhere in the pipeline makes the scheme https.
            String __scheme = __channel.getPipeline().get(org.jboss.netty.handler.ssl.SslHandler.class) == null ? "http" : "https";
            // The casts expect IP sockets; another address type throws ClassCastException, which
            // the catch below only logs.
            java.net.InetSocketAddress __local = (java.net.InetSocketAddress) __channel.getLocalAddress();
            java.net.InetSocketAddress __remote = (java.net.InetSocketAddress) __channel.getRemoteAddress();
            String __host = __http.headers().get("Host");
            if (__host == null) {
                __host = __local.getHostString() + ":" + __local.getPort();
            }
            __meta.put("method", __http.getMethod().getName());
            __meta.put("url", __uri.startsWith("/") ? __scheme + "://" + __host + __uri : __uri);
            __meta.put("path", __question < 0 ? __uri : __uri.substring(0, __question));
            __meta.put("query_string", __question < 0 ? null : __uri.substring(__question + 1));
            __meta.put("remote_addr", __remote.getAddress().getHostAddress());
            __meta.put("remote_port", Integer.valueOf(__remote.getPort()));
            __meta.put("protocol", __http.getProtocolVersion().getText());
            __meta.put("scheme", __scheme);
            // Strips a trailing colon and digits: "shop:8443" gives "shop", "[::1]:80" gives
            // "[::1]", and a bare "shop:" gives "shop".
            __meta.put("server_name", __host.replaceFirst(":[0-9]*$", ""));
            // The port is the socket's own, so it can differ from the port named in the Host
            // header.
            __meta.put("server_port", Integer.valueOf(__local.getPort()));
            java.util.Map __headers = new java.util.HashMap();
            java.util.Iterator __names = __http.headers().names().iterator();
            while (__names.hasNext()) {
                String __name = (String) __names.next();
                // getAll keeps every value of a name, joined as "a, b"; names differing only in
                // case share one lower-case key.
                __headers.put(__name.toLowerCase(java.util.Locale.ROOT), String.join(", ", __http.headers().getAll(__name)));
            }
            __meta.put("headers", __headers);
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "http_request_start", __meta, __channel);
        } catch (io.selnolor.OverrideResponseException __thrown) {
            // Kept rather than thrown, so it is written below once exitHook has run.
            __override = __thrown;
        } catch (Throwable __failure) {
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "http_request_start hook failed in {{location}}", __failure);
        } finally {
            __request.setIgnoreHooks(__ignoring);
            __agent.exitHook(__channel);
        }
    }
    if (__override != null) {
        try {
            // The answer is always HTTP/1.1, whatever version the request used.
            org.jboss.netty.handler.codec.http.HttpResponse __answer = new org.jboss.netty.handler.codec.http.DefaultHttpResponse(org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1, org.jboss.netty.handler.codec.http.HttpResponseStatus.valueOf(__override.getStatus()));
            java.util.Iterator __headers = __override.getHeaders().iterator();
            while (__headers.hasNext()) {
                java.util.List __header = (java.util.List) __headers.next();
                __answer.headers().add((String) __header.get(0), (String) __header.get(1));
            }
            byte[] __body = __override.getBody() == null ? new byte[0] : __override.getBody().getBytes("UTF-8");
            // set() replaces any Content-Length the override's own headers carried, so the length
            // always matches the body bytes.
            __answer.headers().set("Content-Length", String.valueOf(__body.length));
            __answer.setContent(org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(__body));
            // Passed down through the HTTP encoder (this codec's own, or the pipeline's
            // HttpResponseEncoder), not through the handlers above that never saw the request.
            org.jboss.netty.channel.ChannelHandlerContext __encoder = __channel.getPipeline().getContext(org.jboss.netty.handler.codec.http.HttpResponseEncoder.class);
            // A server codec both decodes and encodes, so this very context is the encoder.
            if (getHandler() instanceof org.jboss.netty.handler.codec.http.HttpServerCodec) {
                __encoder = this;
            }
            if (__encoder == null) {
                // With no encoder found, the response goes down from the pipeline's end.
                org.jboss.netty.channel.Channels.write(__channel, __answer);
            } else {
                ((org.jboss.netty.channel.ChannelDownstreamHandler) __encoder.getHandler()).handleDownstream(__encoder, new org.jboss.netty.channel.DownstreamMessageEvent(__channel, org.jboss.netty.channel.Channels.future(__channel), __answer, __channel.getRemoteAddress()));
            }
        } catch (Throwable __failure) {
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to send overridden response from {{location}}", __failure);
        }
        // The return also follows a failed write, so the request is not passed up in that case
        // either.
        return;
    }
}
