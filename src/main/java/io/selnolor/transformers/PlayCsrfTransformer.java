/*
 * Instruments both of Play's CSRF token providers so that the framework_csrf_check hook runs after
 * compareTokens returns, receiving its boolean result as valid. With no single target class, the
 * two shouldTransform overrides select the classes instead: the first accepts either provider by
 * its slash-separated class-file name, and the second accepts any CtClass that got past that name
 * check.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class PlayCsrfTransformer extends Transformer {
    private static final String SIGNED_CLASS_FILE
        = "play/filters/csrf/CSRF$SignedTokenProvider$";
    private static final String UNSIGNED_CLASS_FILE
        = "play/filters/csrf/CSRF$UnsignedTokenProvider$";
    private static final String METHOD
        = "compareTokens(java.lang.String,java.lang.String)";

    @Override
    protected boolean shouldTransform(String classFile) {
        // Names are compared in slash form, so a dotted class name would never match.
        return classFile.equals(SIGNED_CLASS_FILE) ||
            classFile.equals(UNSIGNED_CLASS_FILE);
    }

    @Override
    protected boolean shouldTransform(CtClass klass) {
        return true;
    }

    @Override
    public String getCategory() {
        return "Play CSRF";
    }

    @Override
    public String[] getHooks() {
        return new String[] { "framework_csrf_check" };
    }

    @Override
    protected void transformClass(CtClass klass)
        throws CannotCompileException, NotFoundException {
        Map<String, String> args = new HashMap<String, String>();
        // $_ is compareTokens' return value.
        args.put("valid", "$_");
        insertHookAfter(getMethod(klass, METHOD), "framework_csrf_check",
            args);
    }
}
