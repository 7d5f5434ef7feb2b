// Reports a Spring Security authentication ($1) through the application API, whose
// {{authenticationMethod}} call (login or failedLogin) runs authenticate (meta: username, is_valid)
// and, for a login, framework_login (meta: username). No authentication (null) and Spring's
// anonymous token are no login and are not reported.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if ($1 != null && !($1 instanceof org.springframework.security.authentication.AnonymousAuthenticationToken)
        && __agent.enterHook("{{transformer}}", "authenticate")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        String __user = $1.getName();
        __request.setIgnoreHooks(__ignoring);
        new io.selnolor.Authentication("{{transformer}}").{{authenticationMethod}}(__user);
    } catch (io.selnolor.OverrideResponseException __override) {
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "authenticate hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
