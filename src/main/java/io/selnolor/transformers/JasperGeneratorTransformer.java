/*
 * Adds template-load hooks to Jasper's Generator around the code it produces for a page. It puts
 * template_load after the preamble, template_load_done before the postamble, and tag_template_load
 * after a tag handler's preamble. The three edits are independent and run in that order.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

public class JasperGeneratorTransformer extends SingleClassTransformer {
    private static final String CLASS = "org.apache.jasper.compiler.Generator";

    public JasperGeneratorTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Jasper";
    }

    @Override
    public String[] getHooks() {
        return new String[] {"template_render_done"};
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        transformPreambleMethod(klass);
        transformPostambleMethod(klass);
        transformTagHandlerPreambleMethod(klass);
    }

    private void transformPreambleMethod(CtClass klass) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, "generatePreamble(org.apache.jasper.compiler.Node$Nodes)");
        insertHookAfter(method, "template_load");
    }

    private void transformPostambleMethod(CtClass klass) throws CannotCompileException, NotFoundException {
        // The no-argument form is tried first, and the overload that takes the node list is the
        // fallback.
        CtMethod method = getMethodOrNull(klass, "generatePostamble()");

        // Some versions of Jasper have a different method signature
        if (method == null) {
            method = getMethod(klass, "generatePostamble(org.apache.jasper.compiler.Node$Nodes)");
        }
        insertHookBefore(method, "template_load_done");
    }

    private void transformTagHandlerPreambleMethod(CtClass klass) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethodOrNull(klass, "generateTagHandlerPreamble(org.apache.jasper.compiler.JasperTagInfo,org.apache.jasper.compiler.Node$Nodes)");
        insertHookAfter(method, "tag_template_load");
    }
}
