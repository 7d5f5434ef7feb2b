/*
 * In StdClient of either Finagle MySQL package, stores each prepared SQL string in the Query cache
 * keyed by the returned prepared statement. It also inserts the sql_execute hook before
 * query(String), passing the SQL, the client's hash as connection id, an empty parameter map and
 * the mysql dialect.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/** Handles the client in both `com.twitter.finagle.exp.mysql` and `com.twitter.finagle.mysql`.
    Register query object for preparing statements
 */
public class FinagleMysqlClientTransformer extends Transformer {

    public String getCategory() {
        return "Finagle MySQL";
    }

    public String[] getHooks() {
        return new String[] {"sql_execute"};
    }

    protected boolean shouldTransform(String classFile) {
        return classFile.equals("com/twitter/finagle/exp/mysql/StdClient") || classFile.equals("com/twitter/finagle/mysql/StdClient");
    }

    /**
     * Selection is done by the class-file check above, so every class passing it is transformed.
     */
    protected boolean shouldTransform(CtClass klass) {
        return true;
    }


    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        // Inserted after prepare: $_ is the returned statement used as cache key, $1 the SQL, and
        // the connection id is the client's hashCode as a String, the same value the query hook
        // receives.
        getMethod(klass, "prepare(java.lang.String)").insertAfter("io.selnolor.sqli.Query.push($_, new io.selnolor.sqli.Query($1, String.valueOf($0.hashCode())));");

        Map<String, String> args = new HashMap<String, String>();
        args.put("sql", "$1");
        args.put("connectionId", "$0.hashCode()");
        args.put("params", "new java.util.HashMap()");
        args.put("dbDialect", "mysql");
        insertHookBefore(getMethod(klass, "query(java.lang.String)"), "sql_execute", args);
    }
}
