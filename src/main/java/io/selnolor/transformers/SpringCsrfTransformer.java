/*
 * Reports the outcome of Spring Security's CSRF check in CsrfFilter.doFilterInternal by rewriting
 * call sites inside that method instead of wrapping it. Each call to AccessDeniedHandler.handle is
 * preceded by the "framework_csrf_check" hook with valid=false. Each call to FilterChain.doFilter
 * is preceded by the same hook with valid=true. The hook template is fetched once for the method
 * and rendered at each call site with that site's arguments.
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

public class SpringCsrfTransformer extends SingleClassTransformer {
    private static final Logger logger = Logger.getLogger(SpringCsrfTransformer.class.getName());

    private static final String CLASS = "org.springframework.security.web.csrf.CsrfFilter";
    private static final String METHOD = "doFilterInternal(" +
            "javax.servlet.http.HttpServletRequest," +
            "javax.servlet.http.HttpServletResponse," +
            "javax.servlet.FilterChain" +
            ")";

    public SpringCsrfTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Spring Security";
    }

    @Override
    public String[] getHooks() {
        return new String[]{
                "framework_csrf_check"
        };
    }

    /**
     * Add hook for valid and invalid CSRF tokens by using expression editor
     */
    @Override
    protected void transformClass(final CtClass klass) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, METHOD);

        // The template is resolved once against doFilterInternal and captured by the anonymous
        // ExprEditor, which is why it must be final.
        final HookTemplate template = getHookTemplateForMethod("framework_csrf_check", method);

        // Search in doFilterInternal() for the following:
        // 1. AccessDeniedHandler.handle() implying an invalid CSRF token.
        // 2. FilterChain.doFilter() implying a valid CSRF token.
        method.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getClassName().equals("org.springframework.security.web.access.AccessDeniedHandler")
                        && m.getMethodName().equals("handle")) {

                    Map<String, String> args = new HashMap<>();
                    args.put("valid", "false");

                    // The rendered hook runs first. Then $_ = $proceed($$) makes the original
                    // handle call with its original arguments and keeps its result, so the filter
                    // behaves as before apart from the hook. The ";" closes the rendered hook as a
                    // statement.
                    m.replace(template.render(args) + ";$_ = $proceed($$);");
                    // getLineNumber gives the source line of the replaced call and is used only in
                    // this FINE log.
                    logger.log(Level.FINE, "Hooked for invalid CSRF checks into {0}.doFilterInternal at line {1}", new Object[]{CLASS, m.getLineNumber()});
                } else if (m.getClassName().equals("javax.servlet.FilterChain")
                        && m.getMethodName().equals("doFilter")) {

                    Map<String, String> args = new HashMap<>();
                    args.put("valid", "true");

                    // Same shape as the handle replacement, but it marks the path where the token
                    // was accepted and the chain continues.
                    m.replace(template.render(args) + ";$_ = $proceed($$);");
                    logger.log(Level.FINE, "Hooked for valid CSRF checks into {0}.doFilterInternal at line {1}", new Object[]{CLASS, m.getLineNumber()});
                }
            }
        });
    }
}
