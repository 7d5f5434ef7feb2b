/*
 * Inserts the finagle/exception hook at the end of apply(Object) on an anonymous Finagle Service
 * class. It passes no arguments and selects the overload by its Future return type.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

/** Hooks the end of the service apply method to register exceptions.
 */
public class FinagleServiceTransformer extends SingleClassTransformer {

    /**
     * The $$anon$5 suffix is literal text naming one anonymous class; these fields are public
     * static and not final.
     */
    public static String CLASS = "com.twitter.finagle.Service$$anon$5";
    public static String METHOD = "apply(java.lang.Object)";
    public static String RETURN = "com.twitter.util.Future";

    public FinagleServiceTransformer() {
        super(CLASS);
    }

    public String getCategory() {
        return "Finagle";
    }

    public String[] getHooks() {
        return new String[]{"exception"};
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        // Passing the return type narrows the lookup when more than one method shares this name
        // and parameter list.
        CtMethod method = getMethod(klass, METHOD, RETURN);
        insertHookAfter(method, "finagle/exception");
    }
}
