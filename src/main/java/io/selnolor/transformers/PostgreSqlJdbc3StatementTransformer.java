/*
 * Applies the Postgres statement instrumentation to org.postgresql.jdbc3.AbstractJdbc3Statement.
 */
package io.selnolor.transformers;

public class PostgreSqlJdbc3StatementTransformer
        extends PostgreSqlStatementTransformer {
    public PostgreSqlJdbc3StatementTransformer() {
        super(3);
    }
}
