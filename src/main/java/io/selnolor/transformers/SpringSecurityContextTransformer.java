/*
 * Reports a login whenever Spring Security's SecurityContextImpl.setAuthentication runs, through
 * the "authenticate" hook inserted after that method. This covers authentication that is placed
 * into the security context directly as well as authentication that goes through the provider
 * manager.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class SpringSecurityContextTransformer extends SingleClassTransformer {
    private static final String CLASS = "org.springframework.security.core.context.SecurityContextImpl";
    private static final String METHOD = "setAuthentication(org.springframework.security.core.Authentication)";

    public SpringSecurityContextTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Spring Security";
    }

    @Override
    public String[] getHooks() {
        return new String[]{
                "framework_login",
                "authenticate"
        };
    }

    @Override
    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, METHOD);

        Map<String, String> args = new HashMap<>();
        // "login" is the same value that SpringAuthenticationTransformer sends for a successful
        // ProviderManager authentication.
        args.put("authenticationMethod", "login");
        // Runs after every setAuthentication call returns normally; each call that sets an
        // authentication (not null, as at logout, nor anonymous) is reported as a login.
        insertHookAfter(method, "authenticate", args);
    }
}
