// Runs framework_session when a Play session with data is made (before its constructor; $1, the
// data), that is when the request's session cookie is read or the application sets a session
// (meta: attribute_names, the session's keys). A block or override is thrown on: Play turns it
// into its error result.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (!$1.isEmpty() && __agent.enterHook("{{transformer}}", "framework_session")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        java.util.List __names = new java.util.ArrayList();
        scala.collection.Iterator __keys = $1.keysIterator();
        while (__keys.hasNext()) {
            __names.add(__keys.next());
        }
        java.util.Map __meta = new java.util.HashMap();
        __meta.put("attribute_names", __names);
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "framework_session", __meta);
    } catch (io.selnolor.OverrideResponseException __override) {
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_session hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
