// Runs framework_redirect when a Spring MVC controller method returned ($_) a redirect (meta: url,
// its target): a "redirect:" view name or a RedirectView, alone or in a ModelAndView. Other
// results run no hook.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "framework_redirect")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        // $_ is the controller method's return value.
        Object __view = $_;
        if (__view instanceof org.springframework.web.servlet.ModelAndView) {
            org.springframework.web.servlet.ModelAndView __model = (org.springframework.web.servlet.ModelAndView) __view;
            __view = __model.getView();
            // getView is null when the ModelAndView holds a view name; isReference is then true
            // and the name is used instead.
            if (__model.isReference()) {
                __view = __model.getViewName();
            }
        }
        String __url = null;
        if (__view instanceof String && ((String) __view).startsWith("redirect:")) {
            // For example, "redirect:/login" gives the url "/login".
            __url = ((String) __view).substring("redirect:".length());
        } else if (__view instanceof org.springframework.web.servlet.view.RedirectView) {
            __url = ((org.springframework.web.servlet.view.RedirectView) __view).getUrl();
        }
        if (__url != null) {
            java.util.Map __meta = new java.util.HashMap();
            __meta.put("url", __url);
            // Puts back the ignore flag read at entry before the handler runs.
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "framework_redirect", __meta);
        }
    } catch (io.selnolor.OverrideResponseException __override) {
        // Rethrown so a block or override reaches the caller; any other failure is only logged.
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_redirect hook failed in {{location}}", __failure);
    } finally {
        // Restores the flag and pairs exitHook with the successful enterHook, even when the
        // handler throws.
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
