/*
 * Instruments Play's Session class so that the framework_session hook runs at the start of its
 * first declared constructor, with no argument map.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtConstructor;
import io.selnolor.deps.javassist.NotFoundException;

public class PlaySessionTransformer extends SingleClassTransformer {
    private static final String CLASS
        = "play.api.mvc.Session";

    public PlaySessionTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Play Session";
    }

    @Override
    public String[] getHooks() {
        return new String[] { "framework_session" };
    }

    @Override
    protected void transformClass(CtClass klass)
        throws CannotCompileException, NotFoundException {

        // Only the first constructor returned is instrumented; others run without the hook.
        CtConstructor ctor = klass.getDeclaredConstructors()[0];
        insertHookBefore(ctor, "play/framework_session");
    }
}
