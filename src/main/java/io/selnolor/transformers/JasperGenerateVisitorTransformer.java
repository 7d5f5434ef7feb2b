/*
 * Rewrites Jasper's page generator visitor so that the Java source it emits for a JSP carries
 * tracking calls. For EL expressions, custom tags, raw expressions and scriptlets, code that runs
 * at generation time writes extra lines through out.printil to record the JSP file and line, and
 * wraps output values in the template_render_var template. Inside those emitted lines, out and
 * _jspx_page_context refer to the compiled page's objects, not to the generator's. A counter field
 * on each visitor numbers the scriptlets so that their enter and exit calls pair up.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtField;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;
import io.selnolor.deps.javassist.expr.ExprEditor;
import io.selnolor.deps.javassist.expr.MethodCall;

import java.util.HashMap;
import java.util.Map;

public class JasperGenerateVisitorTransformer extends SingleClassTransformer {
    private static final String CLASS = "org.apache.jasper.compiler.Generator$GenerateVisitor";

    public JasperGenerateVisitorTransformer() {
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
        // The scriptlet code below reads and increments this counter; it starts at 0 for each
        // visitor instance.
        klass.addField(CtField.make("private int __immunioNextTemplateId = 0;", klass));

        transformInterpreterCall(klass, "visit(org.apache.jasper.compiler.Node$ELExpression)", "$1");
        transformCustomTagGenerator(klass, "visit(org.apache.jasper.compiler.Node$CustomTag)");
        transformRawExpressionGenerator(klass, "Expression");
        transformScriptletGenerator(klass, "visit(org.apache.jasper.compiler.Node$Scriptlet)");
    }

    protected void transformInterpreterCall(CtClass klass, String methodName, final String nodeArg) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, methodName);
        final HookTemplate template = getHookTemplateForMethod("template_render_var", method);

        insertMarkerInfo(method, nodeArg);

        method.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // Matching is by method name only, whatever class declares interpreterCall, and
                // each match gets a fresh vars map.
                if (m.getMethodName().equals("interpreterCall")) {
                    Map<String,String> vars = new HashMap<String,String>();
                    // The expression is a different argument depending on the declaring class
                    if (m.getClassName().equals("org.apache.jasper.compiler.JspUtil")) {
                        // Inside MethodCall.replace, $2 and $3 name the replaced call's own
                        // arguments, not the visit method's.
                        vars.put("code", "$2");
                    } else {
                        vars.put("code", "$3");
                    }
                    m.replace(template.render(vars));
                }
            }
        });
    }

    protected void transformCustomTagGenerator(CtClass klass, String methodName) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, methodName);

        insertHookBefore(method, "template_render_tag_start");
        insertMarkerInfo(method, "$1");
        insertHookAfter(method, "template_render_tag_end");
    }

    protected void transformRawExpressionGenerator(CtClass klass, final String nodeType) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, "visit(org.apache.jasper.compiler.Node$" + nodeType + ")");
        final HookTemplate template = getHookTemplateForMethod("template_render_var", method);

        insertMarkerInfo(method, "$1");

        // Wrap each getText() call with the template_render_var hook.
        method.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("getText")) {
                    Map<String,String> vars = new HashMap<String,String>();
                    // $proceed($$) performs the original getText() call with its arguments, so the
                    // template receives the original text as its code value.
                    vars.put("code", "$proceed($$)");
                    m.replace(template.render(vars));
                }
            }
        });
    }

    protected void transformScriptletGenerator(CtClass klass, String methodName) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, methodName);

        // Javassist prepends each insertBefore, so the location line from insertMarkerInfo is
        // emitted ahead of this enterVar line.
        method.insertBefore("out.printil(\"if (out instanceof io.selnolor.jsp.JspWriter) ((io.selnolor.jsp.JspWriter)out).__immunio_enterVar(\" + __immunioNextTemplateId + \");\");");
        insertMarkerInfo(method, "$1");
        // The post-increment gives the enter and exit calls the same id and then advances the
        // counter: the first scriptlet emits enterVar(0) and exitVar(0), and the next one uses 1.
        method.insertAfter("out.printil(\"if (out instanceof io.selnolor.jsp.JspWriter) ((io.selnolor.jsp.JspWriter)out).__immunio_exitVar(\" + __immunioNextTemplateId++ + \");\");");
    }

    private void insertMarkerInfo(CtMethod method, String nodeTagArg) throws CannotCompileException {
        method.insertBefore(
            "if (" + nodeTagArg + ".getStart() != null) {" +
                "out.printil(\"io.selnolor.jsp.RenderingContext.setVarLocation(_jspx_page_context,\" + " +
                    "org.apache.jasper.compiler.Generator.quote(" + nodeTagArg + ".getStart().getFile()) + \", \" + " +
                    nodeTagArg + ".getStart().getLineNumber() + \");\");" +
            "}"
        );
    }
}
