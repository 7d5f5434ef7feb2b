// Runs sql_execute before a Finagle MySQL prepared statement ($0) runs with its params ($1, a Seq),
// with the meta of the JDBC sql_execute: sql; params, position from 1 (Integer) -> the value as
// text; connection_id; db_dialect mysql; and the context of the stack (stack, context_key,
// loose_context_key). The SQL and connection id come from the Query that StdClient.prepare pushed
// for this statement; it is pushed back, so each later run of the statement is checked too. A
// statement with no Query, or SQL that SqlQueryFilter ignores, runs no hook. A block or override
// is thrown on, so the statement never runs.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "sql_execute")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        io.selnolor.sqli.Query __query = io.selnolor.sqli.Query.pop($0);
        if (__query != null) {
            io.selnolor.sqli.Query.push($0, __query);
        }
        if (__query != null && !io.selnolor.SqlQueryFilter.shouldIgnore(__query.getSql())) {
            java.util.Map __params = new java.util.HashMap();
            scala.collection.Iterator __values = $1.iterator();
            while (__values.hasNext()) {
                __params.put(Integer.valueOf(__params.size() + 1), String.valueOf(__values.next()));
            }
            java.util.Map __meta = new java.util.HashMap();
            __meta.putAll(io.selnolor.Context.getCurrent().toMap());
            __meta.put("sql", __query.getSql());
            __meta.put("params", __params);
            __meta.put("connection_id", __query.getConnectionId());
            __meta.put("db_dialect", "mysql");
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
