/*
 * Instruments a Postgres driver statement class as a prepared statement, with the class and
 * category chosen by the JDBC version a subclass passes in.
 */
package io.selnolor.transformers;

public abstract class PostgreSqlPreparedStatementTransformer
        extends JdbcPreparedStatementTransformer {
    private int jdbcVersion;

    public PostgreSqlPreparedStatementTransformer(int jdbcVersion) {
        // For version 4 the target is org.postgresql.jdbc4.AbstractJdbc4Statement, the same class
        // the plain statement transformer uses.
        super("org.postgresql.jdbc" + jdbcVersion + ".AbstractJdbc"
                + jdbcVersion + "Statement");
        this.jdbcVersion = jdbcVersion;
    }

    @Override
    public String getCategory() {
        return "Postgres JDBC " + jdbcVersion + " PreparedStatement";
    }

    @Override
    protected String getSqlQueryHookCode() {
        // The SQL comes from rendering preparedQuery with a freshly created parameter list.
        return "preparedQuery.toString(preparedQuery.createParameterList())";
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
