/*
 * Hooks SQL execution on HSQLDB 2's statement class, reporting the dialect "hsql" and the hash
 * code of the statement's connection field as the connection id.
 */
package io.selnolor.transformers;

public class HSQLDB2StatementTransformer extends JdbcStatementTransformer {

    public HSQLDB2StatementTransformer() {
        super("org.hsqldb.jdbc.JDBCStatement");
    }

    public String getCategory() {
        return "HSQL 2 JDBC Statement";
    }

    protected String getConnectionIdHookCode() {
        return "$0.connection.hashCode()";
    }

    @Override
    protected String getDbDialect() {
        return "hsql";
    }
}
