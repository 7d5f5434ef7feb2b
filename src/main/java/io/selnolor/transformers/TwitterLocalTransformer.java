/*
 * Adds code to the end of the static initializer of Twitter's util Local class. The code builds a
 * new Local and prepends it, wrapped as a TwitterLocalContext, to the request registry, so the
 * registration happens once, when the class is initialized. makeClassInitializer reuses an
 * existing static initializer or creates an empty one. Because the code is added after the
 * existing static initializer body, Local's own statics are set before the new instance is
 * constructed.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtConstructor;
import io.selnolor.deps.javassist.NotFoundException;

public class TwitterLocalTransformer extends SingleClassTransformer {
    private static final String CLASS = "com.twitter.util.Local";

    public TwitterLocalTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Twitter Local";
    }

    @Override
    public String[] getHooks() {
        return new String[]{};
    }

    @Override
    protected void transformClass(CtClass instrumentedClass)
            throws CannotCompileException, NotFoundException {
        CtConstructor classInitializer = instrumentedClass.makeClassInitializer();

        classInitializer.insertAfter(
                "io.selnolor.Request.getRegistry().prependContext(" +
                        "new io.selnolor.RequestRegistry.TwitterLocalContext(" +
                        "new com.twitter.util.Local()));"
        );
    }
}
