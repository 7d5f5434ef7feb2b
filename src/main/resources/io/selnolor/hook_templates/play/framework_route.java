// Runs framework_route when Play (2.3 or 2.4+) tags the request ($_) with its route (meta:
// route_name, the tags' controller and action method joined by a dot; route_pattern and
// route_verb). A block or override is thrown on: Play turns it into its error result.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "framework_route")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        scala.collection.immutable.Map __tags = $_.tags();
        java.util.Map __meta = new java.util.HashMap();
        __meta.put("route_name", __tags.apply("ROUTE_CONTROLLER") + "." + __tags.apply("ROUTE_ACTION_METHOD"));
        __meta.put("route_pattern", __tags.apply("ROUTE_PATTERN"));
        __meta.put("route_verb", __tags.apply("ROUTE_VERB"));
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "framework_route", __meta);
    } catch (io.selnolor.OverrideResponseException __override) {
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_route hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
