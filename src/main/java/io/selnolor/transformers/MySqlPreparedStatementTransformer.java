/*
 * Instruments MySQL's driver prepared statement through the shared JDBC prepared-statement logic,
 * with the mysql dialect and the statement's connectionId field as connection id.
 */
package io.selnolor.transformers;

public class MySqlPreparedStatementTransformer
        extends JdbcPreparedStatementTransformer {
    public MySqlPreparedStatementTransformer() {
        super("com.mysql.jdbc.PreparedStatement");
    }

    @Override
    public String getCategory() {
        return "MySQL JDBC PreparedStatement";
    }

    @Override
    protected String getSqlQueryHookCode() {
        // The SQL text is read from the statement's originalSql field.
        return "originalSql";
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
