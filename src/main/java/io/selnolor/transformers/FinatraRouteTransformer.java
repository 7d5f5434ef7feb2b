/*
 * Inserts the finatra/framework_route hook, with no arguments, at the start of Finatra's
 * Route.handleMatch(Request).
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

public class FinatraRouteTransformer extends SingleClassTransformer {

    private static final String CLASS = "com.twitter.finatra.http.internal.routing.Route";
    /**
     * The parameter type in the signature must be fully qualified for the lookup to match.
     */
    private static final String METHOD = "handleMatch(com.twitter.finagle.http.Request)";

    public FinatraRouteTransformer() {
        super(CLASS);
    }

    public String getCategory() {
        return "Finatra Routing";
    }

    public String[] getHooks() {
        return new String[]{"framework_route"};
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        insertHookBefore(getMethod(klass, METHOD), "finatra/framework_route");
    }
}
