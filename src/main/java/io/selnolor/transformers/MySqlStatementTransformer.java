/*
 * Instruments MySQL's StatementImpl through the shared JDBC statement logic, with the mysql
 * dialect and the connectionId field of $0, the statement, as connection id.
 */
package io.selnolor.transformers;

public class MySqlStatementTransformer extends JdbcStatementTransformer {
    public MySqlStatementTransformer() {
        super("com.mysql.jdbc.StatementImpl");
    }

    @Override
    public String getCategory() {
        return "MySQL JDBC Statement";
    }

    @Override
    protected String getConnectionIdHookCode() {
        return "$0.connectionId";
    }

    @Override
    protected String getDbDialect() {
        return "mysql";
    }
}
