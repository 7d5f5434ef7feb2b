// Runs framework_csrf_check with the outcome of a framework's CSRF token check (meta: valid, the
// source text passed as valid evaluated here: a constant where the call site tells the outcome, or
// the check's own result).
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "framework_csrf_check")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        java.util.Map __meta = new java.util.HashMap();
        __meta.put("valid", Boolean.valueOf({{valid}}));
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "framework_csrf_check", __meta);
    } catch (io.selnolor.OverrideResponseException __override) {
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_csrf_check hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
