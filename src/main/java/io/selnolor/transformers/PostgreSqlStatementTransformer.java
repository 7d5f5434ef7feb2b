/*
 * Instruments a Postgres driver statement class as a plain JDBC statement, with the class and
 * category chosen by the version passed in.
 */
package io.selnolor.transformers;

public class PostgreSqlStatementTransformer extends JdbcStatementTransformer {
    private int jdbcVersion;

    public PostgreSqlStatementTransformer(int jdbcVersion) {
        // For example, 2 gives org.postgresql.jdbc2.AbstractJdbc2Statement and the category
        // Postgres JDBC 2 Statement.
        super("org.postgresql.jdbc" + jdbcVersion + ".AbstractJdbc"
                + jdbcVersion + "Statement");
        this.jdbcVersion = jdbcVersion;
    }

    @Override
    public String getCategory() {
        return "Postgres JDBC " + jdbcVersion+ " Statement";
    }

    @Override
    protected String getConnectionIdHookCode() {
        return "$0.connection.hashCode()";
    }

    @Override
    protected String getDbDialect() {
        return "postgres";
    }
}
