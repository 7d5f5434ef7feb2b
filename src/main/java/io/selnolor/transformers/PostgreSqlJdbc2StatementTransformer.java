/*
 * Applies the Postgres statement instrumentation to org.postgresql.jdbc2.AbstractJdbc2Statement.
 */
package io.selnolor.transformers;

public class PostgreSqlJdbc2StatementTransformer
        extends PostgreSqlStatementTransformer {
    public PostgreSqlJdbc2StatementTransformer() {
        super(2);
    }
}
