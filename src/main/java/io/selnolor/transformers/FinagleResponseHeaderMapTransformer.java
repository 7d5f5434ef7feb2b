/*
 * Inserts the finagle/framework_redirect hook at the start of MessageHeaderMap.set(String,
 * String), so it runs on every header set through that method, with no arguments passed.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

/** Hooks MessageHeaderMap.set for redirect reporting
 */
public class FinagleResponseHeaderMapTransformer extends SingleClassTransformer {

    private static final String CLASS = "com.twitter.finagle.http.MessageHeaderMap";
    private static final String METHOD = "set(java.lang.String,java.lang.String)";

    public FinagleResponseHeaderMapTransformer() {
        super(CLASS);
    }

    public String getCategory() {
        return "Finagle";
    }

    public String[] getHooks() {
        return new String[]{"framework_redirect"};
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        // No argument map is given here, unlike the hooks that pass names or values.
        insertHookBefore(getMethod(klass, METHOD), "finagle/framework_redirect");
    }
}
