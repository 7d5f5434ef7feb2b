/*
 * Configures the shared JDBC prepared-statement instrumentation for HSQLDB 2, reading the SQL from
 * the statement's sql field, the connection id from its connection field's hash, and the dialect
 * hsql.
 */
package io.selnolor.transformers;

/** Reports queries executed with HSQLDB 2.x JDBC driver.
 */
public class HSQLDB2PreparedStatementTransformer extends JdbcPreparedStatementTransformer {
    public HSQLDB2PreparedStatementTransformer() {
        super("org.hsqldb.jdbc.JDBCPreparedStatement");
    }

    public String getCategory() {
        return "HSQL 2 JDBC PreparedStatement";
    }

    protected String getSqlQueryHookCode() {
        return "$0.sql";
    }

    protected String getConnectionIdHookCode() {
        return "$0.connection.hashCode()";
    }

    protected String getDbDialect() {
        return "hsql";
    }
}
