/*
 * Applies the Postgres prepared-statement instrumentation to
 * org.postgresql.jdbc4.AbstractJdbc4Statement.
 */
package io.selnolor.transformers;

public class PostgreSqlJdbc4PreparedStatementTransformer
        extends PostgreSqlPreparedStatementTransformer {
    public PostgreSqlJdbc4PreparedStatementTransformer() {
        super(4);
    }
}
