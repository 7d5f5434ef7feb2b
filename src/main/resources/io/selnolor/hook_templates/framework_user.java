// Runs framework_user once per request and user, when the request has an authenticated user (meta:
// username, from getRemoteUser() or else the user principal's name).
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "framework_user")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        String __user = {{request}}.getRemoteUser();
        // getUserPrincipal() serves only as a fallback when getRemoteUser() gives null; with
        // neither, __user stays null and nothing runs.
        if (__user == null && {{request}}.getUserPrincipal() != null) {
            __user = {{request}}.getUserPrincipal().getName();
        }
        // The request attribute remembers the last reported user, so a repeat within one request
        // is skipped: alice, alice, bob runs the hook twice, once for alice and once for bob.
        if (__user != null && !__user.equals({{request}}.getAttribute("io.selnolor.hooks.user"))) {
            {{request}}.setAttribute("io.selnolor.hooks.user", __user);
            java.util.Map __meta = new java.util.HashMap();
            __meta.put("username", __user);
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "framework_user", __meta);
        }
    } catch (io.selnolor.OverrideResponseException __override) {
        // Thrown on rather than logged, since the catch below would otherwise swallow the block.
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_user hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
