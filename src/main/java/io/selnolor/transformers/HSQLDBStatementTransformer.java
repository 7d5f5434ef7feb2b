/*
 * Hooks SQL execution on the lowercase-named HSQLDB statement class, using the hash code of the
 * connection field as the connection id and "hsql" as the dialect.
 */
package io.selnolor.transformers;

public class HSQLDBStatementTransformer extends JdbcStatementTransformer {

    public HSQLDBStatementTransformer() {
        super("org.hsqldb.jdbc.jdbcStatement");
    }

    public String getCategory() {
        return "HSQL JDBC Statement";
    }

    protected String getConnectionIdHookCode() {
        return "$0.connection.hashCode()";
    }

    @Override
    protected String getDbDialect() {
        return "hsql";
    }
}
