/*
 * Hooks HSQLDB's older prepared statement class by giving the base class Javassist expressions for
 * the SQL text and the connection id, plus the dialect "hsql".
 */
package io.selnolor.transformers;

public class HSQLDBPreparedStatementTransformer extends JdbcPreparedStatementTransformer {

    public HSQLDBPreparedStatementTransformer() {
        super("org.hsqldb.jdbc.jdbcPreparedStatement");
    }

    @Override
    public String getCategory() {
        return "HSQL JDBC PreparedStatement";
    }

    protected String getSqlQueryHookCode() {
        // Reads the statement's own sql field, since $0 is the instrumented instance.
        return "$0.sql";
    }

    @Override
    protected String getConnectionIdHookCode() {
        return "$0.connection.hashCode()";
    }

    @Override
    protected String getDbDialect() {
        return "hsql";
    }
}
