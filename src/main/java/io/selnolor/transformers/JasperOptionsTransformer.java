/*
 * Redirects the scratch directory returned by Jasper's EmbeddedServletOptions and JspC into a
 * subdirectory named from a fixed prefix and Agent.getVersion().
 */
package io.selnolor.transformers;

import io.selnolor.Agent;
import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

public class JasperOptionsTransformer extends Transformer {

    @Override
    protected boolean shouldTransform(String classFile) {
        // Class file names arrive in slash-separated internal form and are matched exactly, so the
        // CtClass check can accept every class.
        return classFile.equals("org/apache/jasper/EmbeddedServletOptions")
                || classFile.equals("org/apache/jasper/JspC");
    }

    @Override
    public String getCategory() {
        return "Jasper";
    }

    @Override
    public String[] getHooks() {
        return new String[] {"template_render_done"};
    }

    @Override
    protected boolean shouldTransform(CtClass klass) {
        return true;
    }

    @Override
    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, "getScratchDir()");
        // $_ holds the original return value; the subdirectory is created if missing and returned
        // in its place, so a scratch directory "work" becomes a child of "work" named with the
        // prefix and version.
        method.insertAfter("java.io.File dir = new java.io.File($_, \"immunio-" + Agent.getVersion() + "\");" +
                "dir.mkdirs();" +
                "$_ = dir;");
    }
}
