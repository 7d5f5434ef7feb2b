/*
 * Instruments java.lang.ProcessBuilder so that the "process_io" hook is injected at the start of
 * each start() call, with a "method" argument naming the call. The class is picked out by
 * SingleClassTransformer's exact class-file match.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class ProcessBuilderTransformer extends SingleClassTransformer {
    private static final String CLASS = "java.lang.ProcessBuilder";

    public ProcessBuilderTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Shell I/O";
    }

    @Override
    public String[] getHooks() {
        return new String[]{
                "shell_io"
        };
    }

    @Override
    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        Map<String, String> args;

        args = new HashMap<>();
        // The value is the plain text "java.lang.ProcessBuilder.start", built from CLASS rather
        // than written out again.
        args.put("method", CLASS + ".start");
        // The descriptor "start()" selects the no-argument start method by its name and empty
        // parameter list.
        CtMethod method = getMethod(klass, "start()");
        insertHookBefore(method, "process_io", args);
    }
}
