// Runs http_request_finish (no meta) after a remote call and finishes the agent's request, which
// runs should_report and sends the request's report. Inserted in a finally block after the call,
// so a block or override can change nothing any more: it is logged.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "http_request_finish")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "http_request_finish");
    } catch (io.selnolor.OverrideResponseException __thrown) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Remote call already ran, can not send " + __thrown.getMessage() + " from {{location}}");
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "http_request_finish hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
try {
    __agent.finishCurrentRequest();
} catch (Throwable __failure) {
    java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to finish request in {{location}}", __failure);
}
