// Runs file_io before a FileInputStream or FileOutputStream opens a file, so a block or override
// stops the open (meta: path, the File's path as the application gave it; method; append, the
// FileOutputStream's second argument; and the context of the caller's stack: stack, context_key,
// loose_context_key). Inserted before the constructor calls super(), so only its arguments are
// used. The files the agent reads while the hook runs (class digests, Lua files) meet the request's
// ignored hooks and do not come back here.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "file_io")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        java.util.Map __meta = new java.util.HashMap();
        __meta.putAll(io.selnolor.Context.getCurrent().toMap());
        __meta.put("path", $1 == null ? null : $1.getPath());
        __meta.put("method", "{{method}}");
        if ($args.length > 1) {
            __meta.put("append", $args[1]);
        }
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "file_io", __meta);
    } catch (io.selnolor.OverrideResponseException __override) {
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "file_io hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
