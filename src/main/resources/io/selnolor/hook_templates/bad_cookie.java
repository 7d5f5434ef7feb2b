// Runs bad_cookie when a signed cookie's signature does not match ({{bad}}) (meta: key, the
// cookie's name). A block or override is thrown on.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (({{bad}}) && __agent.enterHook("{{transformer}}", "bad_cookie")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        java.util.Map __meta = new java.util.HashMap();
        __meta.put("key", "{{key}}");
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "bad_cookie", __meta);
    } catch (io.selnolor.OverrideResponseException __override) {
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "bad_cookie hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
