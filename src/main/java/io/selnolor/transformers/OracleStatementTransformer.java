/*
 * Instruments Oracle's driver statement through the shared JDBC statement logic, with the oracle
 * dialect and the hashCode of the statement's connection field as connection id.
 */
package io.selnolor.transformers;

public class OracleStatementTransformer extends JdbcStatementTransformer {
    public OracleStatementTransformer() {
        super("oracle.jdbc.driver.OracleStatement");
    }

    @Override
    public String getCategory() {
        return "Oracle JDBC Statement";
    }

    @Override
    protected String getConnectionIdHookCode() {
        return "$0.connection.hashCode()";
    }

    @Override
    protected String getDbDialect() {
        return "oracle";
    }
}
