// Runs framework_route for Jasper's JspServlet.serviceJspFile (meta: route_name, the JSP's URI, its
// third argument).
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
/**
 * Skipped entirely when enterHook refuses; exitHook in the finally runs only after it succeeded.
 */
if (__agent.enterHook("{{transformer}}", "framework_route")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        java.util.Map __meta = new java.util.HashMap();
        // $3 is taken as is, so a null URI is reported as a null route_name.
        __meta.put("route_name", $3);
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "framework_route", __meta);
    } catch (io.selnolor.OverrideResponseException __override) {
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_route hook failed in {{location}}", __failure);
    } finally {
        // Restored again here, so the caller's flag holds even when runHook throws.
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
