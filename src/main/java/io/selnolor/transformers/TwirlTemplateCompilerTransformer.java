/*
 * Instruments the Twirl template compiler's singleton object so that generated Play template code
 * carries hooks. These run after the final template is generated, after the template body code is
 * produced, and after visited children are displayed. The compile method also gets a
 * generated-code line appended that carries the agent version. If any of the four exact signatures
 * is missing, getMethod throws, and the whole class is left unmodified with the status set to
 * FAILED.
 */
package io.selnolor.transformers;

import io.selnolor.Agent;
import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

public class TwirlTemplateCompilerTransformer extends SingleClassTransformer {
    private static final String CLASS = "play.twirl.compiler.TwirlCompiler$";

    public TwirlTemplateCompilerTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Play XSS";
    }

    @Override
    public String[] getHooks() {
        return new String[]{"template_render_done"};
    }

    @Override
    protected void transformClass(CtClass instrumentedClass)
            throws CannotCompileException, NotFoundException {
        insertHookAfter(
                getMethod(instrumentedClass,
                        "generateFinalTemplate(java.lang.String,byte[],java.lang.String,java.lang.String," +
                        "play.twirl.parser.TreeNodes$Template,java.lang.String,java.lang.String,java.lang.String)")
        , "play/template_final");

        insertHookAfter(
                getMethod(instrumentedClass,
                        "templateCode(play.twirl.parser.TreeNodes$Template,java.lang.String)")
        , "play/template_body");

        insertHookAfter(
                getMethod(instrumentedClass,
                        "displayVisitedChildren(scala.collection.Seq)")
        , "play/template_render_var");

        CtMethod method = getMethod(instrumentedClass,
                "compile(java.io.File,java.io.File,java.io.File,java.lang.String,java.lang.String," +
                "scala.io.Codec,boolean,boolean)");
        // $5 is compile's fifth parameter, the second String, after the three Files and the first
        // String. For agent version "2.0" the string gains a newline followed by a line comment
        // ending in "v2.0".
        method.insertBefore(String.format("$5 = $5 + \"\\n// immunio v%s\";", Agent.getVersion()));
    }
}
