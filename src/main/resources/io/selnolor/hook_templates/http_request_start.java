// Starts the agent's request (unless the agent is disabled) and runs http_request_start with the
// HTTP request's data (meta: method, url, path, query_string, headers (lower-case name -> values
// joined by ", "), remote_addr, remote_port, protocol, scheme, server_name, server_port). A block or
// override is thrown on to the catch that the transformer adds around the method, which writes it
// to the client.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.getConfig().isAgentEnabled()) {
    __agent.newRequest(null);
}
if (__agent.enterHook("{{transformer}}", "http_request_start")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        javax.servlet.http.HttpServletRequest __http = {{request}};
        java.util.Map __meta = new java.util.HashMap();
        String __url = __http.getRequestURL().toString();
        if (__http.getQueryString() != null) {
            __url = __url + "?" + __http.getQueryString();
        }
        __meta.put("method", __http.getMethod());
        __meta.put("url", __url);
        __meta.put("path", __http.getRequestURI());
        __meta.put("query_string", __http.getQueryString());
        __meta.put("remote_addr", __http.getRemoteAddr());
        __meta.put("remote_port", Integer.valueOf(__http.getRemotePort()));
        __meta.put("protocol", __http.getProtocol());
        __meta.put("scheme", __http.getScheme());
        __meta.put("server_name", __http.getServerName());
        __meta.put("server_port", Integer.valueOf(__http.getServerPort()));
        java.util.Map __headers = new java.util.HashMap();
        java.util.Enumeration __names = __http.getHeaderNames();
        while (__names != null && __names.hasMoreElements()) {
            String __name = (String) __names.nextElement();
            String __value = null;
            java.util.Enumeration __values = __http.getHeaders(__name);
            while (__values.hasMoreElements()) {
                String __one = (String) __values.nextElement();
                __value = __value == null ? __one : __value + ", " + __one;
            }
            __headers.put(__name.toLowerCase(java.util.Locale.ROOT), __value);
        }
        __meta.put("headers", __headers);
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "http_request_start", __meta);
    } catch (io.selnolor.OverrideResponseException __override) {
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "http_request_start hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
