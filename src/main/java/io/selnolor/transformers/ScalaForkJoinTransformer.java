/*
 * Carries the current request across Scala fork-join tasks. The task's first constructor records
 * the creating thread's current request against the new task ($0), and doExec() sets that request
 * again on the running thread before the body runs. getHooks returns an empty array because no
 * named hook template is injected here.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

public class ScalaForkJoinTransformer extends SingleClassTransformer {
    private static final String CLASS = "scala.concurrent.forkjoin.ForkJoinTask";

    public ScalaForkJoinTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Scala";
    }

    @Override
    public String[] getHooks() {
        return new String[]{
        };
    }

    @Override
    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        // Keep the current request persisted across the fork-join task
        klass.getConstructors()[0].insertAfter("io.selnolor.Request.setCurrent(io.selnolor.Request.getCurrent(), $0);");

        CtMethod doExec = getMethod(klass, "doExec()");
        // Reads the request stored for this task ($0) and makes it current before the task body
        // runs on whichever worker thread picked it up.
        doExec.insertBefore("io.selnolor.Request.setCurrent(io.selnolor.Request.getCurrent($0), $0);");
        // The true flag makes javassist insert this as a finally block, so the request is reset to
        // null even when doExec throws.
        doExec.insertAfter("io.selnolor.Request.setCurrent(null, $0);", true);
    }
}
