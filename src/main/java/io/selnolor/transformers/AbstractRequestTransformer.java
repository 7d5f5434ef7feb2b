/*
 * Inserts the framework_input_params hook at the start of the request class's getParameter,
 * getParameterMap, getParameterNames and getParameterValues methods. It inserts the
 * framework_session hook at the end of both getSession forms.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/** Instruments user input and session methods of a servlet request class.
 */
public abstract class AbstractRequestTransformer extends SingleClassTransformer {

    public AbstractRequestTransformer(String className) {
        super(className);
    }

    public String[] getHooks() {
        return new String[]{"framework_input_params", "framework_session"};
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        Map<String, String> args = new HashMap<String, String>();

        // $0 is the instrumented request object itself, so each hook receives the request.
        args.put("request", "$0");
        insertHookBefore(getMethod(klass, "getParameter(java.lang.String)"), "framework_input_params", args);
        insertHookBefore(getMethod(klass, "getParameterMap()"), "framework_input_params", args);
        insertHookBefore(getMethod(klass, "getParameterNames()"), "framework_input_params", args);
        insertHookBefore(getMethod(klass, "getParameterValues(java.lang.String)"), "framework_input_params", args);

        // $_ is the value being returned, valid only in code inserted after the method body, so
        // the session hooks receive the session that getSession returns.
        args.put("session", "$_");
        insertHookAfter(getMethod(klass, "getSession()"), "framework_session", args);
        insertHookAfter(getMethod(klass, "getSession(boolean)"), "framework_session", args);
    }
}
