/*
 * Inserts the finagle/sql_execute hook at the start of apply(Seq) on one anonymous
 * prepared-statement class of StdClient in either Finagle MySQL package. The class's package name
 * is passed as the hook's argument.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/** Handles the prepared statement in both `com.twitter.finagle.exp.mysql` and `com.twitter.finagle.mysql`.
 */
public class FinagleMysqlPreparedStatementTransformer extends Transformer {

    public String getCategory() {
        return "Finagle MySQL";
    }

    public String[] getHooks() {
        return new String[] {"sql_execute"};
    }

    /* The class file names contain a literal `$`
     */
    protected boolean shouldTransform(String classFile) {
        // Names use slashes, and $$anon$3 is plain text in a Java string; the match is exact, so
        // other anonymous classes are not transformed.
        return classFile.equals("com/twitter/finagle/exp/mysql/StdClient$$anon$3") ||
                classFile.equals("com/twitter/finagle/mysql/StdClient$$anon$3");
    }

    protected boolean shouldTransform(CtClass klass) {
        return true;
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        Map<String, String> args = new HashMap<String, String>();
        args.put("package", klass.getPackageName());
        insertHookBefore(getMethod(klass, "apply(scala.collection.Seq)"), "finagle/sql_execute", args);
    }
}
