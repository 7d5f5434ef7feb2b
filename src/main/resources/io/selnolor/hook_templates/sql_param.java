// Records a value bound to a prepared statement: {{value}} under its parameter index
// {{parameterIndex}} (as an Integer) in the statement's own __immunioParams map, which sql_execute
// reports as params. A later value for the same index replaces the earlier one. No hook runs here.
try {
    __immunioParams.put(Integer.valueOf({{parameterIndex}}), {{value}});
} catch (Throwable __failure) {
    java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "sql_param failed in {{location}}", __failure);
}
