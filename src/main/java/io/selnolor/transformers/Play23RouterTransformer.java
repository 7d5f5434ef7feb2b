/*
 * Instruments the Play 2.3 router object so that the framework_route hook runs, with no argument
 * map, after the private taggedRequest helper returns for a request header and a Map.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

public class Play23RouterTransformer extends SingleClassTransformer {
    /**
     * The trailing $ names the Scala singleton object's class, which holds the object's methods.
     */
    private static final String CLASS
        = "play.core.Router$";
    /**
     * The lookup needs this encoded private-method name exactly as written, including the $ and $$
     * separators.
     */
    private static final String METHOD
        = "play$core$Router$$taggedRequest("
        + "play.api.mvc.RequestHeader,scala.collection.immutable.Map)";

    public Play23RouterTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Play 2.3 Router";
    }

    @Override
    public String[] getHooks() {
        return new String[] { "framework_route" };
    }

    @Override
    protected void transformClass(CtClass klass)
        throws CannotCompileException, NotFoundException {
        insertHookAfter(getMethod(klass, METHOD), "play/framework_route");
    }
}
