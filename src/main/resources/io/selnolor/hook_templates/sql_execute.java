// Runs sql_execute before a statement sends its SQL to the database (meta: sql; params, parameter
// index (Integer) -> bound value as sql_param recorded it, empty for plain statements;
// connection_id, text; db_dialect, e.g. mysql, postgres, oracle, h2, hsql; and the context of the
// stack: stack, context_key, loose_context_key). SQL that SqlQueryFilter ignores (the drivers' own
// "SHOW ..." and "select @@session." queries) is not reported. Vars: sql (source of a String),
// params (source of a java.util.Map), connectionId (source of any value, turned to text),
// dbDialect (plain text, put inside quotes here). A block or override is thrown on, so the
// statement never reaches the database, and the servlet's catch writes it to the client.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "sql_execute")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        String __sql = {{sql}};
        if (!io.selnolor.SqlQueryFilter.shouldIgnore(__sql)) {
            java.util.Map __meta = new java.util.HashMap();
            __meta.putAll(io.selnolor.Context.getCurrent().toMap());
            __meta.put("sql", __sql);
            __meta.put("params", new java.util.HashMap({{params}}));
            __meta.put("connection_id", String.valueOf({{connectionId}}));
            __meta.put("db_dialect", "{{dbDialect}}");
            __request.setIgnoreHooks(__ignoring);
            __agent.runHook("{{transformer}}", "sql_execute", __meta);
        }
    } catch (io.selnolor.OverrideResponseException __override) {
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "sql_execute hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
