/*
 * Marks Struts redirects by inserting the "struts/framework_redirect" hook, with no argument map,
 * at the start of ServletRedirectResult.doExecute, before the redirect is carried out.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

public class StrutsServletRedirectResultTransformer extends SingleClassTransformer {
    private static final String CLASS = "org.apache.struts2.result.ServletRedirectResult";
    /**
     * The String parameter of doExecute is the final redirect location, and the ActionInvocation
     * is the action being completed.
     */
    private static final String METHOD = "doExecute(java.lang.String,com.opensymphony.xwork2.ActionInvocation)";

    public StrutsServletRedirectResultTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Struts";
    }

    @Override
    public String[] getHooks() {
        return new String[]{
                "framework_redirect"
        };
    }

    @Override
    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        insertHookBefore(getMethod(klass, METHOD), "struts/framework_redirect");
    }
}
