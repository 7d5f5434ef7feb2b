/*
 * Instruments the static helper class behind Play's Router trait so that a Throwable raised while
 * handlerFor resolves a request header is passed to the exception hook.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

public class PlayRouterTransformer extends SingleClassTransformer {
    private static final String CLASS
        = "play.api.routing.Router$class";
    private static final String METHOD
        = "handlerFor(play.api.routing.Router,play.api.mvc.RequestHeader)";

    public PlayRouterTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Play";
    }

    @Override
    public String[] getHooks() {
        return new String[] { "exception" };
    }

    @Override
    protected void transformClass(CtClass klass)
        throws CannotCompileException, NotFoundException {
        // This overload takes no argument map, so the request header is not handed to the hook.
        addHookInCatch(getMethod(klass, METHOD), "java.lang.Throwable",
                "play/exception");
    }
}
