/*
 * Base class for transformers that target exactly one class, which is selected by its name alone.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CtClass;

public abstract class SingleClassTransformer extends Transformer {
    protected final String className;
    protected final String classFile;

    public SingleClassTransformer(String className) {
        this.className = className;
        // replaceAll takes a regex, so the dot is escaped; "java.lang.ProcessBuilder" becomes
        // "java/lang/ProcessBuilder", the slash form compared in shouldTransform.
        this.classFile = className.replaceAll("\\.", "/");
    }

    @Override
    protected boolean shouldTransform(String classFile) {
        return classFile.equals(this.classFile);
    }

    @Override
    protected boolean shouldTransform(CtClass klass) {
        // The name match above is the only filter, so every class that reaches this check is
        // transformed.
        return true;
    }
}
