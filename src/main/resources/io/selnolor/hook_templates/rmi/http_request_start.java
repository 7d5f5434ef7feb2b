// Starts a new agent request for a remote call (unless the agent is disabled) and runs
// http_request_start (meta: method, the called method as class.method). A block or override is
// thrown on, in place of the call: the remote call fails with the agent's exception, and the
// method does not run.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.getConfig().isAgentEnabled()) {
    __agent.newRequest(null);
}
if (__agent.enterHook("{{transformer}}", "http_request_start")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        java.util.Map __meta = new java.util.HashMap();
        __meta.put("method", {{method}});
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
