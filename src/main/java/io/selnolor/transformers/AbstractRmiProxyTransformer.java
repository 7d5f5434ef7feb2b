/*
 * Within one named method of the target class, replaces each call to
 * java.lang.reflect.Method.invoke with a block that runs the rmi request-start and route hooks,
 * then the original call, then the rmi request-finish hook in a finally. The method and route name
 * are both computed at run time from the invoked Method as declaring class name, a dot, and method
 * name.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;
import io.selnolor.deps.javassist.expr.ExprEditor;
import io.selnolor.deps.javassist.expr.MethodCall;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Hooks the reflective Method.invoke call inside an RMI proxy method. The invoked
 *  method is reported as the route name, so it looks like
 *  `my.module.MyClass.doSomething`.
 */
public abstract class AbstractRmiProxyTransformer extends SingleClassTransformer {
    private static final Logger logger = Logger.getLogger(AbstractRmiProxyTransformer.class.getName());

    /**
     * Passed unchanged to getMethod to find the method to instrument, and also used in the log
     * line.
     */
    private String methodName;

    public AbstractRmiProxyTransformer(String className, String methodName) {
        super(className);
        this.methodName = methodName;
    }

    public String[] getHooks() {
        return new String[]{"http_request_start", "http_request_finish", "framework_route"};
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, this.methodName);

        // The three templates are fetched once, before editing, and reused for every matching call
        // site in the method.
        final HookTemplate startTemplate = getHookTemplateForMethod("rmi/http_request_start", method);
        final HookTemplate routeTemplate = getHookTemplateForMethod("framework_route", method);
        final HookTemplate finishTemplate = getHookTemplateForMethod("rmi/http_request_finish", method);

        method.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // The class name must match exactly; calls to invoke on any other class are left
                // untouched.
                if (m.getClassName().equals("java.lang.reflect.Method") && m.getMethodName().equals("invoke")) {
                    Map<String, String> args = new HashMap<String, String>();

                    // Inside the replacement, $0 is the Method being invoked, not the proxy, so
                    // MyClass.doSomething yields my.module.MyClass.doSomething.
                    String name = "($0.getDeclaringClass().getName() + \".\" + $0.getName())";
                    args.put("method", name);
                    args.put("route_name", name);

                    // Wrap the Method.invoke call with request start, route and finish hooks
                    m.replace(
                        "try {" +
                            startTemplate.render(args) +
                            routeTemplate.render(args) +
                            "$_ = $proceed($$);" +
                        "} finally {" +
                            finishTemplate.render() +
                        "}"
                    );
                    // Logged at FINE once for each replaced call site; the replacement keeps the
                    // call's result in $_ and runs the finish hook even when invoke throws.
                    logger.log(Level.FINE, "Hooked into {0}.{1} at line {2}", new Object[]{
                            className, methodName, m.getLineNumber()
                    });
                }
            }
        });
    }
}
