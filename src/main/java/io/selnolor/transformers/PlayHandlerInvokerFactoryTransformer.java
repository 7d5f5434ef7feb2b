/*
 * Instruments Play 2.4's HandlerInvokerFactory object so that the framework_route hook runs after
 * taggedRequest returns, in the same way the Play 2.3 router transformer hooks its own
 * taggedRequest helper. The hook is inserted with no argument map.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

public class PlayHandlerInvokerFactoryTransformer
        extends SingleClassTransformer {
    private static final String CLASS
        = "play.core.routing.HandlerInvokerFactory$";
    /**
     * Exact parameter list of the taggedRequest overload to instrument.
     */
    private static final String METHOD
        = "taggedRequest(play.api.mvc.RequestHeader,"
        + "scala.collection.immutable.Map)";

    public PlayHandlerInvokerFactoryTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Play 2.4 Router";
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
