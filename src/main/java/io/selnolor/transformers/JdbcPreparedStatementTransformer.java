/*
 * Base for prepared-statement instrumentation: it adds a parameter map field to each statement,
 * hooks each supported setter with sql_param, and hooks the no-argument execute methods with
 * sql_execute. Subclasses supply Javassist expressions for the SQL text and the connection id,
 * plus the dialect name. Setters or execute methods that the driver class lacks are logged at FINE
 * and skipped, so one base serves drivers with different method sets.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtField;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JdbcPreparedStatementTransformer extends SingleClassTransformer {
    private static final Logger logger = Logger.getLogger(JdbcPreparedStatementTransformer.class.getName());

    public JdbcPreparedStatementTransformer(String className) {
        super(className);
    }

    protected abstract String getSqlQueryHookCode();
    protected abstract String getConnectionIdHookCode();
    protected abstract String getDbDialect();

    @Override
    public String[] getHooks() {
        return new String[] {"sql_execute"};
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        // The field is added before any hook is inserted, because the execute hooks refer to it by
        // name.
        klass.addField(CtField.make("private java.util.Map __immunioParams = new java.util.HashMap();", klass));

        // The boolean chooses String.valueOf conversion; byte arrays and strings pass through
        // unchanged.
        insertParamCode(klass, "setBytes", "byte[]", false);
        insertParamCode(klass, "setDate", "java.sql.Date", true);
        insertParamCode(klass, "setInt", "int", true);
        insertParamCode(klass, "setNString", "java.lang.String", false);
        insertParamCode(klass, "setObject", "java.lang.Object", true);
        insertParamCode(klass, "setString", "java.lang.String", false);
        insertParamCode(klass, "setTime", "java.sql.Time", true);
        insertParamCode(klass, "setTimestamp", "java.sql.Timestamp", true);
        insertParamCode(klass, "setURL", "java.net.URL", true);

        // execute methods
        insertSqlExecuteHook(klass, "execute()");
        insertSqlExecuteHook(klass, "executeQuery()");
        insertSqlExecuteHook(klass, "executeUpdate()");
        insertSqlExecuteHook(klass, "executeBatch()");
    }

    private void insertSqlExecuteHook(CtClass klass, String methodDescription) throws CannotCompileException {
        CtMethod method = getMethodOrNull(klass, methodDescription);
        if (method == null) {
            logger.log(Level.FINE, className + "." + methodDescription + " not found to insert sql_execute hook");
            return;
        }
        Map<String, String> args = new HashMap<String, String>();
        // These are source snippets evaluated inside the hooked method; for example, "$0.sql"
        // reads a field of the instrumented statement.
        args.put("sql", getSqlQueryHookCode());
        args.put("connectionId", getConnectionIdHookCode());
        args.put("params", "__immunioParams");
        args.put("dbDialect", getDbDialect());

        insertHookBefore(method, "sql_execute", args);
    }

    private void insertParamCode(CtClass klass, String methodName, String paramType, boolean convertToString) throws CannotCompileException {
        // Only the overload that takes an int index and the given type is hooked, such as
        // setInt(int,int); other overloads, such as setObject with a target SQL type, are left
        // alone.
        CtMethod method = getMethodOrNull(klass, methodName + "(int," + paramType + ")");
        if (method == null) {
            logger.log(Level.FINE, "Method " + methodName + " is not present in " + className);
            return;
        }
        Map<String, String> args = new HashMap<String, String>();
        args.put("parameterIndex", "$1");
        if (convertToString) {
            // setInt(1, 42) passes parameterIndex 1 and the value "42", and a null Object becomes
            // "null".
            args.put("value", "String.valueOf($2)");
        } else {
            args.put("value", "$2");
        }
        insertHookBefore(method, "sql_param", args);
    }
}
