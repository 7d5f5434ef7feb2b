/*
 * Applies the Postgres prepared-statement instrumentation to
 * org.postgresql.jdbc3.AbstractJdbc3Statement.
 */
package io.selnolor.transformers;

public class PostgreSqlJdbc3PreparedStatementTransformer
        extends PostgreSqlPreparedStatementTransformer {
    public PostgreSqlJdbc3PreparedStatementTransformer() {
        super(3);
    }
}
