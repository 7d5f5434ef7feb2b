// Runs shell_io before ProcessBuilder.start() ($0) starts a process, so a block or override stops
// it before any child process exists (meta: command, the command and its arguments joined by
// spaces; directory, the working directory or null for the current one; method; and the context
// of the caller's stack: stack, context_key, loose_context_key).
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "shell_io")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        java.util.Map __meta = new java.util.HashMap();
        __meta.putAll(io.selnolor.Context.getCurrent().toMap());
        __meta.put("command", String.join(" ", $0.command()));
        __meta.put("directory", $0.directory() == null ? null : $0.directory().getPath());
        __meta.put("method", "{{method}}");
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "shell_io", __meta);
    } catch (io.selnolor.OverrideResponseException __override) {
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "shell_io hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
