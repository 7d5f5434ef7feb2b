/*
 * Configures the shared JDBC prepared-statement instrumentation for H2, reading the SQL from the
 * statement's sqlStatement field, the connection id from its conn field's hash, and the dialect
 * h2.
 */
package io.selnolor.transformers;

/** Reports queries executed with H2 JDBC driver with PreparedStatement.
 */
public class H2PreparedStatementTransformer extends JdbcPreparedStatementTransformer {
    public H2PreparedStatementTransformer() {
        super("org.h2.jdbc.JdbcPreparedStatement");
    }

    public String getCategory() {
        return "H2 JDBC PreparedStatement";
    }

    /**
     * Code text inserted into the hook, where $0 is the instrumented statement.
     */
    protected String getSqlQueryHookCode() {
        return "$0.sqlStatement";
    }

    protected String getConnectionIdHookCode() {
        return "$0.conn.hashCode()";
    }


    protected String getDbDialect() {
        return "h2";
    }
}
