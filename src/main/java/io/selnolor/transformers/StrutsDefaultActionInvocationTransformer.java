/*
 * Registers Struts action invocations as routes. Before DefaultActionInvocation.invokeAction runs,
 * the "framework_route" hook receives a route name built from the invocation's proxy, so each
 * action is reported under its namespace and action name.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Add route hook to com.opensymphony.xwork2.DefaultActionInvocation.
 *
 * Make sure to use proxy.getActionName() and proxy.getNamespace() as route name.
 */
public class StrutsDefaultActionInvocationTransformer extends SingleClassTransformer {
    private static final String CLASS = "com.opensymphony.xwork2.DefaultActionInvocation";
    private static final String METHOD = "invokeAction(java.lang.Object,com.opensymphony.xwork2.config.entities.ActionConfig)";

    public StrutsDefaultActionInvocationTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Struts";
    }

    @Override
    public String[] getHooks() {
        return new String[]{
                "framework_route"
        };
    }

    @Override
    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        Map<String, String> args = new HashMap<>();
        // The value is source text resolved in the scope of invokeAction. The two parts are joined
        // with no separator, so namespace "/admin" and action "list" give "/adminlist".
        args.put("route_name", "proxy.getNamespace() + proxy.getActionName()");
        insertHookBefore(getMethod(klass, METHOD), "framework_route", args);
    }
}
