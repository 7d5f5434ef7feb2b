/*
 * Instruments the static helper class behind Play's Results trait so that the framework_redirect
 * hook runs, with no argument map, after this Redirect overload returns.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

public class PlayRedirectTransformer extends SingleClassTransformer {
    private static final String CLASS
        = "play.api.mvc.Results$class";
    /**
     * The helper takes the Results instance first, then the String, Map and int arguments of the
     * trait method.
     */
    private static final String METHOD
        = "Redirect(play.api.mvc.Results,java.lang.String,"
        + "scala.collection.immutable.Map,int)";

    public PlayRedirectTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Play Redirect";
    }

    @Override
    public String[] getHooks() {
        return new String[] { "framework_redirect" };
    }

    @Override
    protected void transformClass(CtClass klass)
        throws CannotCompileException, NotFoundException {
        insertHookAfter(getMethod(klass, METHOD), "play/framework_redirect");
    }
}
