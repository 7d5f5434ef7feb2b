/*
 * Base for plain-statement instrumentation that puts an sql_execute hook on each execute,
 * executeQuery and executeUpdate overload whose first argument is the SQL string. Subclasses give
 * the connection id expression and the dialect name. Overloads the driver lacks are logged at FINE
 * and skipped.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JdbcStatementTransformer extends SingleClassTransformer {
    private static final Logger logger = Logger.getLogger(JdbcStatementTransformer.class.getName());

    public JdbcStatementTransformer(String className) {
        super(className);
    }

    protected abstract String getConnectionIdHookCode();

    protected abstract String getDbDialect();

    @Override
    public String[] getHooks() {
        return new String[] {"sql_execute"};
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        insertSqlExecuteHook(klass, "execute(java.lang.String)");
        insertSqlExecuteHook(klass, "executeUpdate(java.lang.String)");
        insertSqlExecuteHook(klass, "executeQuery(java.lang.String)");

        insertSqlExecuteHook(klass, "execute(java.lang.String,int)");
        insertSqlExecuteHook(klass, "execute(java.lang.String,int[])");
        insertSqlExecuteHook(klass, "execute(java.lang.String,java.lang.String[])");

        insertSqlExecuteHook(klass, "executeUpdate(java.lang.String,int)");
        insertSqlExecuteHook(klass, "executeUpdate(java.lang.String,int[])");
        insertSqlExecuteHook(klass, "executeUpdate(java.lang.String,java.lang.String[])");
    }

    private void insertSqlExecuteHook(CtClass klass, String methodDescription) throws CannotCompileException {
        CtMethod method = getMethodOrNull(klass, methodDescription);
        if (method == null) {
            logger.log(Level.FINE, className + "." + methodDescription + " not found to insert sql_execute hook");
            return;
        }
        Map<String, String> args = new HashMap<String, String>();
        // $1 is the SQL string argument in every signature listed above.
        args.put("sql", "$1");
        args.put("connectionId", getConnectionIdHookCode());
        // Plain statements bind no parameters, so each call passes a new empty map.
        args.put("params", "new java.util.HashMap()");
        args.put("dbDialect", getDbDialect());

        insertHookBefore(method, "sql_execute", args);
    }
}
