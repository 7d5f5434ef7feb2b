/*
 * Instruments Jetty's ServletHandler so that any Throwable escaping the filter chain or a servlet
 * holder inside doHandle is sent to the exception hook with the request and response, then
 * rethrown. transformClass adds two private forwarding methods to the class and wraps each
 * forwarder's body in a Throwable catch that calls the hook. It then rewrites the doHandle calls
 * to FilterChain.doFilter and ServletHolder.handle so they go through those forwarders. Each
 * forwarder has to be added before redirectMethod runs, because the replacement call it compiles
 * refers to that forwarder by name.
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

public class JettyServletHandlerTransformer extends SingleClassTransformer {
    private static final String CLASS
        = "org.eclipse.jetty.servlet.ServletHandler";
    /**
     * Exact parameter list of the four-argument doHandle overload, so no other overload is
     * instrumented.
     */
    private static final String METHOD
        = "doHandle(java.lang.String,org.eclipse.jetty.server.Request,"
        + "javax.servlet.http.HttpServletRequest,"
        + "javax.servlet.http.HttpServletResponse)";

    public JettyServletHandlerTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Jetty";
    }

    @Override
    public String[] getHooks() {
        return new String[] { "exception" };
    }

    @Override
    protected void transformClass(CtClass klass)
        throws CannotCompileException, NotFoundException {

        // The javax.servlet.FilterChain::doFilter method is called from
        // the org.eclipse.jetty.servlet.ServletHandler class'
        // doHandle method. We want to instrument this and catch exceptions
        // thrown from the filter chain. To do this, we redirect the call to
        // the doFilter method to a custom doFilter implementation, that
        // contains the exception handling code.
        CtMethod method = getMethod(klass, METHOD);
        CtMethod doFilterMethod = CtMethod.make(
            "private void __immunioDoFilter("
            + "javax.servlet.FilterChain chain,"
            + "javax.servlet.ServletRequest req,"
            + "javax.servlet.ServletResponse res) {"
            + "chain.doFilter(req, res);"
            + "}", klass);
        klass.addMethod(doFilterMethod);
        // In this forwarder $1 is the chain, so $2 and $3 are the request and response handed to
        // the hook.
        transformRedirectedMethod(doFilterMethod, "$2", "$3");
        redirectMethod(method, "javax.servlet.FilterChain", "doFilter",
                "__immunioDoFilter");

        // Similar to the above, we also want to catch exceptions thrown by
        // the ServletHolder::handle() method, so we reroute this to a custom
        // method.
        CtMethod handleMethod = CtMethod.make(
            "private void __immunioHandle("
            + "org.eclipse.jetty.servlet.ServletHolder holder,"
            + "org.eclipse.jetty.server.Request base,"
            + "javax.servlet.ServletRequest req,"
            + "javax.servlet.ServletResponse res) {"
            + "holder.handle(base, req, res);"
            + "}", klass);
        klass.addMethod(handleMethod);
        // This forwarder takes the holder and base request first, so the servlet request and
        // response shift to $3 and $4.
        transformRedirectedMethod(handleMethod, "$3", "$4");
        redirectMethod(method, "org.eclipse.jetty.servlet.ServletHolder",
                "handle", "__immunioHandle");
    }

    private void transformRedirectedMethod(
            CtMethod method, String requestArg, String responseArg)
            throws CannotCompileException, NotFoundException {
        Map<String, String> args = new HashMap<String, String>();
        args.put("request", requestArg);
        args.put("response", responseArg);
        args.put("exception", "$e");
        // The code string throw $e; rethrows the caught Throwable, so the failure still reaches
        // Jetty after the hook has seen it.
        args.put("after", "throw $e;");
        addHookInCatch(method, "java.lang.Throwable", "exception", args);
    }

    /**
     * Rewrites every call inside method whose referenced class name and method name both match
     * exactly. In the replacement, $0 is the call's target and $$ its arguments, so
     * chain.doFilter(req, res) becomes __immunioDoFilter(chain, req, res), called on the enclosing
     * handler.
     */
    private void redirectMethod(
            CtMethod method, final String className, final String methodName,
            final String toMethod) throws CannotCompileException {
        method.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall call) throws CannotCompileException {
                if (call.getClassName().equals(className) &&
                        call.getMethodName().equals(methodName)) {
                    call.replace(toMethod + "($0, $$);");
                }
            }
        });
    }
}
