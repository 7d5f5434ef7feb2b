/*
 * Reports exceptions that pass through Tomcat's servlet filter chain.
 * ApplicationFilterChain.doFilter gets a catch for any Throwable, and that catch calls the
 * "exception" hook with the request, response and exception, then rethrows the exception.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Search the transformer for the throwable catches in servlet filters.
 */
public class TomcatApplicationFilterChainTransformer extends SingleClassTransformer {
    private static final String CLASS = "org.apache.catalina.core.ApplicationFilterChain";
    private static final String METHOD = "doFilter(javax.servlet.ServletRequest,javax.servlet.ServletResponse)";

    public TomcatApplicationFilterChainTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Tomcat";
    }

    @Override
    public String[] getHooks() {
        return new String[]{
                "exception"
        };
    }

    /**
     * Search the transformer for the throwable catches in servlet filters.
     */
    @Override
    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, METHOD);

        Map<String, String> args;

        args = new HashMap<>();
        // $1 and $2 are doFilter's ServletRequest and ServletResponse parameters, and $e is the
        // caught Throwable. These are javassist placeholders written into the catch body.
        args.put("request", "$1");
        args.put("response", "$2");
        args.put("exception", "$e");
        // Rethrowing keeps doFilter's behavior. Without it the exception would be swallowed and
        // the chain would seem to finish normally, skipping Tomcat's own error handling.
        args.put("after", "throw $e;");
        addHookInCatch(method, "java.lang.Throwable", "exception", args);
    }
}
