/*
 * Configures the shared JDBC statement instrumentation for H2, with the connection id from the
 * conn field's hash and the dialect h2.
 */
package io.selnolor.transformers;

/** Reports queries executed with H2 JDBC driver.
 */
public class H2StatementTransformer extends JdbcStatementTransformer {
    public H2StatementTransformer() {
        super("org.h2.jdbc.JdbcStatement");
    }

    public String getCategory() {
        return "H2 JDBC Statement";
    }

    protected String getConnectionIdHookCode() {
        return "$0.conn.hashCode()";
    }

    protected String getDbDialect() {
        return "h2";
    }
}
