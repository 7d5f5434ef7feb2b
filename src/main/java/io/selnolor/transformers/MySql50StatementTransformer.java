/*
 * Instruments the older MySQL driver's com.mysql.jdbc.Statement through the shared JDBC statement
 * logic, using the mysql dialect and the statement's connectionId field as connection id.
 */
package io.selnolor.transformers;

public class MySql50StatementTransformer extends JdbcStatementTransformer {
    public MySql50StatementTransformer() {
        super("com.mysql.jdbc.Statement");
    }

    @Override
    public String getCategory() {
        return "MySQL 5.0 JDBC Statement";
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
