/*
 * Applies the Postgres prepared-statement instrumentation to
 * org.postgresql.jdbc2.AbstractJdbc2Statement.
 */
package io.selnolor.transformers;

public class PostgreSqlJdbc2PreparedStatementTransformer
        extends PostgreSqlPreparedStatementTransformer {
    public PostgreSqlJdbc2PreparedStatementTransformer() {
        super(2);
    }
}
