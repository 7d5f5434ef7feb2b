/*
 * Instruments Oracle's driver prepared statement through the shared JDBC prepared-statement logic,
 * tagged with the oracle dialect.
 */
package io.selnolor.transformers;

public class OraclePreparedStatementTransformer
        extends JdbcPreparedStatementTransformer {
    public OraclePreparedStatementTransformer() {
        super("oracle.jdbc.driver.OraclePreparedStatement");
    }

    @Override
    public String getCategory() {
        return "Oracle JDBC PreparedStatement";
    }

    @Override
    protected String getSqlQueryHookCode() {
        // The SQL text comes from the statement's sqlObject field via getOriginalSql().
        return "sqlObject.getOriginalSql()";
    }

    @Override
    protected String getConnectionIdHookCode() {
        // The connection field's hashCode on $0, the statement, serves as the connection id.
        return "$0.connection.hashCode()";
    }

    @Override
    protected String getDbDialect() {
        return "oracle";
    }
}
